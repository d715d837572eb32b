package io.dordelin.kids

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import app.kids.background.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn().apply {
        latestVersion = "0.11.0"
        latestVersionCode = 139
        // The size is 2 * 1048576 + 5 = 2,097,157 bytes, and the dialog is expected to show 2. The
        // extra 5 bytes are dropped from the whole-mebibyte size.
        apk = ByteArray(2 * 1048576 + 5) { it.toByte() }
    }

    @After
    fun stop() = server.close()

    private fun activatedMain(): MainActivity {
        activate(server)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun newerVersionShowsTheDialogAndTheSameVersionToastsUpToDate() {
        val main = activatedMain()
        // The check answers from another thread, so the main looper has to be pumped until the
        // dialog appears.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.update_title), dialog.title)
        assertEquals(app.getString(R.string.update_message, "0.11.0", 139, 2), dialog.message)

        // With latest set to 0.10.0, the check started by the button is expected to end in the
        // up-to-date toast naming that version, not the dialog.
        server.latestVersion = "0.10.0"
        main.updateButton.performClick()
        assertFalse(main.updateButton.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_up_to_date, "0.10.0") }
        assertTrue(main.updateButton.isEnabled)
    }

    @Test
    fun noServerToastsTheNetworkErrorAndReenablesTheButton() {
        val main = activatedMain()
        // Nothing on the loopback port 9 answers for the test, so the request fails and the
        // network-error toast is expected.
        ApiClient.baseUrl = "http://127.0.0.1:9/api"
        main.updateButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_network_error) }
        assertTrue(main.updateButton.isEnabled)
    }

    /** Accepts the update dialog, lets the download manager fetch [bytes] in place of the file, and ends the download. */
    private fun download(main: MainActivity, bytes: (ByteArray) -> ByteArray) {
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Index 0 is the first request the app gave the shadow DownloadManager, which is the
        // update file.
        val request = dm.getRequest(0)
        // This name and folder are where the test expects the app to look for the downloaded file.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "parentcontrol-kid-update.apk")
        file.writeBytes(bytes(URL(shadowOf(request).uri.toString()).readBytes()))
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun downloadedFileWithTheRightHashStartsTheInstaller() {
        val main = activatedMain()
        download(main) { it }
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun downloadedFileWithAWrongHashIsNotInstalled() {
        val main = activatedMain()
        // Dropping the last byte makes the file's SHA-256 differ from the one the check
        // advertised.
        download(main) { it.copyOf(it.size - 1) }
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_hash_mismatch) }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
