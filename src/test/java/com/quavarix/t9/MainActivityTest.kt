/*
 * Drives MainActivity end to end under Robolectric. Before each test, five launcher apps are
 * installed into the shadow package manager and AsyncTask runs its background work inline. Each
 * test then builds the activity, waits until both the grid and the database hold the full list,
 * and acts through keyboard buttons, the toolbar menu, raw touch events or grid clicks. Results
 * are read back from the views, the "appSettings" preferences and "main.db". Every helper that
 * acts idles the main looper afterwards, so posted results have landed before anything is
 * asserted.
 */
package com.quavarix.t9

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavarix.t9.model.AppInfo
import com.quavarix.t9.utils.DatabaseHelper
import com.quavarix.t9.utils.PinyinConverter
import com.quavarix.t9.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val installed = listOf("Mail", "微信", "地图", "Clock", "Wifi")
    // English names turn into one syllable a letter, and "|" sorts before letters.
    private val all = listOf("Clock", "地图", "Mail", "T9", "Wifi", "微信")
    /**
     * Set by start() or directly by a test. A second start() replaces it, and the getters below
     * then read the new activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters look the view up again on every access, so they never hold on to a stale
     * activity.
     */
    private val activity get() = controller.get()
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recycler_view)
    private val keyboard get() = activity.findViewById<LinearLayout>(R.id.keyboard_layout)
    private val input get() = activity.findViewById<TextView>(R.id.num_show_text_edit).text.toString()

    @Before
    fun installApps() {
        // Each package name is built from the label's hashCode, so a test can rebuild it from the
        // name alone, as the app tap test does for "Clock".
        installed.forEach { Phone.installLauncherApp("com.example." + it.hashCode(), it) }
        // UpdateListTask computes its diff at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun start() {
        // setup() runs create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both conditions are needed. The grid can show the full list before the database has been
        // rewritten, and tests then read saved().
        Phone.waitUntil { Phone.gridNames(activity) == all && saved().size == all.size }
    }

    /**
     * Opens a new helper on the same database name and version 5 each time it is called, and reads
     * the rows as they stand at that moment.
     */
    private fun saved() = Utils.loadAppInfoListFromDataBase(DatabaseHelper(context, "main.db", null, 5))

    private fun keys() = Phone.keys(activity)

    private fun keyRows() = keys().map { row -> row.map { it.text.toString() } }

    /**
     * Takes the first button whose text equals the label. A label missing from the current layout
     * throws, so "SPACE" only works after switching to the small keyboard.
     */
    private fun key(label: String) = keys().flatten().first { it.text == label }

    private fun type(vararg labels: String) = labels.forEach {
        key(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun menu(id: Int) {
        // Goes through the toolbar's menu just as a selected item would, with flags 0.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun checked(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).isChecked

    /**
     * The activity's settings file, holding the "isSmallKeyboard" and "isLeftMode" flags.
     */
    private fun settings() = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE)

    private fun touch(action: Int, x: Float, y: Float) {
        // Down and event time are both now. The coordinates are relative to the keyboard view that
        // receives the event.
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)
        keyboard.dispatchTouchEvent(event)
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Touches the keyboard just inside the key's top left corner. */
    private fun touchKey(action: Int, label: String) {
        // Subtracting the two window positions gives the key's place inside the keyboard. For a
        // key at (300, 1500) and a keyboard at (0, 1200), the touch lands at (310, 310).
        val at = IntArray(2).also { key(label).getLocationInWindow(it) }
        val origin = IntArray(2).also { keyboard.getLocationInWindow(it) }
        touch(action, at[0] - origin[0] + 10f, at[1] - origin[1] + 10f)
    }

    private fun swipe(fromX: Float, toX: Float) {
        touch(MotionEvent.ACTION_DOWN, fromX, 100f)
        // The midway move gives the keyboard a sideways step before the up. In swipe(250f, 50f) it
        // is 100 px across and 0 down.
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f)
        touch(MotionEvent.ACTION_UP, toX, 100f)
    }

    @Test
    fun startScreenShowsToolbarGridAndBigKeyboard() {
        start()
        // The title bit must be cleared from the action bar's display options.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        val layoutManager = grid.layoutManager as GridLayoutManager
        assertEquals(3, layoutManager.spanCount)
        assertTrue(layoutManager.reverseLayout)
        assertEquals(View.LAYOUT_DIRECTION_RTL, grid.layoutDirection)
        assertEquals(listOf(listOf("1", "2 ABC", "3 DEF"), listOf("4 GHI", "5 JKL", "6 MNO"),
            listOf("7 PQRS", "8 TUV", "9 WXYZ"), listOf("×", "0", "←")), keyRows())
        // The big keyboard's height is 80% of the screen width, truncated to an int.
        assertEquals((context.resources.displayMetrics.widthPixels * 0.8).toInt(), keyboard.layoutParams.height)
        assertEquals("", input)
    }

    @Test
    fun showsSavedListFirstThenInstalledAppsSortedAndSaved() {
        // A saved entry whose package is not installed, so it can only come from the database.
        val gone = AppInfo("Gone", PinyinConverter().toPinYin("Gone"), Utils.drawableToBitmap(context.getDrawable(android.R.drawable.star_on)), "com.example.gone")
        // Closed so the activity opens the database afresh.
        DatabaseHelper(context, "main.db", null, 5).also { Utils.saveAppInfoToDataBase(it, arrayListOf(gone)) }.close()
        // Only create() runs here, so the later refresh has not yet replaced the saved list.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val looper = shadowOf(Looper.getMainLooper())
        // One task at a time, so the first list is seen before the refresh replaces it.
        val end = System.currentTimeMillis() + 10_000
        // Sleeps when the looper is idle, so the loading thread can post its result. The loop
        // stops at the first adapter or after ten seconds.
        while (grid.adapter == null && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // The first list is exactly the one database row.
        assertEquals(listOf("Gone"), Phone.gridNames(activity))
        controller.start().resume().visible()
        Phone.waitUntil { Phone.gridNames(activity) == all && saved().size == all.size }
        // After the refresh, the database holds the installed apps and no longer holds the "Gone"
        // row.
        assertEquals(all.sorted(), saved().map { it.appName.toString() }.sorted())
        // Icons come back from the database as BitmapDrawables that carry a bitmap.
        assertTrue(saved().all { (it.appIcon as BitmapDrawable).bitmap != null })
    }

    @Test
    fun typingNarrowsGridToMatchesBestFirst() {
        start()
        type("9 WXYZ", "4 GHI")
        assertEquals("94", input)
        // Keys 9 then 4 keep only the two names whose letters they spell, in the adapter's
        // best-first order.
        assertEquals(listOf("微信", "Wifi"), Phone.gridNames(activity))
    }

    @Test
    fun backspaceLongPressAndPauseEditTheInput() {
        start()
        // Backspace on an empty input leaves it empty.
        type("←")
        assertEquals("", input)
        type("9 WXYZ", "4 GHI", "←")
        assertEquals("9", input)
        // One key left widens the match from two names to three.
        assertEquals(listOf("微信", "T9", "Wifi"), Phone.gridNames(activity))
        // The long press clears the whole input, and the grid returns to the full list.
        key("←").performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", input)
        assertEquals(all, Phone.gridNames(activity))
        type("3 DEF")
        assertEquals(listOf("地图", "Wifi"), Phone.gridNames(activity))
        // Pausing resets the input and the filter.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", input)
        assertEquals(all, Phone.gridNames(activity))
    }

    @Test
    fun closeKeySendsLauncherToBack() {
        start()
        type("×")
        // The close key moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun menuSwitchesKeyboardSizeAndItIsUsedAtNextStart() {
        start()
        menu(R.id.action_toggle_keyboard_size)
        assertTrue(checked(R.id.action_toggle_keyboard_size))
        assertTrue(settings().getBoolean("isSmallKeyboard", false))
        // The small keyboard gains a "+" column at the start of each row.
        assertEquals(listOf("+", "1", "2 ABC", "3 DEF"), keyRows()[0])
        type("SPACE")
        // The space key types an em dash.
        assertEquals("—", input)
        // A new activity reads the saved size when it starts.
        start()
        assertEquals(listOf("#", "×", "0", "←"), keyRows()[3])
        menu(R.id.action_toggle_keyboard_size)
        assertFalse(settings().getBoolean("isSmallKeyboard", true))
        assertEquals(listOf("×", "0", "←"), keyRows()[3])
    }

    @Test
    fun menuTurnsLeftModeOnAndOff() {
        // commit() writes synchronously, so the first activity already starts with the small
        // keyboard.
        settings().edit().putBoolean("isSmallKeyboard", true).commit()
        start()
        menu(R.id.action_toggle_right_mode)
        assertTrue(checked(R.id.action_toggle_right_mode))
        assertTrue(settings().getBoolean("isLeftMode", false))
        // Left mode moves the extra column to the row's end and turns the grid left to right.
        assertEquals(listOf("1", "2 ABC", "3 DEF", "+"), keyRows()[0])
        assertEquals(View.LAYOUT_DIRECTION_LTR, grid.layoutDirection)
        menu(R.id.action_toggle_right_mode)
        assertFalse(checked(R.id.action_toggle_right_mode))
        assertEquals(listOf("+", "1", "2 ABC", "3 DEF"), keyRows()[0])
        assertEquals(View.LAYOUT_DIRECTION_RTL, grid.layoutDirection)
    }

    @Test
    fun swipesSwitchLeftModeOnSmallKeyboardAndKeysStillWork() {
        start()
        // On the big keyboard a swipe changes nothing.
        swipe(250f, 50f)
        assertFalse(settings().getBoolean("isLeftMode", false))
        menu(R.id.action_toggle_keyboard_size)
        swipe(250f, 50f)
        assertTrue(checked(R.id.action_toggle_right_mode))
        assertTrue(settings().getBoolean("isLeftMode", false))
        assertEquals(listOf("×", "0", "←", "#"), keyRows()[3])
        assertEquals(View.LAYOUT_DIRECTION_LTR, grid.layoutDirection)
        swipe(50f, 250f)
        assertFalse(checked(R.id.action_toggle_right_mode))
        assertEquals(listOf("#", "×", "0", "←"), keyRows()[3])
        // A down and an up with no move between them are not taken as a swipe, so the key under
        // the finger still gets the tap.
        touchKey(MotionEvent.ACTION_DOWN, "5 JKL")
        touchKey(MotionEvent.ACTION_UP, "5 JKL")
        assertEquals("5", input)
        touchKey(MotionEvent.ACTION_DOWN, "←")
        // Advances the looper clock by a second while the finger is held down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touchKey(MotionEvent.ACTION_UP, "←")
        assertEquals("", input)
    }

    @Test
    fun tappingAnAppStartsItAndRecordsTheOpen() {
        start()
        // Lets the grid lay out, so a view holder exists at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Position 0 is "Clock", the first name in the sorted list.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The start is recorded on the application's shadow.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.example." + "Clock".hashCode(), started.component!!.packageName)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val clock = saved().first { it.appName == "Clock" }
        assertEquals(1, clock.openNum)
        assertTrue(clock.lastOpenTime > 0)
        // Pausing and resuming triggers a refresh that sets a new adapter, so the wait compares by
        // identity.
        val before = grid.adapter
        controller.pause().resume()
        Phone.waitUntil { grid.adapter !== before }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The refresh kept the first open, so this is the second.
        Phone.waitUntil { saved().size == all.size && saved().first { it.appName == "Clock" }.openNum == 2 }
    }
}
