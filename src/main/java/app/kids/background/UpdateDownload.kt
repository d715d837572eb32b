package app.kids.background

import android.app.DownloadManager
import android.widget.Toast
import app.kid.buildInstallIntent
import app.kid.getDownloadedApk
import app.kid.verifySha256
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Follows the download until it ends (at most an hour): a file whose SHA-256 matches the reply
 * is handed to the installer; a failed download or a wrong hash is toasted.
 */
internal suspend fun monitorUpdateDownload(info: UpdateInfo, activity: MainActivity, downloadId: Long, downloadManager: DownloadManager) {
    repeat(3600) {
        val status = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { c ->
            if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else DownloadManager.STATUS_FAILED
        } ?: DownloadManager.STATUS_FAILED
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                val apk = activity.getDownloadedApk()
                val intent = if (apk != null && apk.verifySha256(info.sha256)) activity.buildInstallIntent() else null
                withContext(Dispatchers.Main) {
                    if (intent != null) activity.startActivity(intent)
                    else Toast.makeText(activity, activity.getString(R.string.update_hash_mismatch), Toast.LENGTH_LONG).show()
                }
                return
            }
            DownloadManager.STATUS_FAILED -> {
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, activity.getString(R.string.update_download_failed), Toast.LENGTH_LONG).show()
                }
                return
            }
        }
        delay(1000)
    }
}
