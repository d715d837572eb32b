package app.dispatch

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.activity.DeferredAction
import app.activity.MenuHostActivity
import app.activity.PendingRunnableHolder
import app.constraints.ConstraintListening
import app.constraints.ConstraintTracker
import app.emoji.FontLoader
import app.future.CancelledState
import app.json.JsonObject
import app.kid.KidScreenTime
import app.kids.background.Api
import app.kids.background.HostCallback
import app.model.MetadataRepo
import app.model.StateChecks
import app.queue.TaskQueue
import app.runtime.MetadataReader
import app.runtime.WorkManagerHolder
import app.scheduling.ScheduledHost
import app.sheet.BottomSheetSettleTask
import app.tags.WorkTags
import app.textfield.DropdownDelegate
import app.textfield.IconDelegate
import app.typeface.TypefaceCompat
import app.ui.BoundRunnable
import app.work.ExecutorHolder
import app.work2.WorkLogger
import app.work2.WorkerFactory
import app.work2.WorkerResultFailure
import app.work2.WorkerResultRetry
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e_2
import com.google.firebase.installations.FirebaseInstallations
import io.dordelin.kids.ChatActivity
import io.dordelin.kids.DordelinVpnService
import io.dordelin.kids.HeartbeatService
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.MainActivity
import io.dordelin.kids.RewardsActivity
import io.dordelin.kids.TasksActivity
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.android.replay.WindowRecorder
import io.sentry.android.replay.capture.BufferCaptureStrategy
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import kotlinx.coroutines.Job

