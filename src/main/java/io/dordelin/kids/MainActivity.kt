/*
 * The activity is the app's main screen. It binds its buttons to shared listener objects that take
 * an integer code, starts background work once the device is activated, and shows limit, break and
 * goal progress in a status line. Activation links arrive as an intent data URI or an
 * "install_referrer" extra; either one saves a token and opens ActivationActivity. While the
 * "setup_pending" flag in the "kid_state" preferences is true, each onResume calls continueSetup.
 * That method asks for one missing grant at a time through requestNextPermission, then device
 * admin, then the PIN, and finally showSetupOptions clears the flag. refreshUi derives control
 * visibility from activation, that flag, the PIN and the parent-section mode.
 */
package io.dordelin.kids

import security.ParentPin
import android.Manifest
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.dispatch.TaskRunnable
import app.kid.BreakLauncher
import app.kid.getBreakRemainingSec
import app.kid.getRemainingLimitMinutes
import app.kid.getWeekdayLimitMin
import app.kid.isAdminMode
import app.kids.background.AppLimits
import app.kids.background.DialogActionListener
import app.kids.background.KidAgent
import app.kids.background.MainClickListener
import app.kids.background.MainDialogClickListener
import app.kids.background.MainStartupJob
import app.kids.background.MainUpdateCheckTask
import app.kids.background.NewPinClickListener
import app.kids.background.SettingsLauncher
import app.kids.background.SosLongClickListener
import app.kids.background.UpdateInfo
import app.work2.scheduleWatchdog
import app.work2.startVpnService
import app.work2.updateWebFilter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import launchers.VpnLauncher
import text.Messages
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Every view field is assigned in onCreate right after setContentView; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var statusText: TextView
    lateinit var parentStatusDetail: TextView
    lateinit var parentSection: LinearLayout
    lateinit var parentUnlockLink: TextView
    lateinit var activateButton: Button
    lateinit var permissionsButton: Button
    lateinit var tamperButton: Button
    lateinit var updateButton: Button
    lateinit var testBreakButton: Button
    lateinit var resetButton: Button
    lateinit var setPinLink: TextView
    lateinit var sosButton: Button
    lateinit var sosHint: TextView
    lateinit var prizeButton: Button
    lateinit var chatButton: Button
    lateinit var rewardsButton: Button
    lateinit var tasksButton: Button
    /**
     * Guards the update-check launch in onResume so it runs once per activity instance, although
     * onResume runs on every return to the foreground; a recreated activity starts again at false.
     */
    private var syncStarted = false
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on uiHandler only by refreshUi, and only while the parent section is shown and a PIN
     * is set; onPause and every refreshUi call remove it first, so these paths never leave more
     * than one pending post.
     */
    private val refreshRunnable = TaskRunnable(this, 6)
    /**
     * 5 × 60_000 = 300_000 ms, five minutes; the L suffix keeps the whole product a Long for
     * postDelayed.
     */
    private val refreshIntervalMs = 5L * 60_000

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the lookups below, which search the inflated view
        // hierarchy.
        setContentView(2131492896)

        statusText = findViewById(R.id.status_text)
        parentStatusDetail = findViewById(R.id.parent_status_detail)
        parentSection = findViewById(R.id.parent_section)
        parentUnlockLink = findViewById(R.id.parent_unlock_link)
        activateButton = findViewById(R.id.activate_button)
        permissionsButton = findViewById(R.id.permissions_button)
        tamperButton = findViewById(R.id.tamper_button)
        updateButton = findViewById(R.id.update_button)
        testBreakButton = findViewById(R.id.test_break_button)
        resetButton = findViewById(R.id.reset_button)
        setPinLink = findViewById(R.id.set_pin_link)
        sosButton = findViewById(R.id.sos_button)
        sosHint = findViewById(R.id.sos_hint)
        prizeButton = findViewById(R.id.prize_button)
        chatButton = findViewById(R.id.chat_button)
        rewardsButton = findViewById(R.id.rewards_button)
        tasksButton = findViewById(R.id.tasks_button)

        // Each view gets its own MainClickListener bound to this activity, and the integer selects
        // the action; codes are distinct per view, and code 9 is attached to the status text in
        // onResume.
        activateButton.setOnClickListener(MainClickListener(this, 10))
        permissionsButton.setOnClickListener(MainClickListener(this, 0))
        tamperButton.setOnClickListener(MainClickListener(this, 1))
        updateButton.setOnClickListener(MainClickListener(this, 2))
        testBreakButton.setOnClickListener(MainClickListener(this, 3))
        resetButton.setOnClickListener(MainClickListener(this, 4))
        setPinLink.setOnClickListener(MainClickListener(this, 5))
        parentUnlockLink.setOnClickListener(MainClickListener(this, 6))
        prizeButton.setOnClickListener(MainClickListener(this, 7))
        chatButton.setOnClickListener(MainClickListener(this, 8))
        rewardsButton.setOnClickListener(MainClickListener(this, 11))
        tasksButton.setOnClickListener(MainClickListener(this, 12))
        // The SOS button reacts only to a long press, not to a plain click.
        sosButton.setOnLongClickListener(SosLongClickListener(this, 1))

        // Runs before the activation check below. That check skips its own launch when the intent
        // carries data or a referrer, so ActivationActivity is not opened twice. If the URI
        // segment or referrer token is shorter than 8 characters, neither path opens it.
        handleActivationIntent(intent)

        if (!KidAgent.isActivated(this) && intent.data == null && intent.getStringExtra("install_referrer") == null) {
            startActivity(Intent(this, ActivationActivity::class.java))
        }

        // A missing key reads as false, so a device that never started setup counts as not
        // pending.
        val setupPending = getSharedPreferences("kid_state", MODE_PRIVATE).getBoolean("setup_pending", false)
        // The parent section is shown only when setup is not pending and no PIN exists. With a PIN
        // set, it stays hidden and only the unlock link appears.
        refreshUi(showParentSection = !setupPending && !ParentPin.isPinSet(this))

        // Start background services once the device is activated
        if (KidAgent.isActivated(this)) {
            // Started every time onCreate runs on an activated device, together with the watchdog
            // and break scheduling.
            startForegroundService(Intent(this, HeartbeatService::class.java))
            scheduleWatchdog(this)
            BreakLauncher.scheduleBreaks(this)

            // The coroutine only constructs MainStartupJob with this activity; lifecycleScope
            // cancels it when the activity is destroyed.
            lifecycleScope.launch { MainStartupJob(this@MainActivity) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Everything below is re-evaluated on each return to the foreground, for example after the
        // user comes back from a settings screen opened during setup.
        if (KidAgent.isActivated(this)) {
            // Check for missing permissions
            val missing = mutableListOf<String>()
            // Each missing grant adds one label, in a fixed order: usage access, accessibility,
            // overlay, battery exemption.
            if (!hasUsageAccess()) missing.add(getString(2131820758))
            if (!isAccessibilityServiceEnabled()) missing.add(getString(2131820755))
            if (!Settings.canDrawOverlays(this)) missing.add(getString(2131820757))
            val pm = getSystemService(POWER_SERVICE) as? PowerManager
            // If PowerManager is unavailable, the battery check is skipped and counted as
            // satisfied.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) missing.add(getString(2131820756))

            if (missing.isNotEmpty()) {
                val pendingColor = "#C9536A"
                // The labels are joined with ", ", so two missing grants show as "first, second"
                // inside the formatted message.
                statusText.text = getString(2131820908, missing.joinToString(", "))
                statusText.setTextColor(Color.parseColor(pendingColor))
                statusText.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 24f
                    setColor(Color.parseColor("#FDEEF1"))
                    setStroke(2, Color.parseColor(pendingColor))
                }
                // Padding and corner radius are raw pixels, not dp.
                statusText.setPadding(48, 32, 48, 32)
                // The status text is tappable with code 9 only while something is missing; the
                // else branch removes the listener and clickability again.
                statusText.setOnClickListener(MainClickListener(this, 9))
                statusText.isClickable = true
                statusText.isFocusable = true
            } else {
                // Builds the same text as refreshUi's activated branch: admin-mode text, or
                // remaining-limit text when limit > 0, plus an optional break line and motivation
                // lines.
                val limit = getWeekdayLimitMin()
                statusText.text = if (isAdminMode()) {
                    getString(2131820905)
                } else {
                    val base = if (limit > 0)
                        getString(2131820904, getRemainingLimitMinutes())
                    else
                        getString(2131820903)
                    val breakRemaining = getBreakRemainingSec()
                    // Break seconds are rounded up to whole minutes: 61 s gives (61+59)/60 = 2, 60
                    // s gives 1, 1 s gives 1. A null or zero value adds no line.
                    val withBreak = if (breakRemaining != null && breakRemaining > 0) {
                        "$base\n${getString(2131820909, (breakRemaining + 59) / 60)}"
                    } else base
                    // buildMotivationText may return an empty string, and then only the base and
                    // break text remain.
                    Messages.withMotivation(withBreak, buildMotivationText())
                }
                val normalColor = "#3A4250"
                statusText.setTextColor(Color.parseColor(normalColor))
                statusText.background = null
                // Resets the alert styling so it does not persist once every grant is present.
                statusText.setPadding(0, 0, 0, 0)
                statusText.setOnClickListener(null)
                statusText.isClickable = false
            }

            // Reload cached app limits and update the web filter
            try {
                AppLimits.loadCachedLimits(this)
                updateWebFilter()
                // The VPN is started only when it is not already running and prepare returns null,
                // meaning consent was already given. Any Throwable in this block is swallowed so
                // resuming still completes.
                if (!DordelinVpnService.running && VpnService.prepare(this) == null) {
                    startVpnService(this)
                }
            } catch (_: Throwable) {}
            // Start the background task only once per activity instance
            if (!syncStarted) {
                // The flag is set before launching, so a quick second onResume cannot start a
                // second task.
                syncStarted = true
                lifecycleScope.launch { MainUpdateCheckTask(this@MainActivity) }
            }
            // Returns immediately unless setup_pending is true, so finished devices skip the whole
            // chain.
            continueSetup()
        }
    }

    /**
     * Gates setup in a fixed order: platform grants, then VPN consent, then device admin, then the
     * PIN, then the final options dialog. Each failed gate shows one prompt and returns, and the
     * next onResume calls this again, so the user moves forward one step per visit.
     */
    fun continueSetup() {
        val prefs = getSharedPreferences("kid_state", MODE_PRIVATE)
        if (!prefs.getBoolean("setup_pending", false)) return
        refreshUi(showParentSection = false)

        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
        // A null PowerManager counts as exempt, matching the check in onResume.
        val batteryExempt = powerManager?.isIgnoringBatteryOptimizations(packageName) ?: true
        // Background location exists only from API 29 (Q); on older versions that part of the
        // check passes automatically.
        val setupReady = hasUsageAccess() && isAccessibilityServiceEnabled() &&
            Settings.canDrawOverlays(this) && batteryExempt &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") ==
                PackageManager.PERMISSION_GRANTED)
        if (!setupReady) {
            // requestNextPermission prompts for the first missing item in its own order, which can
            // differ from the order of the checks here.
            requestNextPermission()
            return
        }

        // If prepare throws, consent is treated as not needed, so setup moves on instead of
        // prompting for VPN again on every visit.
        val vpnPermissionNeeded = try {
            VpnService.prepare(this) != null
        } catch (_: Throwable) {
            false
        }
        if (vpnPermissionNeeded) {
            requestNextPermission()
            return
        }

        // Device admin comes before the PIN
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val receiver = ComponentName(this, PCDeviceAdminReceiver::class.java)
        // A null DevicePolicyManager is handled like an inactive admin. Passing true sends the
        // user straight to the system add-admin screen without the explanatory dialog.
        if (dpm == null || !dpm.isAdminActive(receiver)) {
            promptDeviceAdmin(forceReturnOnDismiss = true)
            return
        }

        // The PIN step runs only after device admin is active; SettingsLauncher code 1 performs
        // the confirmed action.
        if (!ParentPin.isPinSet(this)) {
            showConfirmDialog(
                getString(2131820893),
                getString(2131820892),
                SettingsLauncher(this, 1)
            )
            return
        }

        // Reached only when every earlier gate passes; showSetupOptions clears setup_pending,
        // which ends this chain.
        showSetupOptions()
    }

    /**
     * Rebuilds the status text and sets visibility for every control from current state. It also
     * owns scheduling of refreshRunnable, removing any pending post on each call and re-posting
     * only in parent mode with a PIN.
     */
    fun refreshUi(showParentSection: Boolean) {
        val activated = KidAgent.isActivated(this)
        statusText.text = if (activated) {
            val limit = getWeekdayLimitMin()
            if (isAdminMode()) {
                getString(2131820905)
            } else {
                val base = if (limit > 0)
                    getString(2131820904, getRemainingLimitMinutes())
                else
                    getString(2131820903)
                val breakRemaining = getBreakRemainingSec()
                val withBreak = if (breakRemaining != null && breakRemaining > 0) {
                    "$base\n${getString(2131820909, (breakRemaining + 59) / 60)}"
                } else base
                Messages.withMotivation(withBreak, buildMotivationText())
            }
        } else {
            getString(2131820907)
        }

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val receiver = ComponentName(this, PCDeviceAdminReceiver::class.java)
        // The comparison with true turns a null manager into false.
        val adminEnabled = dpm?.isAdminActive(receiver) == true
        tamperButton.text = getString(if (adminEnabled) 2131820917 else 2131820914)

        if (activated) {
            val agentId = KidAgent.getAgentId(this)
            val accountId = KidAgent.getPrefs(this).getLong("account_id", 0L)
            // Passes the agent id, or "—" when it is null, the account id (0 when absent), and a
            // hard-coded version name and build number.
            parentStatusDetail.text = getString(2131820836, agentId ?: "—", accountId, "0.10.0", 138)
            activateButton.text = getString(2131820910)
            resetButton.visibility = View.VISIBLE
        } else {
            parentStatusDetail.text = getString(2131820948, "0.10.0")
            activateButton.text = getString(2131820572)
            resetButton.visibility = View.GONE
        }

        val loggedIn = if (activated) View.VISIBLE else View.GONE
        permissionsButton.visibility = loggedIn
        tamperButton.visibility = loggedIn
        updateButton.visibility = loggedIn
        testBreakButton.visibility = loggedIn

        val setupPending = getSharedPreferences("kid_state", MODE_PRIVATE).getBoolean("setup_pending", false)
        // Child actions appear only when all three hold. For example, activated, parent section
        // hidden and setup finished gives VISIBLE; any pending setup hides them.
        val showActions = activated && !showParentSection && !setupPending
        val actionVisibility = if (showActions) View.VISIBLE else View.GONE
        sosButton.visibility = actionVisibility
        sosHint.visibility = actionVisibility
        prizeButton.visibility = actionVisibility
        chatButton.visibility = actionVisibility
        rewardsButton.visibility = actionVisibility
        tasksButton.visibility = actionVisibility

        val pinSet = ParentPin.isPinSet(this)
        // The set-PIN link is offered only in parent mode before any PIN exists.
        setPinLink.visibility = if (showParentSection && !pinSet) View.VISIBLE else View.GONE

        if (showParentSection) {
            parentSection.visibility = View.VISIBLE
            parentUnlockLink.visibility = View.GONE
            // Removing first keeps repeated refreshUi calls from stacking duplicate delayed posts.
            uiHandler.removeCallbacks(refreshRunnable)
            if (pinSet) uiHandler.postDelayed(refreshRunnable, refreshIntervalMs)
        } else {
            parentSection.visibility = View.GONE
            parentUnlockLink.visibility = if (pinSet) View.VISIBLE else View.GONE
            uiHandler.removeCallbacks(refreshRunnable)
        }
    }

    override fun onPause() {
        super.onPause()
        // With a PIN set, leaving the screen hides the parent section, so returning requires
        // unlocking again. The explicit removal below also covers the no-PIN case, where refreshUi
        // is not called.
        if (ParentPin.isPinSet(this)) refreshUi(showParentSection = false)
        uiHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Handles three cases: admin already active shows a dialog using MainDialogClickListener code
     * 4; forceReturnOnDismiss goes straight to the system screen; otherwise an explanation dialog
     * offers the request through DialogActionListener.
     */
    fun promptDeviceAdmin(forceReturnOnDismiss: Boolean) {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(this, PCDeviceAdminReceiver::class.java)
        if (dpm.isAdminActive(admin)) {
            android.app.AlertDialog.Builder(this)
                .setTitle(getString(2131820912))
                .setMessage(getString(2131820911))
                .setPositiveButton(getString(2131820834), MainDialogClickListener(this, 4))
                .setNegativeButton(getString(2131820620), null)
                .show()
            return
        }

        if (forceReturnOnDismiss) {
            requestDeviceAdmin(admin)
            return
        }

        android.app.AlertDialog.Builder(this)
            .setTitle(getString(2131820916))
            .setMessage(getString(2131820915))
            .setPositiveButton(getString(2131820640), DialogActionListener(this, admin, DialogActionListener.MODE_ADMIN_REQUEST))
            .setNegativeButton(getString(2131820600), null)
            .show()
    }

    /**
     * Opens the system add-device-admin screen with an explanation text; if the screen cannot be
     * started, the exception message is shown in a long toast.
     */
    fun requestDeviceAdmin(admin: ComponentName) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(2131820913))
        try {
            startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(this, getString(2131820873, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The input is numeric and masked. Checking the entered digits and calling onUnlocked is left
     * to NewPinClickListener, which receives the field, this activity and the callback; the
     * negative button just dismisses.
     */
    fun showPinDialog(onUnlocked: () -> Unit) {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = getString(2131820858)
        input.gravity = Gravity.CENTER
        input.textSize = 24f
        input.letterSpacing = 0.3f
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(2131820862))
            .setMessage(getString(2131820861))
            .setView(input)
            .setPositiveButton(getString(2131820884), NewPinClickListener(input, this, onUnlocked))
            .setNegativeButton(getString(2131820600), null)
            .create()
        // Show the keyboard right away for PIN entry
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
        // Focus is requested after show so the forced soft keyboard attaches to the PIN field.
        input.requestFocus()
    }

    /**
     * Only MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED return false.
     * unsafeCheckOpNoThrow needs API 29, and any Throwable also yields false.
     */
    fun hasUsageAccess(): Boolean {
        return try {
            val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                packageName
            )
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The setting is a list of component names. A match on either the short
     * ".PCAccessibilityService" form or the fully qualified class name counts; a null setting
     * becomes "" and yields false.
     */
    fun isAccessibilityServiceEnabled(): Boolean {
        return try {
            val enabledServices = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: ""
            enabledServices.contains("$packageName/.PCAccessibilityService") ||
                enabledServices.contains("$packageName/${PCAccessibilityService::class.java.name}")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Each call prompts for the first missing item and returns, in this order: battery exemption,
     * notifications (API 33+), overlay, usage access, accessibility, fine location, background
     * location (API 29+), and VPN consent. Only when all are present does it start the web filter
     * and show the background-restriction hint.
     */
    fun requestNextPermission() {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            showConfirmDialog(
                getString(2131820845),
                getString(2131820844),
                SettingsLauncher(this, 5)
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request codes 7001 and 7002 tell the two runtime permission requests apart.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7001)
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            showConfirmDialog(
                getString(2131820849),
                getString(2131820848),
                SettingsLauncher(this, 6)
            )
            return
        }
        if (!hasUsageAccess()) {
            showConfirmDialog(
                getString(2131820851),
                getString(2131820850),
                SettingsLauncher(this, 2)
            )
            return
        }
        if (!isAccessibilityServiceEnabled()) {
            showConfirmDialog(
                getString(2131820843),
                getString(2131820842),
                SettingsLauncher(this, 3)
            )
            return
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse location are requested together in one system dialog.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                7002
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
        ) {
            // Background location goes through a confirm dialog and SettingsLauncher code 4 rather
            // than requestPermissions.
            showConfirmDialog(
                getString(2131820847),
                getString(2131820846),
                SettingsLauncher(this, 4)
            )
            return
        }
        // prepare returns null once consent exists; a thrown error is also treated as null, so the
        // chain continues past VPN.
        val vpnIntent = try {
            VpnService.prepare(this)
        } catch (_: Throwable) {
            null
        }
        if (vpnIntent != null) {
            // VpnLauncher receives the consent intent returned by prepare, so the system consent
            // screen is what the user confirms.
            showConfirmDialog(
                getString(2131820853),
                getString(2131820852),
                VpnLauncher(this, vpnIntent, 1)
            )
            return
        }

        // Web filter setup — VPN permission is already granted here
        try {
            updateWebFilter()
            val vpnFilter = AppLimits.settings["web_filter"]
            // The VPN starts only if the "web_filter" settings object exists and its "enabled"
            // flag is true; a missing object or flag counts as false.
            if (vpnFilter != null && vpnFilter.optBoolean("enabled", false)) {
                startVpnService(this)
            }
        } catch (_: Throwable) {}

        // Manufacturer-specific hint for OEMs with aggressive background restrictions
        if (Build.MANUFACTURER.lowercase(Locale.ROOT) in listOf("xiaomi","redmi","poco","huawei","honor","oppo","realme","vivo","iqoo")) {
            val brand = Build.MANUFACTURER.lowercase()
            // Brands are grouped, and each group shares one name string that is inserted into the
            // message.
            val brandName = when (brand) {
                "xiaomi", "redmi", "poco" -> getString(2131820830)
                "huawei", "honor"         -> getString(2131820827)
                "oppo", "realme"          -> getString(2131820826)
                "vivo", "iqoo"            -> getString(2131820828)
                else -> getString(2131820829)
            }
            // The title uses the manufacturer name as reported, not lowercased.
            AlertDialog.Builder(this)
                .setTitle(getString(2131820832, Build.MANUFACTURER))
                .setMessage(
                    getString(2131820831, brandName)
                )
                .setPositiveButton(getString(2131820834), MainDialogClickListener(this, 0))
                .setNegativeButton(getString(2131820899), null)
                .show()
        } else {
            // For every other manufacturer, the button opens this app's details settings page;
            // failure to open it is ignored, and the dialog has no negative button.
            AlertDialog.Builder(this)
                .setTitle(getString(2131820855))
                .setMessage(getString(2131820854))
                .setPositiveButton(getString(2131820823)) { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName"))) } catch (_: Throwable) {}
                }
                .show()
        }
    }

    /**
     * Clears setup_pending first, so later onResume calls skip continueSetup. The following
     * refreshUi then shows the child action buttons on an activated device. The dialog's three
     * buttons run SettingsLauncher codes 7, 8 and 9, and its positive button only dismisses.
     */
    fun showSetupOptions() {
        getSharedPreferences("kid_state", MODE_PRIVATE).edit().putBoolean("setup_pending", false).apply()
        refreshUi(showParentSection = false)
        val ctx = this
        val layout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 16, 48, 8)
        }
        // SettingsLauncher is passed as the () -> Unit click action, and each generated button
        // invokes it directly.
        fun addButton(text: String, onClick: () -> Unit) {
            layout.addView(android.widget.Button(ctx).apply {
                setText(text)
                isAllCaps = false
                setOnClickListener { onClick() }
            })
        }
        addButton(getString(2131820925), SettingsLauncher(ctx, 7))
        addButton(getString(2131820926), SettingsLauncher(ctx, 8))
        addButton(getString(2131820924), SettingsLauncher(ctx, 9))
        AlertDialog.Builder(ctx)
            .setTitle(getString(2131820891))
            .setMessage(getString(2131820890))
            .setView(layout)
            .setPositiveButton(getString(2131820646), null)
            .show()
    }

    /**
     * Confirming runs the launcher through MainDialogClickListener code 5. Cancelling only
     * dismisses, so the same step is prompted again on the next continueSetup.
     */
    fun showConfirmDialog(title: String, message: String, launcher: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(getString(2131820833), MainDialogClickListener(launcher, 5))
            .setNegativeButton(getString(2131820672), null)
            .show()
    }

    fun showUpdateDialog(update: UpdateInfo) {
        // Integer division floors the size: 5_500_000 bytes gives 5 MB, and anything under
        // 1_048_576 bytes shows 0.
        val sizeMb = update.sizeBytes / 1048576
        AlertDialog.Builder(this)
            .setTitle(getString(2131820933))
            .setMessage(getString(2131820932, update.versionName, update.versionCode, sizeMb))
            .setPositiveButton(getString(2131820945), DialogActionListener(this, update, DialogActionListener.MODE_DOWNLOAD))
            .setNegativeButton(getString(2131820672), null)
            .show()
    }

    /**
     * Returns "" when no "motivation_goals" settings exist. Otherwise it returns one line per
     * enabled goal, each starting with a newline so it can be appended under the status text.
     */
    fun buildMotivationText(): String {
        val prefs = getSharedPreferences("kid_state", MODE_PRIVATE)
        val goals = AppLimits.settings["motivation_goals"] ?: return ""
        val lines = StringBuilder()

        if (goals.optBoolean("steps_enabled", false)) {
            val today = java.time.LocalDate.now().toString()
            val stateDate = prefs.getString("steps_date", "")
            // Steps are counted only when the stored date equals today's ISO date. For example,
            // baseline 10_000 and last raw 13_250 give 3_250. A negative difference is clamped to
            // 0, and a -1 default in either value gives no line.
            val steps: Int? = if (stateDate == today) {
                val b = prefs.getLong("steps_baseline", -1L)
                val r = prefs.getLong("steps_last_raw", -1L)
                if (b >= 0 && r >= 0) maxOf(r - b, 0L).toInt() else null
            } else null
            if (steps != null) {
                lines.append("\n" + getString(2131820760, steps, goals.optInt(0, "steps_goal")))
            }
        }

        if (goals.optBoolean("outdoor_enabled", false)) {
            // Minutes default to 0, so the outdoor line appears whenever the goal is enabled, even
            // with no stored value.
            val minAway = prefs.getInt("outdoor_min_today", 0)
            lines.append("\n" + getString(2131820759, minAway, goals.optInt(0, "outdoor_min")))
        }

        return lines.toString()
    }

    /**
     * Only request code 7010 with RESULT_OK is acted on. The VPN start is attempted, errors are
     * ignored, and the permission chain resumes from the next missing step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7010 && resultCode == RESULT_OK) {
            // VPN permission granted
            try {
                startVpnService(this)
            } catch (_: Throwable) {}
            requestNextPermission() // continue with remaining steps
        }
    }

    /**
     * Lets a new activation link reach an already running instance without recreating it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleActivationIntent(intent)
    }

    /**
     * A URI's last path segment of 8 or more characters is saved as the token, and the method
     * returns so any referrer is ignored. A referrer must start with "t="; for example
     * "t=abcd1234" leaves an 8-character token and is accepted, while "t=abc" is dropped.
     */
    fun handleActivationIntent(intent: Intent) {
        val data = intent.data
        if (data != null) {
            data.lastPathSegment?.let { segment ->
                if (segment.length >= 8) {
                    KidAgent.saveMagicToken(this, segment)
                    startActivity(Intent(this, ActivationActivity::class.java))
                    return
                }
            }
        }
        intent.getStringExtra("install_referrer")?.let { ref ->
            if (ref.startsWith("t=")) {
                val token = ref.substring(2)
                if (token.length >= 8) {
                    KidAgent.saveMagicToken(this, token)
                    startActivity(Intent(this, ActivationActivity::class.java))
                }
            }
        }
    }
}
