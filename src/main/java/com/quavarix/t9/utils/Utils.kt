/*
 * Serializes each app's per-character pinyin readings to a delimited string and back, ranks apps
 * against a sequence of accepted-character sets, and stores app records with PNG icons in the
 * app_list table. updateOneAppInfoToDataBase stores the string form built by pinyinListToString,
 * and loadAppInfoListFromDataBase parses it back with stringToPinYinList. sortListByPinyin
 * compares that same form. searchApp and searchApp0 share one algorithm: they write each match's
 * score into the AppInfo's matchStep and then sort by it, so the objects passed in are changed.
 * The object keeps no state, and database access goes through the DatabaseHelper it is given.
 */
package com.quavarix.t9.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.WindowManager
import com.quavarix.t9.model.AppInfo
import com.quavarix.t9.model.WindowInfo
import java.io.ByteArrayOutputStream
import java.text.Collator
import java.util.Locale

object Utils {
    
    /**
     * Draws the drawable into a new ARGB_8888 bitmap of its intrinsic size. The drawable must be
     * non-null, and Bitmap.createBitmap rejects a width or height of zero or less, which a
     * drawable without an intrinsic size reports.
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap {
        val bitmap = Bitmap.createBitmap(
            drawable!!.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds must match the canvas, or the drawable draws into whatever bounds it already had.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
    
    /**
     * Joins the readings of one character with ';' and ends every character with '|', so [[chang,
     * zhang], [an]] gives "chang;zhang|an|". A null or empty list gives an empty string. Readings
     * must not contain ';' or '|', since stringToPinYinList splits on them.
     */
    fun pinyinListToString(list: ArrayList<Array<String>>?): String {
        val stringBuilder = StringBuilder()
        if (list == null) {
            return ""
        }
        for (ss in list) {
            for (i in ss.indices) {
                stringBuilder.append(ss[i])
                if (i < ss.size - 1) {
                    stringBuilder.append(";")
                }
            }
            stringBuilder.append("|")
        }
        return stringBuilder.toString()
    }
    
