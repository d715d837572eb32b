// Starts the app the way its host does, on Robolectric: KidApp, then MainActivity opened by an
// activation link from the parent, against the backend stand-in on this machine. Prints the texts
// the main screen shows and saves a picture of it as target/main-screen.png.
// Run: mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.kids.background.ApiClient
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() = BackendStandIn().use { server ->
        ApiClient.baseUrl = server.baseUrl
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/activate/${server.issueToken()}"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val activation = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        while (!activation.isFinishing && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("activated: ${activation.isFinishing}, agents on the stand-in: ${server.agents.keys}")
        val root = main.window.decorView
        printTexts(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog:"); printTexts(it.window!!.decorView) }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2160)
        val bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/main-screen.png")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
