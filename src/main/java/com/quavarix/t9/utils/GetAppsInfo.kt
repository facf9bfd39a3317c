/*
 * Builds the list of launchable apps from the activities the package manager reports for the
 * main/launcher intent. Each activity becomes an AppInfo keyed by package name plus label. It
 * keeps the open count and last open time of the matching entry in the list passed in, gets its
 * pinyin from PinyinConverter and gets an icon with a system fallback. Results collect in a map
 * owned by the instance, which getAppList fills and then copies out.
 */
package com.quavarix.t9.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.quavarix.t9.model.AppInfo

class GetAppsInfo(
    mContext: Context,
    private val originAppList: ArrayList<AppInfo>
) {
    private val pinyinConverter = PinyinConverter()

    private val appInfoMap = hashMapOf<String, AppInfo>()
    private val packageManager: PackageManager
    private val mIconDpi: Int

    init {
        val activityManager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        packageManager = mContext.packageManager
        // Density used when the fallback icon is loaded from system resources.
        mIconDpi = activityManager.launcherLargeIconDensity
    }

    /**
     * load all app info
     */
    private fun loadAppsInfo() {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val appConfigList: List<ResolveInfo> = packageManager.queryIntentActivities(mainIntent, 0)

        appConfigList.forEach {
            val packageName = it.activityInfo.applicationInfo.packageName
            val appName: String = it.loadLabel(packageManager).toString()
            // Two launcher activities with the same package and label get this same id, so the
            // later one replaces the earlier one in the map.
            val id = packageName + appName


            val appInfo = AppInfo()
            appInfo.packageName = packageName
            appInfo.appName = appName
            appInfo.id = id
            // The open count and time recorded so far are carried over from the current list.
            originAppList.find { old -> old.id == id }?.let { old ->
                appInfo.openNum = old.openNum
                appInfo.lastOpenTime = old.lastOpenTime
            }
            appInfo.appNamePinYinList = pinyinConverter.toPinYin(appInfo.appName.toString())


            val activityInfo = it.activityInfo
            appInfo.appIcon = getIconFromActivityInfo(activityInfo)

            appInfoMap[appInfo.id] = appInfo
        }

    }

    /**
     * get icon from ActivityInfo
     * @param info ActivityInfo
     * @return Drawable
     */
    private fun getIconFromActivityInfo(info: ActivityInfo): Drawable? {
        val drawable: Drawable? = info.loadIcon(packageManager)
        // Falls back to the system default app icon when the activity yields none.
        return drawable ?: getDefaultIcon()
    }

    /**
     * get icon from resources
     * @param res resource of app
     * @param iconId icon id
     * @return Drawable
     */
    private fun getIconFromResources(res: Resources, iconId: Int): Drawable? {
        var result: Drawable? = null
        try {
            // A missing resource is caught so the caller gets the default icon instead of an
            // exception.
            result = res.getDrawableForDensity(iconId, mIconDpi)
        } catch (e: Resources.NotFoundException) {
        }
        return result ?: getDefaultIcon()
    }

    private fun getDefaultIcon(): Drawable? {
        return getIconFromResources(Resources.getSystem(), android.R.mipmap.sym_def_app_icon)
    }

    fun getAppList(): ArrayList<AppInfo> {
        loadAppsInfo()
        // Map values are copied into a new list. Entries from earlier calls stay in the map and
        // are replaced only when the same id comes back.
        return ArrayList(appInfoMap.values)
    }
}