    /**
     * Reverses pinyinListToString: "chang;zhang|an|" splits into "chang;zhang" and "an", then into
     * [[chang, zhang], [an]].
     */
    fun stringToPinYinList(str: String): ArrayList<Array<String>> {
        val list = str.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val arrayList = ArrayList<Array<String>>()
        for (s in list) {
            // Empty segments are skipped, so a character whose reading array was empty does not
            // survive the round trip, and later characters shift down one index.
            if (s.isNotEmpty()) {
                arrayList.add(s.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
            }
        }
        return arrayList
    }
    
    /**
     * Keeps the apps whose pinyin can consume every entry of inputTextArray in order, where each
     * entry is the set of characters accepted at that position. Results are sorted by ascending
     * matchStep. Empty input returns appList itself, unsorted and with matchStep untouched.
     */
    fun searchApp(appList: List<AppInfo>, inputTextArray: ArrayList<String>): List<AppInfo> {
        if (inputTextArray.size == 0) {
            return appList
        }
        val resultList = ArrayList<AppInfo>()
        for (i in appList.indices) {
            val appInfo = appList[i]
            if (appInfo != null) {
                // A null pinyin list throws here.
                val arrayList = appInfo.appNamePinYinList!!
                val size = arrayList.size
                // result counts the input entries consumed by earlier characters; score starts at
                // -1 and only decreases.
                var score = -1
                var found = false
                var result = 0
                
                /*
                满足条件
                1.顺序满足字母
                2.字母不缺失
                 */
                for (index in 0 until size) {
                    // If none of a character's alternatives is accepted, that character consumes
                    // nothing, so characters of the name may be skipped between matched ones.
                    val pys = arrayList[index]
                    
                    /*
                     -1    初始状态
                     0     没有这个pinyin缩写
                     1     有这个pinyin缩写
                     */
                    // The alternatives of a polyphonic character are tried in order, and the first
                    // accepted one wins.
                    for (py in pys) {
                        // status stays -1 when py matched completely without reaching the end of
                        // the input.
                        var status = -1
                        var insideResult = result
                        var i1 = 0
                        while (i1 < py.length) {
                            // insideResult is always below inputTextArray.size here, because
                            // reaching the size sets found and breaks before the next read.
                            if (inputTextArray[insideResult].indexOf(py[i1]) == -1) {
                                status = 0
                                break
                            }
                            insideResult++
                            if (insideResult == inputTextArray.size) {
                                found = true
                                status = 1
                                break
                            }
                            i1++
                        }
                        
                        var canBeResult = false    //是否可以成为结果
                        if (py.length > 1) {
                            // A multi-letter reading counts only when fully matched or when it
                            // uses up the input; a partial match (status 0) is rejected. Example:
                            // "zhang" at index 0, fully matched, leaves i1 at 5, so score drops by
                            // 100 and then by 100 - (0 + 20) = 80.
                            if (insideResult - result == py.length && status == -1) {
                                canBeResult = true
                                score -= 100
                                score -= 100 - (5 * index + 5 * (i1 - 1))    //放大index和i1的影响,放大5倍
                            } else if (status == 1) {
                                canBeResult = true
                                score -= 100
                                score -= 100 - (5 * index + 5 * (i1 - 1))
                            }
                        } else {
                            // A one-letter reading is accepted only while input remains; with
                            // integer division, index 1 of 4 characters subtracts 50 - 50/4 = 38.
                            // A one-letter reading that consumes the last entry sets found but
                            // adds nothing to the score itself.
                            if (status == -1) {
                                canBeResult = true
                                score -= (50 - 50 * index / arrayList.size)
                            }
                        }
                        // Accepting a reading commits its consumed entries to result and skips the
                        // character's remaining alternatives.
                        if (canBeResult) {
                            result = insideResult
                            break
                        }
                    }
                    // The scan ends at the first character where the input runs out, and the score
                    // so far becomes matchStep.
                    if (found) {
                        appInfo.matchStep = score
                        resultList.add(appInfo)
                        break
                    }
                }
            }
        }
        // Lowest score comes first. Earlier and multi-letter matches subtract more, so they rank
        // higher.
        resultList.sortWith(Comparator.comparingInt<AppInfo> { it.matchStep })
        return resultList
    }
    
    /**
     * Repeats searchApp's matching, scoring and sorting step for step, including the matchStep
     * writes on the given AppInfo objects.
     */
    fun searchApp0(appList: List<AppInfo>, inputTextArray: ArrayList<String>): List<AppInfo> {
        if (inputTextArray.size == 0) {
            return appList
        }
        val resultList = ArrayList<AppInfo>()
        for (i in appList.indices) {
            val appInfo = appList[i]
            if (appInfo != null) {
                if (appInfo.appName == "快猫") {
                    println("")
                }
                val arrayList = appInfo.appNamePinYinList!!
                val size = arrayList.size
                var score = -1
                var found = false
                var result = 0
                
                /*
                满足条件
                1.顺序满足字母
                2.字母不缺失
                 */
                for (index in 0 until size) {
                    val pys = arrayList[index]
                    
                    /*
                     -1    初始状态
                     0     没有这个pinyin缩写
                     1     有这个pinyin缩写
                     */
                    for (py in pys) {
                        var status = -1
                        var insideResult = result
                        var i1 = 0
                        while (i1 < py.length) {
                            if (inputTextArray[insideResult].indexOf(py[i1]) == -1) {
                                status = 0
                                break
                            }
                            insideResult++
                            if (insideResult == inputTextArray.size) {
                                found = true
                                status = 1
                                break
                            }
                            i1++
                        }
                        
                        var canBeResult = false    //是否可以成为结果
                        if (py.length > 1) {
                            if (insideResult - result == py.length && status == -1) {
                                canBeResult = true
                                score -= 100
                                score -= 100 - (5 * index + 5 * (i1 - 1))    //放大index和i1的影响,放大5倍
                            } else if (status == 1) {
                                canBeResult = true
                                score -= 100
                                score -= 100 - (5 * index + 5 * (i1 - 1))
                            }
                        } else {
                            if (status == -1) {
                                canBeResult = true
                                score -= (50 - 50 * index / arrayList.size)
                            }
                        }
                        if (canBeResult) {
                            result = insideResult
                            break
                        }
                    }
                    if (found) {
                        appInfo.matchStep = score
                        resultList.add(appInfo)
                        break
                    }
                }
            }
        }
        resultList.sortWith(Comparator.comparingInt<AppInfo> { it.matchStep })
        return resultList
    }
    
    /**
     * Rebuilds the table with REPLACE on conflicts.
     */
    fun saveAppInfoToDataBase(databaseHelper: DatabaseHelper, appInfoList: ArrayList<AppInfo>) {
        saveAppInfoToDataBase(databaseHelper, appInfoList, true)
    }
    
    fun saveAppInfoToDataBase(
        databaseHelper: DatabaseHelper,
        appInfoList: ArrayList<AppInfo>,
        isForce: Boolean
    ) {
        val db = databaseHelper.writableDatabase
        // Every row is deleted first, so apps missing from appInfoList are dropped. With the table
        // empty, isForce only matters when two list entries collide under the table's constraints.
        // No transaction wraps the delete and the inserts.
        db.delete("app_list", null, null)
        for (i in appInfoList.indices) {
            if (appInfoList != null && appInfoList[i] != null) {
                // Passing db avoids reopening the database for each app.
                updateOneAppInfoToDataBase(db, databaseHelper, appInfoList[i], isForce)
            }
        }
    }
    
    @JvmStatic
    fun updateOneAppInfoToDataBase(db: SQLiteDatabase?, databaseHelper: DatabaseHelper, appInfo: AppInfo) {
        updateOneAppInfoToDataBase(db, databaseHelper, appInfo, true)
    }
    
    /**
     * Stores one app as a row holding its serialized pinyin and its icon as PNG bytes. isForce
     * chooses CONFLICT_REPLACE, which overwrites a colliding row, or CONFLICT_IGNORE, which keeps
     * it.
     */
    fun updateOneAppInfoToDataBase(
        db: SQLiteDatabase?,
        databaseHelper: DatabaseHelper,
        appInfo: AppInfo,
        isForce: Boolean
    ) {
        var db = db
        if (db == null) {
            db = databaseHelper.writableDatabase
        }
        val packageName = appInfo.packageName
        // The icon must be non-null with a positive intrinsic size, as drawableToBitmap requires.
        val bitmap = drawableToBitmap(appInfo.appIcon)
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        val cv = ContentValues()
        cv.put("id", appInfo.id)
        cv.put("packageName", packageName)
        cv.put("appName", appInfo.appName.toString())
        cv.put("appNamePinYinList", pinyinListToString(appInfo.appNamePinYinList))
        cv.put("openNum", appInfo.openNum)
        cv.put("lastOpenTime", appInfo.lastOpenTime)
        cv.put("icon", byteArray)
        val result = if (isForce) {
            db!!.insertWithOnConflict("app_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            db!!.insertWithOnConflict("app_list", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        }
        // -1 means no row was written; it is only printed, never thrown or returned.
        if (result == -1L) {
            println("插入app icon到数据库错误，packageName:$packageName")
        }
    }
    
    /**
     * Reads every row of app_list into AppInfo objects, in no specified order. The pinyin string
     * is parsed with stringToPinYinList and the icon blob is decoded into a Bitmap.
     */
    fun loadAppInfoListFromDataBase(
        databaseHelper: DatabaseHelper
    ): ArrayList<AppInfo> {
        val db = databaseHelper.readableDatabase
        val cursor = db.query(
            "app_list",
            arrayOf(
                "id",
                "packageName",
                "appName",
                "appNamePinYinList",
                "openNum",
                "lastOpenTime",
                "icon"
            ),
            null,
            null,
            null,
            null,
            null
        )
        val appInfoList = ArrayList<AppInfo>()
        while (cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
            val packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"))
            val appName = cursor.getString(cursor.getColumnIndexOrThrow("appName"))
            val appNamePinYinListStr = cursor.getString(cursor.getColumnIndexOrThrow("appNamePinYinList"))
            val appNamePinYinList = stringToPinYinList(appNamePinYinListStr)
            val openNum = cursor.getInt(cursor.getColumnIndexOrThrow("openNum"))
            val lastOpenTime = cursor.getLong(cursor.getColumnIndexOrThrow("lastOpenTime"))
            val iconByte = cursor.getBlob(cursor.getColumnIndexOrThrow("icon"))
            val bitmap = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.size)
            // The constructor takes the decoded bitmap; id, openNum and lastOpenTime are set
            // afterwards.
            val appInfo = AppInfo(appName, appNamePinYinList, bitmap, packageName)
            appInfo.id = id
            appInfo.openNum = openNum
            appInfo.lastOpenTime = lastOpenTime
            appInfoList.add(appInfo)
        }
        cursor.close()
        // Both the cursor and the database are closed before returning, so the next
        // getReadableDatabase or getWritableDatabase call on the helper opens it again.
        db.close()
        return appInfoList
    }
    
    /**
     * Sorts by the serialized pinyin. PRIMARY strength ignores differences of case and accent, and
     * the separators take part in the comparison.
     */
    fun sortListByPinyin(appInfoList: ArrayList<AppInfo>) {
        val collator = Collator.getInstance(Locale.ENGLISH)
        collator.strength = Collator.PRIMARY// 设置strength
        // A null AppInfo or pinyin list serializes to an empty string and so collates before any
        // non-empty one. The list is sorted in place.
        appInfoList.sortWith { info1, info2 ->
            collator.compare(
                pinyinListToString(info1?.appNamePinYinList),
                pinyinListToString(info2?.appNamePinYinList)
            )
        }
    }
    
    /**
     * Returns the default display's width and height in pixels, as reported by DisplayMetrics.
     */
    fun getWindowInfo(context: Context): WindowInfo {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        display.getMetrics(dm)
        val height = dm.heightPixels
        val width = dm.widthPixels
        return WindowInfo(width, height)
    }
}
