package app.kids.background

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.kid.enqueueUpdateDownload
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Consolidated dialog listener. Branches on the [mode]:
 *   MODE_DOWNLOAD      — enqueue the update APK with DownloadManager, then follow the download
 *                        on Dispatchers.IO.
 *   MODE_ADMIN_REQUEST — request device admin for the stored component.
 */
internal class DialogActionListener(private val activity: MainActivity, private val payload: Any, private val mode: Int) : DialogInterface.OnClickListener {
    companion object {
        const val MODE_DOWNLOAD = 0
        const val MODE_ADMIN_REQUEST = 1
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Any mode other than MODE_DOWNLOAD takes the device-admin branch.
        when (mode) {
            MODE_DOWNLOAD -> {
                // The payload type must match the mode: UpdateInfo here, ComponentName otherwise.
                // A mismatch throws ClassCastException.
                val info = payload as UpdateInfo
                Toast.makeText(activity, activity.getString(R.string.downloading_update), Toast.LENGTH_LONG).show()
                val downloadId = activity.enqueueUpdateDownload(info.apkUrl)
                val downloadMgr = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Monitoring runs on IO inside the activity's lifecycle scope, so it is cancelled
                // with that scope.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    monitorUpdateDownload(info, activity, downloadId, downloadMgr)
                }
            }
            else -> activity.requestDeviceAdmin(payload as ComponentName)
        }
    }
}
