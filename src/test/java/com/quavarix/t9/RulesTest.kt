/*
 * Checks the rules beneath the screen: search through Utils.searchApp, the pinyin string form,
 * saving and loading in the database, the diff callback, and how GetAppsInfo folds launcher
 * activities. Its helpers build AppInfo objects with real pinyin and turn plain letters into the
 * key strings that search expects.
 */
package com.quavarix.t9

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import com.quavarix.t9.model.AppInfo
import com.quavarix.t9.utils.AppInfoDiffCallback
import com.quavarix.t9.utils.DatabaseHelper
import com.quavarix.t9.utils.GetAppsInfo
import com.quavarix.t9.utils.PinyinConverter
import com.quavarix.t9.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The id defaults to the name, so a test can give the same name a different id.
     */
    private fun app(name: String, id: String = name) =
        AppInfo().also { it.appName = name; it.id = id; it.appNamePinYinList = PinyinConverter().toPinYin(name) }

    /** The keys are given as their letters, as MainActivity keeps them ("9 wxyz"). */
    private fun keys(letters: String) =
        ArrayList(letters.map { c -> listOf("2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz").first { c in it } })

    /**
     * Returns only the matching names, in result order.
     */
    private fun search(names: List<String>, keys: String) = Utils.searchApp(names.map { app(it) }, keys(keys)).map { it.appName }

    @Test
    fun searchMatchesWhatTheKeysSpell() {
        assertEquals(listOf("微信"), search(listOf("微信"), "weixin"))
        // Running out of keys in the middle of a syllable is a match.
        assertEquals(listOf("微信"), search(listOf("微信"), "we"))
        // A character with no fitting pinyin is skipped.
        assertEquals(listOf("微信"), search(listOf("微信"), "xi"))
        // Initials alone do not finish a syllable of several letters.
        assertEquals(emptyList<String>(), search(listOf("微信"), "wx"))
        // English names are one-letter syllables.
        assertEquals(listOf("Mail"), search(listOf("Mail", "地图"), "mai"))
        // A later reading of a polyphonic character matches, and the next character goes on after it.
        val chongqing = AppInfo().also { it.appName = "重庆"; it.appNamePinYinList = Utils.stringToPinYinList("zhong;chong|qing|") }
        // Both search functions must match the second reading.
        for (find in listOf(Utils::searchApp, Utils::searchApp0)) assertEquals(listOf(chongqing), find(listOf(chongqing), keys("chongqing")))
    }

    @Test
    fun searchPutsBestMatchFirstAndLeavesEmptyInputAlone() {
        // An earlier syllable scores better, and a whole syllable beats single letters.
        assertEquals(listOf("地图", "土地", "Di"), search(listOf("Di", "土地", "地图"), "di"))
        val apps = listOf(app("微信"), app("Mail"))
        // With no keys, the very same list object comes back.
        assertSame(apps, Utils.searchApp(apps, ArrayList()))
    }

    @Test
    fun pinyinOfChineseEnglishAndMixedNamesSurvivesItsStringForm() {
        // Syllables are joined with '|', and each one, including the last, is followed by '|'.
        assertEquals("wei|xin|", Utils.pinyinListToString(PinyinConverter().toPinYin("微信")))
        assertEquals("m|a|i|l|", Utils.pinyinListToString(PinyinConverter().toPinYin("Mail")))
        // In a mixed name, each Latin letter is its own syllable beside the Chinese ones.
        assertEquals("q|q|yin|yue|", Utils.pinyinListToString(PinyinConverter().toPinYin("QQ音乐")))
        val polyphonic = Utils.stringToPinYinList("zhong;chong|wen|")
        assertEquals(listOf(listOf("zhong", "chong"), listOf("wen")), polyphonic.map { it.toList() })
        assertEquals("zhong;chong|wen|", Utils.pinyinListToString(polyphonic))
    }

    @Test
    fun databaseKeepsLastOrFirstOfDuplicateIdsAndRestoresTheIcon() {
        val icon = Utils.drawableToBitmap(context.getDrawable(android.R.drawable.star_on))
        // Every entry shares the id "same", so rows collide.
        fun entry(name: String) = AppInfo(name, PinyinConverter().toPinYin(name), icon, "com.example").also { it.id = "same"; it.openNum = 3; it.lastOpenTime = 42 }
        val helper = DatabaseHelper(context, "main.db", null, 5)
        Utils.saveAppInfoToDataBase(helper, arrayListOf(entry("微信"), entry("Mail")))
        // By default the last entry with a duplicate id is kept.
        assertEquals(listOf("Mail"), Utils.loadAppInfoListFromDataBase(helper).map { it.appName })
        // With false, the first is kept instead, and the second save leaves a single row.
        Utils.saveAppInfoToDataBase(helper, arrayListOf(entry("微信"), entry("Mail")), false)
        val loaded = Utils.loadAppInfoListFromDataBase(helper).single()
        assertEquals("微信", loaded.appName)
        assertEquals("wei|xin|", Utils.pinyinListToString(loaded.appNamePinYinList))
        assertEquals(3, loaded.openNum)
        assertEquals(42L, loaded.lastOpenTime)
        val restored = (loaded.appIcon as BitmapDrawable).bitmap
        // sameAs compares the restored bitmap pixel by pixel.
        assertTrue(restored.sameAs(icon))
    }

    @Test
    fun diffTreatsSameIdAsSameItemAndNullAsNone() {
        // The last old item is null. The second new item keeps the name "Mail" but has a different
        // id.
        val diff = AppInfoDiffCallback(listOf(app("微信"), app("Mail"), null), listOf(app("微信"), app("Mail", "other"), app("x")))
        assertTrue(diff.areItemsTheSame(0, 0))
        // Two separately built entries with equal fields still report different contents.
        assertFalse(diff.areContentsTheSame(0, 0))
        assertFalse(diff.areItemsTheSame(1, 1))
        // A null old item matches no new item.
        assertFalse(diff.areItemsTheSame(2, 2))
    }

    @Test
    fun launcherActivitiesOfOnePackageWithOneLabelFoldIntoOneEntry() {
        Phone.installLauncherApp("com.example.mail", "Mail", "Main")
        // A second activity of the same package with the same label.
        Phone.installLauncherApp("com.example.mail", "Mail", "Compose")
        Phone.installLauncherApp("com.example.mail", "Inbox", "Inbox")
        val names = GetAppsInfo(context, ArrayList()).getAppList().map { it.appName.toString() }
        // The two "Mail" activities fold into one entry, while "Inbox" stays separate, and "T9" is
        // listed as well.
        assertEquals(listOf("Inbox", "Mail", "T9"), names.sorted())
    }
}
