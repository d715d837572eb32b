/*
 * Sets up process-wide services when the application starts. It installs a crash handler that is
 * given the previous default handler, and it starts Sentry only when the manifest supplies a
 * non-blank DSN. It then creates the main, alerts and foreground notification channels and deletes
 * two older foreground channel IDs. The channel steps are skipped if no NotificationManager is
 * available.
 */
package io.dordelin.kids

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.kids.background.CrashReportHandler
import io.sentry.android.core.SentryAndroid

class KidApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Свой обработчик крашей поверх прежнего default-обработчика.
        Thread.getDefaultUncaughtExceptionHandler().let { prior ->
            Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(this, prior))
        }
        // Sentry — DSN из meta-data манифеста; пустой DSN → без инициализации.
        val dsn = runCatching {
            // A missing metadata bundle or a failed lookup falls back to an empty string, which
            // skips Sentry.
            @Suppress("DEPRECATION")
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData.getString("io.sentry.dsn", "")
        }.getOrDefault("").trim()
        if (dsn.isNotEmpty()) {
            SentryAndroid.init(this) { o ->
                o.dsn = dsn
            }
        }
        // Returns early without creating any channel when the manager is unavailable.
        val nm = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                "pc_kid_main", "ParentControl", NotificationManager.IMPORTANCE_LOW
            ).apply { description = getString(R.string.notif_channel_main) }
        )
        nm.createNotificationChannel(
            NotificationChannel("pc_kid_alerts", getString(R.string.notif_channel_alerts), NotificationManager.IMPORTANCE_HIGH).apply {
                description = getString(R.string.notif_channel_alerts_desc)
            }
        )
        // Удаляем устаревшие FG-каналы.
        runCatching { nm.deleteNotificationChannel("pc_kid_fg") }
        // Deleting an ID that does not exist is harmless. runCatching keeps any failure from
        // stopping the channel setup below.
        runCatching { nm.deleteNotificationChannel("pc_kid_fg_v2") }
        // Текущий тихий FG-канал.
        nm.createNotificationChannel(
            NotificationChannel(FG_CHANNEL_ID, getString(R.string.notif_channel_fg), NotificationManager.IMPORTANCE_LOW).apply {
                // Channels keep their settings on the device once created, so changing the quiet
                // behaviour below takes a new channel ID.
                description = getString(R.string.notif_channel_fg_desc)
                setShowBadge(false)
                // Visible on the lock screen, but with no sound, lights, vibration, badge or Do
                // Not Disturb bypass.
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                setSound(null, null)
                enableLights(false)
                enableVibration(false)
                setBypassDnd(false)
            }
        )
    }

    companion object {
        /**
         * Changing this ID creates a new channel, and the old one stays unless it is deleted like
         * the two above.
         */
        const val FG_CHANNEL_ID = "pc_kid_fg_v3"
    }
}
