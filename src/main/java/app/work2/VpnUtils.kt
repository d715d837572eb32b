/*
 * Helpers for a VPN-based web filter, mixed with small Kotlin, coroutine, HTTP and UI utilities.
 * updateWebFilter turns the "web_filter" settings into the blockedDomains set and
 * familyFilterEnabled flag on DordelinVpnService. isBlocked and runDnsProbe read that shared
 * state, so updateWebFilter has to run first for them to reflect current settings. runDnsProbe
 * builds queries with buildDnsQuery, sends them from a socket passed to the running service's
 * protect, and stores a one-line result in lastSummary. startVpnService and scheduleWatchdog start
 * the service and register a periodic job that runs WatchdogJobService.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.work2

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import io.dordelin.kids.DordelinVpnService
import io.dordelin.kids.WatchdogJobService
import app.kids.background.AppLimits
import app.kids.background.JSON_MEDIA_TYPE
import json.JsonObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.appcompat.content.res.AppCompatResources
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import okhttp3.internal.checkOffsetAndCount
import okhttp3.internal.http.StatusLine
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.Method
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.Locale

abstract class VpnUtils {
    abstract fun matchEntries(value: String, entries: List<String>): List<String>
}

/**
 * Counts every start attempt and leaves a short outcome code in lastError. Callers can read that
 * code afterwards, because failures are recorded there rather than thrown.
 */
fun startVpnService(ctx: Context) {
    DordelinVpnService.startRequestCount++
    val i = Intent(ctx, DordelinVpnService::class.java)
    try {
        val r = ctx.startService(i)
        // startService returns the started component or null; "svc_null" records the null case
        // without retrying.
        DordelinVpnService.lastError = if (r != null) "svc_ok" else "svc_null"
    } catch (t1: Throwable) {
        try {
            // Fallback for when a plain start throws, for example when background service starts
            // are refused. A service started this way is expected to go to the foreground shortly
            // after.
            androidx.core.content.ContextCompat.startForegroundService(ctx, i)
            DordelinVpnService.lastError = "fgs_ok"
        } catch (t2: Throwable) {
            // Both exception class names are kept, e.g.
            // "fail:IllegalStateException/SecurityException", so both failures can be told apart.
            DordelinVpnService.lastError = "fail:" + t1.javaClass.simpleName + "/" + t2.javaClass.simpleName
        }
    }
}

/**
 * The new step must be positive. Its sign follows the receiver's direction, so a step of 3 keeps
 * ascending ranges ascending.
 */
fun IntRange.withStep(stepBy: Int): IntProgression {
    checkStep(stepBy > 0, stepBy)
    val st: Int = if (this.step > 0) stepBy else -stepBy
    return IntProgression.fromClosedRange(this.first, this.last, st)
}

/**
 * Exclusive-end range: until(2, 5) gives 2..4. A `to` of Int.MIN_VALUE yields an empty range,
 * because subtracting 1 would overflow.
 */
fun until(from: Int, to: Int): IntRange {
    return if (to <= Int.MIN_VALUE) {
        IntRange.EMPTY
    } else IntRange(from, to - 1)
}

/**
 * Runs the block immediately on the caller's thread without dispatching. It returns either the
 * block's result or the suspension marker if the block suspended.
 */
fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>): Any? {
    return startCoroutineUninterceptedOrReturn(receiver, completion)
}

/**
 * Mutates the drawable first, so tinting does not change other drawables that share its constant
 * state. It only reassigns the drawable when mutate returned a new instance.
 */