/** Runs one of several small tasks on [target], chosen by [mode]. */
class TaskRunnable(
    val target: Any,
    val mode: Int,
) : Runnable {
    /**
     * mode decides both the cast of target and the action. A target of the wrong type throws
     * ClassCastException, and any mode above 28 treats target as a TextInputLayout.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as Activity
                // Nothing runs for an activity that is already finishing.
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // On API 26 and 27 the activity is relaunched through the reflected
                        // relaunch method instead of recreate(). If that method is missing, these
                        // versions go straight to plain recreate().
                        val needsRelaunch = sdkInt == 26 || sdkInt == 27
                        val relaunchMethod = RecreateCompat.relaunchMethod
                        var recreated = false
                        // Relaunches through the activity thread where possible; falls back to recreate().
                        if ((!needsRelaunch || relaunchMethod != null) &&
                            (RecreateCompat.stopTwoParamsMethod != null || RecreateCompat.stopThreeParamsMethod != null)
                        ) {
                            try {
                                // Token and main thread are read by reflection. If either is null,
                                // no callbacks are registered and the fallback recreate() runs.
                                val token = RecreateCompat.tokenField.get(activity)
                                val activityThread =
                                    if (token != null) RecreateCompat.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    val callbacks = RecreateCallbacks(activity)
                                    // Callbacks are registered before step 0 is posted and before
                                    // the relaunch starts.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = RecreateCompat.mainHandler
                                    handler.post(RecreateStep(callbacks, token, 0))
                                    try {
                                        if (!needsRelaunch) {
                                            activity.recreate()
                                        } else {
                                            // The arguments must match the reflected parameter
                                            // list in count and type. A mismatch makes invoke
                                            // throw, which ends in the recreate() fallback.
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
                                        // Posted in finally, so step 1 always follows step 0 on
                                        // the main handler. If the relaunch throws, the exception
                                        // then reaches the outer catch, recreated stays false, and
                                        // plain recreate() runs.
                                        handler.post(RecreateStep(application, callbacks, 1, false))
                                    }
                                    recreated = true
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        if (!recreated) {
                            activity.recreate()
                        }
                    }
                }
            }
            1 -> (target as ChatActivity).scroll.fullScroll(View.FOCUS_DOWN)
            2 -> relayPackets(target as DordelinVpnService)
            3 -> {
                val service = target as HeartbeatService
                try {
                    // A failing toast is ignored.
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
                if (StateChecks.isSatisfied(activity)) {
                    activity.refresh(false)
                }
            }
            7 -> {
                val activity = target as RewardsActivity
                val balance =
                    runCatching {
                        Api.request(activity, "GET", "/stars/my_balance", null).use { response ->
                            val body = response.body
                            // A missing body is parsed as an empty object.
                            val text = if (body != null) body.string() else "{}"
                            // Checked after the body is read, so a non-success status throws
                            // inside runCatching and the result becomes null. use closes the
                            // response either way.
                            check(response.isSuccessful()) { "HTTP ${response.code}" }
                            JsonObject(text)
                        }
                    }.getOrNull()
                // The balance, or null on any failure, is handed to the UI thread, which always
                // receives a call.
                activity.runOnUiThread(BoundRunnable(activity, balance, 4))
            }
            8 -> {
                val activity = target as TasksActivity
                val chores =
                    runCatching {
                        Api.request(activity, "GET", "/chores/my", null).use { response ->
                            val body = response.body
                            val text = if (body != null) body.string() else "{}"
                            check(response.isSuccessful()) { "HTTP ${response.code}" }
                            JsonObject(text)
                        }
                    }.getOrNull()
                // The chores, or null on any failure, are passed on the same way.
                activity.runOnUiThread(BoundRunnable(activity, chores, 7))
            }
            9 -> runConstraintTracking(target as ConstraintTrackingWorker)
            10 -> (target as Job).cancel(null)
            11 -> {
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(view, 0)
            }
            12 -> {
                val host = target as ScheduledHost
                val callback = HostCallback(host, 9)
                (host.queue as TaskQueue).enqueue(callback)
            }
            13 -> loadEmojiFont()
            14 ->
                maybeDispatchLifecycleEvent(target as ProcessLifecycleOwner)
            15 -> (target as MenuHostActivity).invalidateOptionsMenu()
            16 -> {
                val holder = target as PendingRunnableHolder
                val pending = holder.pending
                if (pending != null) {
                    pending.run()
                    // Cleared only after run() returns. If run() throws, pending stays set.
                    holder.pending = null
                }
            }
            17 -> DeferredAction.perform(target as DeferredAction)
            18 -> (target as e_2).m()
            19 -> FirebaseInstallations.d(target as FirebaseInstallations)
            20 -> (target as CarouselLayoutManager).g0()
            21 -> ReplayIntegration.C(target as ReplayIntegration)
            22 -> RootViewsSpy.Companion.a(target as RootViewsSpy)
            23 -> WindowRecorder.l(target as WindowRecorder)
            24 -> BufferCaptureStrategy.d(target as File)
            25 -> {
                val settleTask = target as BottomSheetSettleTask
                // Cleared before anything else, so the calls below see no settle as posted.
                settleTask.settlePosted = false
                val behavior = settleTask.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // While the drag helper is still settling, settleTo is called again with the same
                // target state. Otherwise the target state is applied only when h is 2.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settleTask.settleTo(settleTask.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(settleTask.targetState)
                }
            }
            26 -> onStopped(target as CoroutineWorker)
            27 -> (target as IconDelegate).updateIcon(true)
            28 -> {
                val delegate = target as DropdownDelegate
                // The popup state is read once, so the icon and the stored flag agree.
                val popupShowing = delegate.autoComplete.isPopupShowing
                delegate.updateIcon(popupShowing)
                delegate.popupShowing = popupShowing
            }
            else -> (target as TextInputLayout).j.requestLayout()
        }
    }

    private fun loadEmojiFont() {
        val fontLoader = target as FontLoader
        synchronized(fontLoader.lock) {
            // With no callback, this returns before finish() is ever called. The lock is held only
            // for this check.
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
            // Any code other than 0, including 2, ends in onTypefaceFailed through the catch
            // below.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }

            // The two trace sections are nested, and each endSection sits in a finally. The inner
            // one closes first, and both close even when the file can't be opened or parsed.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
            val metadataLoadResult: MetadataRepo =
                try {
                    val typeface: Typeface? =
                        TypefaceCompat.impl.createFromFontInfo(fontLoader.context, arrayOf(result), 0)
                    val byteBuffer =
                        KidScreenTime.mapReadOnlyFile(fontLoader.context, result.uri)
                    // The typeface and the mapped file are both required. Either one missing is
                    // reported as a failure.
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

            // The callback is read again under the lock and may be null by now. finish() runs
            // either way, outside the lock.
            synchronized(fontLoader.lock) {
                fontLoader.callback
                    ?.onTypefaceResult(metadataLoadResult)
            }
            fontLoader.finish()
        } catch (e: Throwable) {
            synchronized(fontLoader.lock) {
                fontLoader.callback?.onTypefaceFailed(e)
            }
            fontLoader.finish()
        }
    }

    private fun runConstraintTracking(constraintTrackingWorker: ConstraintTrackingWorker) {
        // Nothing is started once the future is cancelled.
        if (constraintTrackingWorker.future.value !is CancelledState) {
            val className =
                constraintTrackingWorker.workerParams.inputData.keyValueMap[
                    "androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME",
                ] as? String
            val logger = WorkLogger.get()
            // A missing or empty class name is logged and fails the work.
            if (className != null && className.length != 0) {
                constraintTrackingWorker.delegate =
                    WorkerFactory.createWorker(
                        constraintTrackingWorker.appContext,
                        className,
                        constraintTrackingWorker.workerParameters,
                    )
                // The factory may return no worker. That fails the work rather than retrying it.
                if (constraintTrackingWorker.delegate == null) {
                    constraintTrackingWorker.future.set(WorkerResultFailure())
                } else {
                    val workManagerImpl =
                        WorkManagerHolder.getInstance(
                            constraintTrackingWorker
                                .appContext,
                        )
                    val workSpecDao = workManagerImpl.workDatabase.workSpecDao()
                    val workSpec =
                        workSpecDao.getWorkSpec(
                            constraintTrackingWorker.workerParams.id
                                .toString(),
                        )

                    // No WorkSpec for this id also fails the work.
                    if (workSpec == null) {
                        constraintTrackingWorker.future.set(WorkerResultFailure())
                    } else {
                        val constraintTracker =
                            ConstraintTracker(
                                workManagerImpl.trackers,
                            )
                        val dispatcher = workManagerImpl.workTaskExecutor.taskCoroutineDispatcher

                        // The listening job is cancelled once the future completes.
                        val job = ConstraintListening.listen(constraintTracker, workSpec, dispatcher, constraintTrackingWorker)
                        // Mode 10 cancels the listening job when the future completes with any
                        // result.
                        constraintTrackingWorker.future.addListener(
                            TaskRunnable(
                                job,
                                10,
                            ),
                            ExecutorHolder(0),
                        )

                        // If constraints are unmet at start, the result is retry, not failure.
                        if (constraintTracker.areAllConstraintsMet(workSpec)) {
                            try {
                                val innerFuture = constraintTrackingWorker.delegate!!.startWork()
                                // The delegate's result is handled by BoundRunnable mode 8 on the
                                // background executor.
                                innerFuture.addListener(
                                    BoundRunnable(constraintTrackingWorker, innerFuture, 8),
                                    constraintTrackingWorker.workerParams.backgroundExecutor,
                                )
                            } catch (e: Throwable) {
                                // If startWork throws, the result is retry when constraints became
                                // unmet meanwhile, otherwise failure. The flag is read under the
                                // worker's lock.
                                synchronized(constraintTrackingWorker.lock) {
                                    if (constraintTrackingWorker.areConstraintsUnmet) {
                                        constraintTrackingWorker.future
                                            .set(
                                                WorkerResultRetry(),
                                            )
                                    } else {
                                        constraintTrackingWorker.future
                                            .set(
                                                WorkerResultFailure(),
                                            )
                                    }
                                }
                            }
                        } else {
                            constraintTrackingWorker.future.set(WorkerResultRetry())
                        }
                    }
                }
            } else {
                logger
                    .error(
                        WorkTags.TAG,
                        "No worker to delegate to.",
                    )
                constraintTrackingWorker.future.set(WorkerResultFailure())
            }
        }
    }

    private fun onStopped(coroutineWorker: CoroutineWorker) {
        // The job is cancelled only when the future was cancelled. Other completions leave it
        // running.
        if (coroutineWorker.future.value is CancelledState) {
            coroutineWorker.job.cancel()
        }
    }

    /*
     * Reads packets from the tunnel and writes back any replies.
     */
    private fun relayPackets(service: DordelinVpnService) {
        val tunnel = service.vpnInterface?.fileDescriptor
        if (tunnel != null) {
            val input = FileInputStream(tunnel)
            val output = FileOutputStream(tunnel)
            val dns = DatagramSocket()
            // protect() routes this socket outside the VPN. Without it, forwarded queries would
            // enter the tunnel again.
            service.protect(dns)
            // Receives on dns give up after 4000 ms.
            dns.soTimeout = 4000

            // Holds one packet per read, up to 32767 bytes.
            val packet = ByteArray(32767)
            while (service.active) {
                try {
                    val inputLength = input.read(packet)
                    // A read of zero or -1 is skipped. A null reply writes nothing back.
                    if (inputLength > 0) {
                        DordelinVpnService.forwardDnsPacket(packet, inputLength, dns)?.let { output.write(it) }
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Throwable) {
                }
            }
            // Only the socket is closed here. The tunnel descriptor belongs to vpnInterface.
            try {
                dns.close()
            } catch (e: Throwable) {
            }
        }
    }

    private fun maybeDispatchLifecycleEvent(processLifecycleOwner: ProcessLifecycleOwner) {
        val lifecycle = processLifecycleOwner.registry
        // ON_PAUSE is sent only when no activity is resumed. ON_STOP also needs pauseSent, so it
        // is never dispatched before a pause.
        if (processLifecycleOwner.resumedCounter == 0) {
            processLifecycleOwner.pauseSent = true
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (processLifecycleOwner.startedCounter == 0 && processLifecycleOwner.pauseSent) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            // Set only after ON_STOP has been handled.
            processLifecycleOwner.stopSent = true
        }
    }
}
