package app.kids.background

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.R

class AppListDialogClickListener(
    val activity: KioskOverlayActivity,
    val launchables: ArrayList<Pair<*, *>>,
) : View.OnClickListener {

    /**
     * Each click builds and shows a new Dialog in code. Nothing is reused between clicks.
     */
    override fun onClick(v: View?) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to px by truncating, not rounding. At density 2.5, dp(20) is 50 px.
        fun dp(value: Int): Int = (value * density).toInt()

        val textColor = ContextCompat.getColor(activity, R.color.overlay_text)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(activity, R.drawable.bg_dialog)
            setPadding(dp(20), dp(20), dp(20), dp(12))
        }

        val title = TextView(activity).apply {
            text = activity.getString(R.string.overlay_open_app_title)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(activity, R.color.overlay_text_subtle))
            gravity = Gravity.CENTER
        }
        root.addView(title)

        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            // The transparent window background lets bg_dialog on root define the visible shape.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 86% of the screen. For example, 1080 px gives 928 px.
            window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
        }

        // Each entry pairs a button label with its launch target
        launchables.forEach { app ->
            val label = app.first as String
            // Both first and second must be Strings. Any other type throws ClassCastException.
            val launchTarget = app.second as String
            val btn = Button(activity).apply {
                text = label
                textSize = 15f
                isAllCaps = false
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(textColor)
                background = ContextCompat.getDrawable(activity, R.drawable.btn_overlay_neutral)
                stateListAnimator = null
                // All buttons share this one dialog instance.
                setOnClickListener(LaunchTargetListener(dialog, activity, launchTarget))
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(52),
            ).apply { topMargin = dp(10) }
            // Buttons are 52dp tall with a 10dp gap and appear in list order.
            root.addView(btn, params)
        }

        // An empty list shows only the title.
        dialog.show()
    }
}