fun applyIconTint(iconLayout: TextInputLayout, icon: CheckableImageButton, defaultTint: ColorStateList?, defaultMode: PorterDuff.Mode?) {
    var normalizedIcon = icon.getDrawable()
    if (normalizedIcon != null) {
        normalizedIcon = normalizedIcon.mutate()
        if (defaultTint != null && defaultTint.isStateful) {
            val iconLayoutState: IntArray = iconLayout.getDrawableState()
            val iconState: IntArray = icon.getDrawableState()
            // The merged array holds the layout's states followed by the icon's. A stateful tint
            // therefore resolves against both, for example focused on the layout and checked on
            // the icon.
            val mergedState = Arrays.copyOf(iconLayoutState, iconLayoutState.size + iconState.size)
            System.arraycopy(iconState, 0, mergedState, iconLayoutState.size, iconState.size)
            // The tint is frozen to one resolved color. A later state change will not re-resolve
            // it until this function runs again.
            DrawableCompat.setTintList(normalizedIcon, ColorStateList.valueOf(defaultTint.getColorForState(mergedState, defaultTint.getDefaultColor())))
        } else DrawableCompat.setTintList(normalizedIcon, defaultTint)
        if (defaultMode != null) DrawableCompat.setTintMode(normalizedIcon, defaultMode)
    }
    if (icon.getDrawable() !== normalizedIcon) icon.setImageDrawable(normalizedIcon)
}

/**
 * Builds a standard DNS query packet for an A record of the given name.
 */
@Throws(IOException::class)
fun buildDnsQuery(domain: String?): ByteArray {
    val b = ByteArrayOutputStream()
    // The query id is the low 16 bits of nanoTime. runDnsProbe matches responses against these
    // first two bytes.
    val id: Int = (System.nanoTime() and 0xFFFFL).toInt()
    b.write(id ushr 8)
    b.write(id and 0xFF)
    // Flags 0x0100 set recursion desired. The counts that follow are one question and zero answer,
    // authority and additional records.
    b.write(0x01)
    b.write(0x00)
    b.write(0x00)
    b.write(0x01)
    b.write(0)
    b.write(0)
    b.write(0)
    b.write(0)
    b.write(0)
    b.write(0)
    // Each dot-separated label is written as a length byte plus its bytes, so "google.com" becomes
    // 6 google 3 com. An empty label, for example from a trailing dot, writes a zero length byte.
    for (label in domain!!.split(".")) {
        val lb: ByteArray = label.toByteArray(Charsets.UTF_8)
        b.write(lb.size)
        b.write(lb)
    }
    // A zero byte ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
    b.write(0)
    b.write(0)
    b.write(0x01)
    b.write(0)
    b.write(0x01)
    return b.toByteArray()
}

/**
 * Valid when 0 <= fromIndex <= toIndex <= size. Out-of-bounds ends throw IndexOutOfBounds, while
 * reversed ends such as (3, 1) throw IllegalArgument.
 */
inline fun checkRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

inline fun checkStep(isPositive: Boolean, step: Number) {
    if (!isPositive) {
        throw IllegalArgumentException("Step must be positive, was: $step.")
    }
}

/**
 * When cause is null, an exception from close propagates. Otherwise it is attached to cause as
 * suppressed, so the original failure is the one that surfaces.
 */
