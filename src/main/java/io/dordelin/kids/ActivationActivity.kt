package io.dordelin.kids

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.kids.background.ActivationClickListener
import app.kids.background.CallbackDispatcher
import app.kids.background.ChipCheckListener
import app.kids.background.KidAgent
import app.kids.background.activationSuspend
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/** Binds the device to a parent account: a typed or scanned code, or a saved activation token. */
class ActivationActivity : AppCompatActivity() {
    lateinit var stepWelcome: LinearLayout
    lateinit var stepActivation: LinearLayout
    lateinit var codeInput: EditText
    lateinit var claimButton: Button
    lateinit var scanButton: Button
    lateinit var errorText: TextView
    lateinit var scanLauncher: ActivityResultLauncher<ScanOptions>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        stepWelcome = findViewById(R.id.step_welcome)
        stepActivation = findViewById(R.id.step_activation)
        codeInput = findViewById(R.id.code_input)
        claimButton = findViewById(R.id.claim_button)
        scanButton = findViewById(R.id.scan_button)
        errorText = findViewById(R.id.error_text)
        scanLauncher = registerForActivityResult(ScanContract()) { CallbackDispatcher(this, 0).onActivityResult(it) }

        findViewById<Button>(R.id.next_button).setOnClickListener(ActivationClickListener(this, 0))
        findViewById<Button>(R.id.back_button).setOnClickListener(ActivationClickListener(this, 1))
        claimButton.setOnClickListener(ActivationClickListener(this, 2))
        scanButton.setOnClickListener(ActivationClickListener(this, 3))
        findViewById<CheckBox>(R.id.consent_check).setOnCheckedChangeListener(ChipCheckListener(this, 0))

        KidAgent.getPrefs(this).getString("magic_token", null)?.takeIf { it.isNotEmpty() }?.let { token ->
            stepWelcome.visibility = View.GONE
            stepActivation.visibility = View.VISIBLE
            activate(token)
        }
    }

    fun activate(code: String) {
        setBusy(true)
        lifecycleScope.launch { activationSuspend(this@ActivationActivity, code) }
    }

    fun showError(text: String) {
        errorText.text = text
        errorText.visibility = View.VISIBLE
    }

    fun setBusy(busy: Boolean) {
        claimButton.isEnabled = !busy
        scanButton.isEnabled = !busy
        codeInput.isEnabled = !busy
    }
}
