/*
 * Runs one small action per instance, with the integer mode choosing both the type target is cast
 * to and the work done on it. Most modes make a single call on the target. Mode 0 recreates an
 * activity, going through reflection on older API levels. Modes 7 and 8 fetch JSON and pass the
 * result back to the UI thread through DispatchRunnable. Mode 13 builds font metadata and reports
 * it under the loader's lock, and mode 2 relays tunnel packets until the service stops. Modes 2,
 * 7, 8 and 13 block on I/O, holding the calling thread until they return.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.graphics.TypefaceCompat
import app.activity.DeferredAction
import app.activity.MenuHostActivity
import app.activity.PendingRunnableHolder
import app.emoji.FontLoader
import app.kid.mmap
import app.kids.background.ApiClient
import app.kids.background.HostCallback
import app.model.MetadataRepo
import app.model.StateChecks
import app.queue.TaskQueue
import app.runtime.MetadataReader
import app.scheduling.ScheduledHost
import app.textfield.DropdownDelegate
import app.textfield.IconDelegate
import app.dispatch2.DispatchRunnable
import com.google.android.gms.tasks.CancellationTokenSource
import io.dordelin.kids.ChatActivity
import io.dordelin.kids.DordelinVpnService
import io.dordelin.kids.HeartbeatService
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.MainActivity
import io.dordelin.kids.RewardsActivity
import io.dordelin.kids.TasksActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import json.JsonObject
import kotlinx.coroutines.Job

/** Runs one of several small tasks on [target], chosen by [mode]. */
class TaskRunnable(
    val target: Any,
    val mode: Int,
) : Runnable {
    /**
     * mode decides both the cast of target and the action. A target of the wrong type throws
     * ClassCastException, and any other mode does nothing.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    // From API 28 on, plain recreate() is used with no reflection.
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // On API 26 and 27 the work goes through relaunchMethod. Below 26 it is
                        // recreate(), wrapped by the callback steps further down.
                        val needsRelaunch = sdkInt == 26 || sdkInt == 27
                        val relaunchMethod = RecreateCompat.relaunchMethod
                        var recreated = false
                        // Relaunches through the activity thread where possible; falls back to recreate().
                        if ((!needsRelaunch || relaunchMethod != null) &&
                            (RecreateCompat.stopTwoParamsMethod != null || RecreateCompat.stopThreeParamsMethod != null)
                        ) {
                            // Any throwable from the reflective reads or the invocation leaves
                            // recreated false, so the plain recreate() below still runs.
                            try {
                                // The token and the thread object are read reflectively. If either
                                // is null, no callbacks are registered and the fallback recreate()
                                // runs.
                                val token = RecreateCompat.tokenField.get(activity)
                                val activityThread =
                                    if (token != null) RecreateCompat.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    val callbacks = RecreateCallbacks(activity)
                                    // Callbacks are registered and step 0 is posted before the
                                    // recreate or relaunch. Step 1 is posted in finally, so it is
                                    // queued whether or not that call throws.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = RecreateCompat.mainHandler
                                    handler.post(RecreateStep(callbacks, token, 0))
                                    try {
                                        if (!needsRelaunch) {
                                            activity.recreate()
                                        } else {
                                            // The arguments are positional, so their count and
                                            // order must match relaunchMethod's parameters. A
                                            // mismatch throws, is caught below, and falls back to
                                            // recreate().
                                            relaunchMethod!!.invoke(
                                                activityThread,
                                                token,
                                                null,
                                                null,
                                                0,
                                                false,
                                                null,
                                                null,
                                                false,
                                                false,
                                            )
                                        }
                                    } finally {
                                        handler.post(RecreateStep(application, callbacks, 1, false))
                                    }
                                    // Reached only when the call above returns normally.
                                    recreated = true
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        // Covers a missing token or thread object and any thrown error.
                        if (!recreated) {
                            activity.recreate()
                        }
                    }
                }
            }
            // Scrolls the chat's scroll view to its bottom.
            1 -> (target as ChatActivity).scroll.fullScroll(View.FOCUS_DOWN)
            // Blocks in a read loop until the service's active flag turns false.
            2 -> relayPackets(target as DordelinVpnService)
            3 -> {
                val service = target as HeartbeatService
                try {
                    // Shows a string resource by its numeric id. Errors while building or showing
                    // the toast are ignored.
                    Toast.makeText(service, service.getString(2131820590), Toast.LENGTH_LONG).show()
                } catch (e: Throwable) {
                }
            }
            4 -> {
                try {
                    (target as CancellationTokenSource).cancel()
                } catch (e: Throwable) {
                }
            }
            5 -> {
                try {
                    (target as KioskOverlayActivity).finish()
                } catch (e: Throwable) {
                }
            }
            6 -> {
                val activity = target as MainActivity
                // refreshUi(false) runs only when StateChecks.isSatisfied returns true for this
                // activity.
                if (StateChecks.isSatisfied(activity)) {
                    activity.refreshUi(false)
                }
            }
            7 -> {
                val activity = target as RewardsActivity
                val balance =
                    runCatching {
                        // use closes the response. A missing body reads as "{}". A non-success
                        // status throws from check after the body is read, and runCatching turns
                        // that, or any network or JSON error, into a null balance.
                        ApiClient.executeRequest(activity, "GET", "/stars/my_balance", null).use { response ->
                            val body = response.body
                            val text = if (body != null) body.string() else "{}"
                            check(response.isSuccessful) { "HTTP ${response.code}" }
                            JsonObject(text)
                        }
                    }.getOrNull()
                // DispatchRunnable receives null on any failure, so its mode 4 must handle a
                // missing balance.
                activity.runOnUiThread(DispatchRunnable(activity, balance, 4))
            }
            8 -> {
                val activity = target as TasksActivity
                val chores =
                    runCatching {
                        // Same pattern as mode 7, for the chores endpoint, delivered through
                        // DispatchRunnable mode 7.
                        ApiClient.executeRequest(activity, "GET", "/chores/my", null).use { response ->
                            val body = response.body
                            val text = if (body != null) body.string() else "{}"
                            check(response.isSuccessful) { "HTTP ${response.code}" }
                            JsonObject(text)
                        }
                    }.getOrNull()
                activity.runOnUiThread(DispatchRunnable(activity, chores, 7))
            }
            // Cancels the Job without a cause.
            10 -> (target as Job).cancel(null)
            11 -> {
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(view, 0)
            }
            12 -> {
                // host.queue must be a TaskQueue or the cast throws. The HostCallback is enqueued,
                // not run here.
                val host = target as ScheduledHost
                val callback = HostCallback(host, 9)
                (host.queue as TaskQueue).enqueue(callback)
            }
            13 -> loadEmojiFont()
            15 -> (target as MenuHostActivity).invalidateOptionsMenu()
            16 -> {
                val holder = target as PendingRunnableHolder
                // pending is read once into a local. The holder is cleared only after run()
                // returns, so a runnable that throws stays pending.
                val pending = holder.pending
                if (pending != null) {
                    pending.run()
                    holder.pending = null
                }
            }
            17 -> DeferredAction.perform(target as DeferredAction)
            27 -> (target as IconDelegate).updateIcon(true)
            28 -> {
                val delegate = target as DropdownDelegate
                // isPopupShowing is read once and used for both the icon and the stored flag, so
                // the two agree.
                val popupShowing = delegate.autoComplete.isPopupShowing
                delegate.updateIcon(popupShowing)
                delegate.popupShowing = popupShowing
            }
        }
    }

    /**
     * Fetches font info, builds a Typeface and a MetadataRepo from a memory-mapped font file, and
     * reports success or failure to the loader's callback. finish() follows either report.
     */
    private fun loadEmojiFont() {
        val fontLoader = target as FontLoader
        synchronized(fontLoader.lock) {
            // With no callback set, it returns before fetching, and finish() is not called on this
            // path.
            if (fontLoader.callback == null) {
                return
            }
        }

        try {
            val result = fontLoader.retrieveFontInfo()
            val resultCode = result.resultCode
            if (resultCode == 2) {
                synchronized(fontLoader.lock) {
                }
            }
            // Any nonzero result code, 2 included, becomes a RuntimeException that the catch below
            // reports through onTypefaceFailed.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }

            // The two Trace sections nest, each ended in its own finally, so every begin is
            // matched even when creation throws.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
            val metadataLoadResult: MetadataRepo =
                try {
                    val typeface: Typeface? =
                        TypefaceCompat.createFromFontInfo(fontLoader.context, null, arrayOf(result), 0)
                    val byteBuffer =
                        mmap(fontLoader.context, result.uri)
                    // A null mapped buffer and a null typeface abort with the same exception.
                    if (byteBuffer == null || typeface == null) {
                        throw RuntimeException("Unable to open file.")
                    }
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    try {
                        MetadataRepo(typeface, MetadataReader.read(byteBuffer))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    Trace.endSection()
                }

            // callback is read again under the lock. If it is null by now, the result is dropped.
            synchronized(fontLoader.lock) {
                fontLoader.callback
                    ?.onTypefaceResult(metadataLoadResult)
            }
            fontLoader.finish()
        } catch (e: Throwable) {
            // Errors thrown by onTypefaceResult or finish() in the try also land here, so
            // onTypefaceFailed can follow a result that was already delivered.
            synchronized(fontLoader.lock) {
                fontLoader.callback?.onTypefaceFailed(e)
            }
            fontLoader.finish()
        }
    }

    /*
     * Reads packets from the tunnel and writes back any replies.
     */
    private fun relayPackets(service: DordelinVpnService) {
        // With no tunnel descriptor the method returns at once and opens no socket.
        val tunnel = service.tunnel?.fileDescriptor
        if (tunnel != null) {
            val input = FileInputStream(tunnel)
            val output = FileOutputStream(tunnel)
            val dns = DatagramSocket()
            // protect() keeps this socket's traffic out of the VPN, so forwarded queries use the
            // underlying network instead of re-entering the tunnel.
            service.protect(dns)
            // A receive on this socket times out after 4000 ms instead of blocking indefinitely.
            dns.soTimeout = 4000

            // One buffer is reused for every read, so a single read returns at most 32767 bytes.
            val packet = ByteArray(32767)
            // active is checked only between reads, so the loop ends after the current read
            // returns.
            while (service.active) {
                try {
                    // A result of zero or -1 writes nothing and the loop continues.
                    val inputLength = input.read(packet)
                    if (inputLength > 0) {
                        // Only a non-null reply is written back into the tunnel.
                        DordelinVpnService.forwardDnsPacket(packet, inputLength, dns)?.let { output.write(it) }
                    }
                } catch (e: InterruptedException) {
                    // InterruptedException ends the loop. Every other error is ignored and reading
                    // continues.
                    break
                } catch (e: Throwable) {
                }
            }
            // Only the socket is closed here. The tunnel descriptor belongs to the service.
            try {
                dns.close()
            } catch (e: Throwable) {
            }
        }
    }
}
