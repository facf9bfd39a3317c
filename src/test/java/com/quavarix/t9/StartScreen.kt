package com.quavarix.t9

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host: Robolectric stands for the phone. Not part of the test suite; run it
 * with the README's start command. It prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        mapOf("com.example.mail" to "Mail", "com.example.wechat" to "微信", "com.example.maps" to "地图",
            "com.example.clock" to "Clock").forEach { (packageName, label) -> Phone.installLauncherApp(packageName, label) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        Phone.waitUntil { (grid.adapter?.itemCount ?: 0) >= 4 }
        println("input line: [" + activity.findViewById<TextView>(R.id.num_show_text_edit).text + "]")
        println("app grid: " + Phone.gridNames(activity).joinToString(" | "))
        Phone.keys(activity).forEach { row -> println("keys: " + row.joinToString(" | ") { it.text }) }
    }
}
