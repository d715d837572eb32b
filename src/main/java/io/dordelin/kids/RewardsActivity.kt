package io.dordelin.kids

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import app.dispatch.TaskRunnable
import app.kids.background.ActionClickListener

/** Star balance and the rewards it can buy. */
class RewardsActivity : AppCompatActivity() {
    lateinit var root: LinearLayout
    var counter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setListContent(root, 2)
        refresh()
    }

    fun refresh() {
        Thread(TaskRunnable(this, 7)).start()
    }
}

/** Shows [root] scrolling above a close button that is ActionClickListener [closeKind]. */
internal fun AppCompatActivity.setListContent(root: LinearLayout, closeKind: Int) {
    val close = Button(this).apply { setText(2131820620); setOnClickListener(ActionClickListener(this@setListContent, closeKind)) }
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(ScrollView(context).apply { addView(root) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(close)
    })
}
