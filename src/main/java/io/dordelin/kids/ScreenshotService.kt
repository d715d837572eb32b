package io.dordelin.kids

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import androidx.core.app.NotificationCompat
import app.kids.background.KidAgent
import app.kids.background.postJson
import json.JsonObject
import java.io.ByteArrayOutputStream

/** Foreground service that takes one picture of the screen through the granted projection and uploads it. */
class ScreenshotService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, KidApp.FG_CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_channel_fg_desc))
            .setSmallIcon(R.drawable.ic_notification)
            .build()
        try { startForeground(7400, n) } catch (_: Throwable) {}
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        val code = intent?.getIntExtra("code", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        val projection = if (data != null) runCatching {
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(code, data)
        }.getOrNull() else null
        if (projection == null) stopSelf() else capture(projection)
        return START_NOT_STICKY
    }

    private fun capture(projection: MediaProjection) {
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        val handler = Handler(Looper.getMainLooper())
        projection.registerCallback(object : MediaProjection.Callback() {}, handler)
        val display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler)
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            val plane = image.planes[0]
            val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(plane.buffer)
            image.close()
            r.setOnImageAvailableListener(null, null)
            display?.release()
            projection.stop()
            Thread {
                uploadScreenshot(this, Bitmap.createBitmap(bitmap, 0, 0, width, height))
                stopSelf()
            }.start()
        }, handler)
    }

    companion object {
        /** Sends one captured screen to the server as a PNG. */
        fun uploadScreenshot(ctx: Context, bitmap: Bitmap): Boolean = runCatching {
            val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            postJson(ctx, "/screenshot", JsonObject().put(KidAgent.getAgentId(ctx), "agent_id").put(Base64.encodeToString(png, Base64.NO_WRAP), "png_b64"))
        }.isSuccess
    }
}
