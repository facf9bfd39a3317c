/*
 * Holds one launcher entry: label, pinyin syllables, icon, package name and the open counters that
 * travel with it between reloads.
 */
package com.quavarix.t9.model

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class AppInfo {

    var id: String = ""

    var appName: CharSequence? = null

    /**
     * Each element is one syllable wrapped in a single-element array, as PinyinConverter builds
     * it.
     */
    var appNamePinYinList: ArrayList<Array<String>>? = null

    var appIcon: Drawable? = null

    var packageName: String? = null

    /**
     * Starts at -1 and is not carried over by the copy constructor.
     */
    var matchStep: Int = -1


    var openNum: Int = 0

    var lastOpenTime: Long = 0

    constructor()

    /**
     * Copies field values; the pinyin list and icon are shared references, not duplicated.
     */
    constructor(appInfo: AppInfo) {
        this.id = appInfo.id
        this.appName = appInfo.appName
        this.appNamePinYinList = appInfo.appNamePinYinList
        this.appIcon = appInfo.appIcon
        this.packageName = appInfo.packageName
        this.openNum = appInfo.openNum
        this.lastOpenTime = appInfo.lastOpenTime
    }

    constructor(
        appName: CharSequence?,
        appNamePinYinListArray: ArrayList<Array<String>>,
        appIcon: Bitmap?,
        packageName: String?
    ) {
        val icon = BitmapDrawable(Resources.getSystem(), appIcon)
        this.appName = appName
        this.appNamePinYinList = appNamePinYinListArray
        this.appIcon = icon
        this.packageName = packageName
        // Same key format GetAppsInfo builds, e.g. "a.b" + "Notes" gives "a.bNotes"; a null part
        // is concatenated as "null".
        this.id = packageName + appName
    }

    /**
     * Joins every syllable with no separator, e.g. [["wei"],["xin"]] gives "weixin"; throws if the
     * list is null.
     */
    fun pinyinListToString(): String {
        val sbResult = StringBuilder()
        this.appNamePinYinList!!.forEach {
            it.forEach {
                sbResult.append(it)
            }
        }
        return sbResult.toString()
    }

}