fun Closeable?.closeFinally(cause: Throwable?) {
    if (this != null) {
        when (cause) {
            null -> {
                this.close()
            }
            else -> {
                try {
                    this.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }
    }
}

fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

/**
 * An empty range such as coerceIn(5, 2) throws. Otherwise 7.coerceIn(0, 5) gives 5 and -1 gives 0.
 */
fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

/**
 * Null sorts before any non-null value, and two nulls, or the same instance, compare equal.
 */
fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Integer codes 4 and any unlisted value fall through to CENTER.
 */
fun toScaleType(value: Int): ImageView.ScaleType {
    return when (value) {
        0 -> ImageView.ScaleType.FIT_XY
        1 -> ImageView.ScaleType.FIT_START
        2 -> ImageView.ScaleType.FIT_CENTER
        3 -> ImageView.ScaleType.FIT_END
        5 -> ImageView.ScaleType.CENTER_CROP
        6 -> ImageView.ScaleType.CENTER_INSIDE
        else -> ImageView.ScaleType.CENTER
    }
}

/**
 * Encodes the string as a JSON body. If JSON_MEDIA_TYPE names no charset, "; charset=utf-8" is
 * appended and UTF-8 is used. If it names one, the bytes use that charset and the type is kept as
 * is.
 */
fun String.toRequestBody(): RequestBody {
    val contentType: MediaType? = JSON_MEDIA_TYPE
    var charset: Charset = Charsets.UTF_8
    var finalContentType: MediaType? = contentType
    if (contentType != null) {
        val resolvedCharset = contentType.charset(null)
        if (resolvedCharset == null) {
            finalContentType = "$contentType; charset=utf-8".toMediaTypeOrNull()
        } else {
            charset = resolvedCharset
        }
    }
    val bytes = toByteArray(charset)
    val byteSize = bytes.size
    // Offset 0 with count equal to the array length always passes this check.
    checkOffsetAndCount(bytes.size.toLong(), 0, byteSize.toLong())
    return bytes.toRequestBody(finalContentType, 0, byteSize)
}

fun <R, T> (suspend R.() -> T).createCoroutine(
    receiver: R,
    completion: Continuation<T>): Continuation<Unit> {
    // The returned continuation does nothing until it is resumed with Unit, and it runs without
    // the dispatcher.
    return createCoroutineUnintercepted(receiver, completion)
}

fun Context.loadDrawable(
    id: Int): Drawable? {
    return AppCompatResources.getDrawable(this, id)
}

/**
 * Looks up a platform method by reflection. A missing class or method, a null result, or any
 * element that is not an IntArray yields an empty set instead of an error.
 */
fun getEmojiConsistencies(): Set<IntArray> {
    try {
        val method: Method = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
        val returnValue = method.invoke(null) as Set<*>?
                ?: return Collections.emptySet()
        return if (returnValue.any { it !is IntArray }) {
            Collections.emptySet()
        } else returnValue as Set<IntArray>
    } catch (t: Throwable) {
        return Collections.emptySet()
    }
}

/**
 * Only ContinuationImpl instances can be wrapped by the context's interceptor. Any other
 * continuation, or a null interception, is returned unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> {
    var result: Continuation<T> = this
    val impl = this as? ContinuationImpl
    if (impl != null) {
        val interceptedContinuation = impl.intercepted() as Continuation<T>?
        if (interceptedContinuation != null) {
            result = interceptedContinuation
        }
    }
    return result
}

/**
 * Returns a reweighted typeface, or null when nothing changes: API below 31, undefined or zero
 * adjustment, or a null typeface. For example, weight 400 with adjustment 300 gives 700, clamped
 * to 1..1000.
 */
fun Configuration?.applyFontWeightAdjustment(typeface: Typeface?): Typeface? {
    val adjusted: Int
    if (Build.VERSION.SDK_INT >= 31) {
        adjusted = this!!.fontWeightAdjustment
        if (adjusted != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED && adjusted != 0 && typeface != null) {
            val currentWeight: Int = typeface.weight
            val newWeight: Int = (currentWeight + adjusted).coerceIn(1, 1000)
            return Typeface.create(typeface, newWeight, typeface.isItalic)
        }
    }
    return null
}

fun walkToRoot(inputConnection: InputConnection?, editorInfo: EditorInfo, host: View) {
    if (inputConnection != null && editorInfo.hintText == null) {
        var parent: ViewParent? = host.parent
        while (parent is View) {
            parent = parent.parent
        }
    }
}

/**
 * "HTTP/1.1 200 OK" gives HTTP_1_1, 200 and "OK". "ICY 200 OK" is read as HTTP_1_0 with the code
 * at index 4. "HTTP/1.1 404" gives an empty message.
 */
@Throws(ProtocolException::class)
fun String.parseStatusLine(): StatusLine {
    var codeStart: Int
    val protocol: Protocol
    if (this.startsWith("HTTP/1.")) {
        // Requires a space right after the minor version digit at index 7. Only minor versions 0
        // and 1 are accepted.
        if (this.length < 9 || this[8] != ' ') {
            throw ProtocolException("Unexpected status line: $this")
        }
        val httpMinorVersion = this[7] - '0'
        when {
            httpMinorVersion == 0 -> protocol = Protocol.HTTP_1_0
            httpMinorVersion == 1 -> protocol = Protocol.HTTP_1_1
            else -> throw ProtocolException("Unexpected status line: $this")
        }
        codeStart = 9
    } else if (this.startsWith("ICY ")) {
        protocol = Protocol.HTTP_1_0
        codeStart = 4
    } else {
        throw ProtocolException("Unexpected status line: $this")
    }
    if (this.length < codeStart + 3) {
        throw ProtocolException("Unexpected status line: $this")
    }
    val code = try {
        this.substring(codeStart, codeStart + 3).toInt()
    } catch (e: NumberFormatException) {
        throw ProtocolException("Unexpected status line: $this")
    }
    var message = ""
    if (this.length > codeStart + 3) {
        // Text after the three-digit code must be separated by a space. "HTTP/1.1 2000" is
        // therefore rejected.
        if (this[codeStart + 3] != ' ') {
            throw ProtocolException("Unexpected status line: $this")
        }
        message = this.substring(codeStart + 4)
    }
    return StatusLine(protocol, code, message)
}

/**
 * The result set starts as a copy of dohHosts, so those hosts are blocked no matter what the
 * settings hold. If there is no "web_filter" object, only they are blocked and the family filter
 * is off.
 */
fun updateWebFilter() {
    val domainsSet = HashSet(DordelinVpnService.dohHosts)
    val wf = AppLimits.settings["web_filter"] as JsonObject?
    val urlsArray = wf?.optJsonArray("urls")
    if (urlsArray != null) {
        for (i in 0 until urlsArray.values.size) {
            val normalized = urlsArray.optString(i).lowercase(Locale.ROOT)
                .trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .trim('/')
            if (!normalized.contains('/') && !normalized.isBlank()) domainsSet.add(normalized)
        }
    }
    DordelinVpnService.blockedDomains = domainsSet
    DordelinVpnService.blockedDomainCount = domainsSet.size
    val categoriesArray = wf?.optJsonArray("categories")
    // The family filter is on only when the categories array contains the exact string "adult".
    DordelinVpnService.familyFilterEnabled = (categoriesArray != null) && until(0, categoriesArray.values.size).any { categoriesArray.optString(it) == "adult" }
}

/**
 * Unlike applyIconTint, this does nothing for non-stateful or null colors, and it always sets the
 * mutated drawable back on the button.
 */
fun applyTintIfStateful(layout: TextInputLayout, button: CheckableImageButton, color: ColorStateList?) {
    val drawable = button.getDrawable()
    if (button.getDrawable() != null && color != null && color.isStateful) {
        val layoutState: IntArray = layout.getDrawableState()
        val buttonState: IntArray = button.getDrawableState()
        val stateSet = Arrays.copyOf(layoutState, layoutState.size + buttonState.size)
        System.arraycopy(buttonState, 0, stateSet, layoutState.size, buttonState.size)
        val tintedColor = color.getColorForState(stateSet, color.getDefaultColor())

        val mutableDrawable = drawable.mutate()
        DrawableCompat.setTintList(mutableDrawable, ColorStateList.valueOf(tintedColor))
        button.setImageDrawable(mutableDrawable)
    }
}

/**
 * The probe resolves three fixed names and records one token per name. "BLOCKED" means the local
 * filter matched; "rcN" is a nonzero response code; "ansN" is the answer count; "T" means no
 * matching reply or an error.
 */
fun runDnsProbe() {
    val svc = DordelinVpnService.instance
    if (svc == null) { DordelinVpnService.lastSummary = "no_svc"; return }
    val sb = StringBuilder()
    try {
        val sock = DatagramSocket()
        // The socket goes to the service's protect before any send. For a VpnService, this keeps
        // the probe's traffic out of the tunnel.
        svc.protect(sock)
        sock.soTimeout = 2500
        for (name in listOf("yandex.ru", "yastatic.net", "google.com")) {
            if (isBlocked(name)) { sb.append("$name=BLOCKED ") ; continue }
            val q = buildDnsQuery(name)
            val dns = if (DordelinVpnService.familyFilterEnabled) {
                val n = name.lowercase()
                if (domainMatches(n, "google.com") || domainMatches(n, "google.ru") ||
                    domainMatches(n, "youtube.com") || domainMatches(n, "bing.com") ||
                    domainMatches(n, "duckduckgo.com")) "1.1.1.3" else "1.1.1.1"
            } else "1.1.1.1"
            val resultText = try {
                sock.send(DatagramPacket(q, q.size, InetAddress.getByName(dns), 53))
                val buf = ByteArray(1500)
                var out = "T"
                // Reads up to six packets, keeping the first whose id bytes match the query. Each
                // receive can wait the 2.5-second timeout, and a timeout throws into the "T"
                // result.
                for (tries in 0 until 6) {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    if (p.length >= 8 && buf[0] == q[0] && buf[1] == q[1]) {
                        // RCODE is the low four bits of header byte 3. ANCOUNT is the big-endian
                        // 16-bit value in bytes 6 and 7.
                        val rc = buf[3].toInt() and 0xF
                        val ans = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
                        out = if (rc != 0) "rc" + rc else "ans" + ans
                        break
                    }
                }
                out
            } catch (t: Throwable) { "T" }
            sb.append("$name@${dns.takeLast(5)}=$resultText ")
        }
        sock.close()
    } catch (t: Throwable) { sb.append("ERR:" + t.javaClass.simpleName) }
    DordelinVpnService.lastSummary = sb.toString()
}

fun scheduleWatchdog(ctx: Context) {
    val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
    // A fixed job id means scheduling again replaces the existing job rather than adding another.
    // The period is 900000 ms, which is 15 minutes, and the job persists across reboots.
    val info = JobInfo.Builder(8421, ComponentName(ctx, WatchdogJobService::class.java))
        .setPeriodic(15 * 60 * 1000L)
        .setPersisted(true)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
        .build()
    try {
        js.schedule(info)
    } catch (t: Throwable) { /* best-effort */ }
}

/**
 * A blocked entry matches the exact name or any subdomain, so "m.example.com" matches
 * "example.com" but "badexample.com" does not. Keyword matching is a plain substring test and
 * applies only while the family filter is on.
 */
fun isBlocked(domain: String): Boolean {
    val d = domain.lowercase()
    if (DordelinVpnService.blockedDomains.any { d == it || d.endsWith(".$it") }) return true
    if (DordelinVpnService.familyFilterEnabled && DordelinVpnService.adultKeywords.any { d.contains(it) }) return true
    return false
}

/**
 * Matches at label boundaries only: "mail.google.com" matches "google.com", but "notgoogle.com"
 * does not.
 */
fun domainMatches(d: String, suffix: String): Boolean {
    return d == suffix || d.endsWith(".$suffix")
}

fun updateClickability(button: CheckableImageButton, longClick: View.OnLongClickListener?) {
    val hasOnClickListeners = button.hasOnClickListeners()
    val hasOnLongClickListeners = longClick != null
    val clickable = hasOnClickListeners || hasOnLongClickListeners
    // A long-click listener alone makes the button focusable and long-clickable, but neither
    // clickable nor pressable.
    button.setFocusable(clickable)
    button.setClickable(hasOnClickListeners)
    button.setPressable(hasOnClickListeners)
    button.setLongClickable(hasOnLongClickListeners)
    // Only a button that reacts to clicks is exposed to accessibility services.
    val importance = if (clickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES
    else View.IMPORTANT_FOR_ACCESSIBILITY_NO


    button.setImportantForAccessibility(
        importance
    )
}

fun setDrawableTint(d: Drawable, color: Int) {
    DrawableCompat.setTint(d, color)
}
