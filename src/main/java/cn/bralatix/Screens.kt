/*
 * Builds each screen's look in code: page replaces the activity's content with a padded, scrolling
 * vertical column headed by the title, and the helpers add texts and full-width buttons to any
 * column.
 */
package cn.bralatix

import android.app.Activity
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/*
 * The screens' one look, built in code: a scrolling column with a title, texts and full-width buttons.
 */

internal fun Activity.page(title: String): LinearLayout {
    // Padding is in dp, scaled by density: at density 2, 20 dp becomes 40 px.
    val m = resources.displayMetrics.density
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding((20 * m).toInt(), (20 * m).toInt(), (20 * m).toInt(), (30 * m).toInt())
        setBackgroundColor(Color.rgb(242, 246, 248))
    }
    // This replaces the whole content, so the views of the earlier screen are dropped.
    setContentView(ScrollView(this).apply { addView(root) })
    addText(root, title, 27f)
    return root
}

internal fun Activity.addText(root: LinearLayout, value: String, size: Float = 16f): TextView = TextView(this).apply {
    text = value; textSize = size; setPadding(0, (9 * resources.displayMetrics.density).toInt(), 0, (9 * resources.displayMetrics.density).toInt()); setTextColor(Color.rgb(16, 43, 63)); root.addView(this)
}
internal fun Activity.addButton(root: LinearLayout, value: String, action: () -> Unit): Button = Button(this).apply {
    // Width -1 fills the column and height -2 wraps the text; all-caps is off, so labels show as
    // written.
    text = value; isAllCaps = false; setOnClickListener { action() }; root.addView(this, LinearLayout.LayoutParams(-1, -2))
}
