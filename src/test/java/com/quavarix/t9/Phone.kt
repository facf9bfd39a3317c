/*
 * Works Robolectric's package manager and reads the app's views for the tests. installLauncherApp
 * registers a package at most once and adds a launcher activity to it each time it is called.
 * waitUntil pumps the main looper for up to ten seconds while other threads run. keys and
 * gridNames read the buttons and the adapter's items directly, in model order.
 */
package com.quavarix.t9

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part in the tests: apps installed on Robolectric's phone, and waiting for the app's threads. */
object Phone {
    fun installLauncherApp(packageName: String, label: String, activityName: String = "Main") {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label }
        // A package already present is kept, so later calls add activities to it rather than
        // replacing it.
        if (packageManager.getInternalMutablePackageInfo(packageName) == null) {
            packageManager.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = app })
        }
        val activity = ActivityInfo().also {
            it.packageName = packageName
            // For example "com.example.mail.Compose".
            it.name = "$packageName.$activityName"
            it.applicationInfo = app
            it.nonLocalizedLabel = label
        }
        packageManager.addOrUpdateActivity(activity)
        // MAIN plus LAUNCHER makes the activity show up in launcher queries.
        packageManager.addIntentFilterForActivity(
            ComponentName(packageName, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling before each check lets posted results land first.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException "timed out" after ten seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives the app's background threads time to work.
            Thread.sleep(10)
        }
    }

    /** The keyboard's keys, row by row. */
    fun keys(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.keyboard_layout).let { keyboard ->
        (0 until keyboard.childCount).map { row ->
            val keys = keyboard.getChildAt(row) as LinearLayout
            (0 until keys.childCount).map { keys.getChildAt(it) as Button }
        }
    }

    /** The app names that the grid's adapter shows, in its order. */
    fun gridNames(activity: MainActivity): List<String> {
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Before the first list arrives there is no adapter, and this returns an empty list.
        val adapter = grid.adapter as AppsAdapter? ?: return emptyList()
        return (0 until adapter.itemCount).map {
            // Binds a fresh holder for each position, so names that are off screen count too. The
            // order is the adapter's, not the reversed on-screen layout.
            val holder = adapter.createViewHolder(grid, 0)
            adapter.bindViewHolder(holder, it)
            holder.appName.text.toString()
        }
    }
}
