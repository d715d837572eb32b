package app.kids.background

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Background work posted by DispatchRunnable; kind 2 writes the install profile. */
class WorkerTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) ProfileInstaller.writeProfile(context)
    }
}
