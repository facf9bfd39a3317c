/*
 * Runs a T9-style app search screen. Each keypad press adds the key's first character to a visible
 * input string and adds the key's whole lowercase label to a parallel list, and Utils.searchApp
 * matches that list against the app list. The app list is read from the database on a background
 * thread, then refreshed through GetAppsInfo, re-sorted and saved back, and it is refreshed again
 * on every resume after the first. The keyboard shape (big 3x4, or small 4x4 with its extra column
 * on either side) is stored in the "appSettings" preferences. createKeyboard rebuilds the keyboard
 * when the menu or a horizontal swipe changes that shape. Pausing or stopping the activity clears
 * the input.
 */
package com.quavarix.t9

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavarix.t9.Layout.SwipeLinearLayout
import com.quavarix.t9.databinding.ActivityMainBinding
import com.quavarix.t9.model.AppInfo
import com.quavarix.t9.model.WindowInfo
import com.quavarix.t9.utils.DatabaseHelper
import com.quavarix.t9.utils.GetAppsInfo
import com.quavarix.t9.utils.UpdateListTask
import com.quavarix.t9.utils.Utils
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var containerView: LinearLayout
    private lateinit var textView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private var adapter: AppsAdapter? = null
    /**
     * inputText and inputTextArray grow and shrink together, one entry per key press: pressing "2
     * ABC" then "3 DEF" gives "23" and ["2 abc", "3 def"].
     */
    private var inputText = ""
    private var inputTextArray = ArrayList<String>()
    /**
     * originAppList is the full sorted list; searchAppList is the filtered list the adapter
     * currently shows.
     */
    private var originAppList = ArrayList<AppInfo>()
    private var searchAppList = ArrayList<AppInfo>()
    private var databaseHelper: DatabaseHelper?=null
    private val databaseName = "main.db"
    lateinit var windowInfo: WindowInfo
    /**
     * Counts resumes not flagged by isResumedForPermissions; onResume uses it to skip the first
     * resume, which follows onCreate.
     */
    private var resumeNum: Int = 0
    private var isSmallKeyboard: Boolean = false
    private var isLeftMode: Boolean = false
    private var isResumedForPermissions = false
    private val REQ_INSTALL_PACKAGES_CODE = 1001
    private val REQ_APP_SETTINGS_CODE = 1002
    /**
     * Only a label's first character reaches inputText; "×", "←" and "SPACE" are handled
     * separately in onKeyPressed.
     */
    private val bigKeyboardKeys = arrayOf(
        arrayOf("1", "2 ABC", "3 DEF"),
        arrayOf("4 GHI", "5 JKL", "6 MNO"),
        arrayOf("7 PQRS", "8 TUV", "9 WXYZ"),
        arrayOf("×",  "0", "←"),
    )
    /**
     * The small keyboard adds a column of "+", "-", "SPACE", "#" on the left;
     * smallKeyboardKeysLeft moves that column to the right and is used when isLeftMode is true.
     */
    private val smallKeyboardKeys = arrayOf(
        arrayOf("+", "1", "2 ABC", "3 DEF",),
        arrayOf("-", "4 GHI", "5 JKL", "6 MNO"),
        arrayOf("SPACE", "7 PQRS", "8 TUV", "9 WXYZ"),
        arrayOf("#","×", "0", "←"),
    )
    private val smallKeyboardKeysLeft = arrayOf(
        arrayOf("1", "2 ABC", "3 DEF", "+",),
        arrayOf("4 GHI", "5 JKL", "6 MNO", "-",),
        arrayOf("7 PQRS", "8 TUV", "9 WXYZ", "SPACE"),
        arrayOf("×", "0", "←", "#"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        windowInfo = Utils.getWindowInfo(baseContext)

        textView = findViewById(R.id.num_show_text_edit)
        containerView = findViewById(R.id.container)
        val sharedPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        isSmallKeyboard = sharedPreferences.getBoolean("isSmallKeyboard", false)
        isLeftMode = sharedPreferences.getBoolean("isLeftMode", false)
        databaseHelper = DatabaseHelper(baseContext, databaseName, null, 5)
        // 初始化 SwipeLinearLayout
        val swipeLinearLayout = findViewById<SwipeLinearLayout>(R.id.keyboard_layout)
        val layoutParams = swipeLinearLayout.layoutParams as LinearLayout.LayoutParams
        // The keyboard is 80% of the screen width tall, e.g. 1080 px wide gives 864 px, which
        // matches four rows of buttons each width*0.8/4 = 216 px high.
        layoutParams.height = (windowInfo.width * 0.8).toInt()
        swipeLinearLayout.layoutParams = layoutParams

        // 设置滑动监听器
        swipeLinearLayout.setOnSwipeListener(object : SwipeLinearLayout.OnSwipeListener {
            // Swipes only change the side in small-keyboard mode. invalidateOptionsMenu re-runs
            // onPrepareOptionsMenu so the menu check mark follows, and changeSettings saves the
            // value, rebuilds the keys and flips the grid direction.
            override fun onSwipeLeft() {
                if (isSmallKeyboard) {
                    isLeftMode = true
                    invalidateOptionsMenu()
                    changeSettings("isLeftMode", isLeftMode)
                }
            }

            override fun onSwipeRight() {
                if (isSmallKeyboard) {
                    isLeftMode = false
                    invalidateOptionsMenu()
                    changeSettings("isLeftMode", isLeftMode)
                }
            }
        })
        createKeyboard(isSmallKeyboard, isLeftMode)
        recyclerView = findViewById(R.id.recycler_view)
        layoutManager = GridLayoutManager(baseContext, 3)
        // Reversed layout stacks the first apps at the bottom, next to the keyboard; RTL direction
        // puts the first column on the right unless left mode is on.
        layoutManager.reverseLayout = true
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = null
        if (!isLeftMode) {
            recyclerView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // Shows the cached database list first. reloadAppList is started only after originAppList
        // has been assigned, because it builds its result from that list.
        val myThread = Thread(Runnable {
            searchAppList = Utils.loadAppInfoListFromDataBase(databaseHelper!!)
            Utils.sortListByPinyin(searchAppList)
            originAppList = ArrayList(searchAppList)
            runOnUiThread {
                adapter = AppsAdapter(baseContext, searchAppList, databaseHelper)
                recyclerView.adapter = adapter
                reloadAppList()
            }
        })
        myThread.priority = Thread.MAX_PRIORITY
        myThread.start()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.action_toggle_keyboard_size).isChecked = isSmallKeyboard
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both toggles invert their current check state; items other than these two fall through
        // to the superclass.
        val newState = !item.isChecked
        val key = when (item.itemId) {
            R.id.action_toggle_keyboard_size -> {
                isSmallKeyboard = newState
                "isSmallKeyboard"
            }
            R.id.action_toggle_right_mode -> {
                isLeftMode = newState
                "isLeftMode"
            }
            else -> null
        }

        if (key != null) {
            changeSettings(key, newState)
            item.isChecked = newState
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_toggle_keyboard_size).isChecked = isSmallKeyboard
        menu.findItem(R.id.action_toggle_right_mode).isChecked = isLeftMode
        return true
    }

    /**
     * The caller must set the matching field before calling, because the keyboard is rebuilt from
     * isSmallKeyboard and isLeftMode, not from value. apply() writes the preference
     * asynchronously.
     */
    fun changeSettings(key: String, value: Boolean) {
        val sharedPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putBoolean(key, value)
            apply()
        }

        when (key) {
            "isSmallKeyboard", "isLeftMode" -> {
                createKeyboard(isSmallKeyboard, isLeftMode)
            }
        }
        if (key == "isLeftMode") {
            if (isLeftMode) {
                // Left mode uses LTR and right mode uses RTL, matching the choice made in
                // onCreate.
                recyclerView.layoutDirection = View.LAYOUT_DIRECTION_LTR
            } else {
                recyclerView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
    }

    private fun reloadAppList(){
        val myThread = Thread(Runnable {
            // GetAppsInfo gets a copy of originAppList, so the shown list is not touched while the
            // new one is built.
            val appList = GetAppsInfo(this, ArrayList(originAppList)).getAppList()
            originAppList = ArrayList(appList)
            Utils.sortListByPinyin(originAppList)
            // Re-applies the current search so a refresh doesn't drop typed filtering.
            searchAppList =
                if (inputText.isNotEmpty()) {
                    ArrayList(Utils.searchApp(originAppList, inputTextArray))
                } else {
                    ArrayList(originAppList)
                }
            runOnUiThread {
                adapter = AppsAdapter(baseContext, searchAppList, databaseHelper)
                recyclerView.adapter = adapter
            }
            // The save runs on the worker thread after the UI update has been posted, so the
            // screen doesn't wait for the database.
            Utils.saveAppInfoToDataBase(databaseHelper!!, appList,false)
        })
        myThread.start()
    }

    override fun onStop() {
        super.onStop()
        // Clearing the input here means the full list is shown when the user returns.
        onInput("", ArrayList())
    }

    override fun onPause() {
        super.onPause()
        onInput("", ArrayList())
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which already starts a reload, so only later resumes
        // reload.
        if (resumeNum > 0 && !isResumedForPermissions){
            reloadAppList()
        }
        if (!isResumedForPermissions) {
            resumeNum++
        }
        isResumedForPermissions = false
    }

    private fun createKeyboard(isSmallKeyboard: Boolean, isLeftMode: Boolean) {
        val keyboardKeys = if (isSmallKeyboard) {
            if (isLeftMode) smallKeyboardKeysLeft else smallKeyboardKeys
        } else {
            bigKeyboardKeys
        }

        val keyboardLayout: LinearLayout = findViewById(R.id.keyboard_layout)
        // Rows from an earlier layout must be removed first, or each settings change would stack a
        // new keyboard under the old one.
        keyboardLayout.removeAllViews()
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        val width= Utils.getWindowInfo(baseContext).width

        keyboardKeys.forEach { rowKeys ->
            val rowLayout = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
            }

            rowKeys.forEach { key ->
                val button = inflater.inflate(R.layout.one_key_button, rowLayout, false) as Button
                button.text = key
                button.height =(width * 0.8/4).toInt()
                button.setOnClickListener {
                    onKeyPressed(key)
                }
                button.setOnLongClickListener {
                    onKeyLongPressed(key)
                    true
                }
                rowLayout.addView(button)
            }
            keyboardLayout.addView(rowLayout)
        }
    }

    /**
     * Commits the given input, then filters: an empty input shows the full list. The old and new
     * lists go to UpdateListTask, which updates the adapter. If a task is still running or the
     * adapter isn't created yet, no list update happens for this keystroke.
     */
    private fun onInput(inputText: String, inputTextArray: ArrayList<String>) {
        this.inputText = inputText
        this.inputTextArray = inputTextArray
        val searchResult: List<AppInfo>
        if (inputText == "") {
            searchResult = originAppList
        } else {
            searchResult = Utils.searchApp(originAppList, inputTextArray)
        }
        if (!UpdateListTask.isRunning && adapter !=null) {
            UpdateListTask(
                searchAppList,
                searchResult,
                adapter!!,
                recyclerView,
                layoutManager
            ).execute()
        }
        // Only the displayed text turns spaces into "—"; inputText keeps the real space.
        val showText = inputText.replace(" ", "—")
        // When text is present, the top padding equals the text view's height so the list sits
        // below it, and the padding is removed when the text is empty. The paddingTop checks avoid
        // resetting padding on every key press.
        if (showText == "") {
            if (containerView.paddingTop != 0) {
                containerView.setPadding(0, 0, 0, 0)
            }
        } else {
            if (containerView.paddingTop == 0) {
                containerView.setPadding(0, textView.height, 0, 0)
            }
        }
        textView.text = showText
    }

    /**
     * Only "←" has a long-press action: it clears all input at once.
     */
    private fun onKeyLongPressed(key: String) {
        when (key) {
            "←" -> {
                onInput("", ArrayList())
            }
        }
    }

    private fun onKeyPressed(key: String) {
        // Edits are made on copies and committed together through onInput.
        var newInputTextArray: ArrayList<String> = ArrayList<String>(inputTextArray)
        var key = key
        var newInputText = inputText

        // Turning "SPACE" into " " makes its first character a space, and " " is what goes into
        // the array.
        if (key == "SPACE") {
            key = " "
        }

        when (key) {
            "←" -> {
                // Removes the last character and the last array entry together, which keeps both
                // the same length. On empty input it does nothing.
                if (newInputText != "") {
                    newInputText = inputText.substring(0, inputText.length - 1)
                    newInputTextArray.removeAt(inputTextArray.size - 1)
                }
            }
            "×" -> {
                // Moves the task to the back instead of finishing the activity; the input is left
                // unchanged.
                moveTaskToBack(true)
            }
            else -> {
                // "7 PQRS" adds "7", while single-symbol keys such as "+" or "#" add themselves.
                val firstChar = key.substring(0, 1)
                newInputText = newInputText + firstChar
                // the whole key label (digit and letters) is kept for matching
                newInputTextArray.add(key.lowercase(Locale.getDefault()))
            }
        }
        println("theInputText:$newInputText")
        // Every key ends here, even "×", so the list is refreshed with the possibly unchanged
        // input.
        onInput(newInputText, newInputTextArray)
    }
}
