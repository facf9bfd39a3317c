/*
 * Lets DiffUtil compare two AppInfo lists it holds by reference: items match by id, and matched
 * items count as unchanged only when equals holds. It reads both lists by position and keeps no
 * copies, so neither list may change while a diff is being calculated.
 */
package com.quavarix.t9.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.quavarix.t9.model.AppInfo;

import java.util.List;

public class AppInfoDiffCallback extends DiffUtil.Callback {
    private final List<AppInfo> oldAppInfoList;
    private final List<AppInfo> newAppInfoList;

    public AppInfoDiffCallback(List<AppInfo> oldAppInfoList, List<AppInfo> newAppInfoList) {
        this.oldAppInfoList = oldAppInfoList;
        this.newAppInfoList = newAppInfoList;
    }

    @Override
    public int getOldListSize() {
        return oldAppInfoList.size();
    }

    @Override
    public int getNewListSize() {
        return newAppInfoList.size();
    }

    //指的是多个元素是否是同一个，可以比较id字段
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        AppInfo oldAppInfo = oldAppInfoList.get(oldItemPosition);
        AppInfo newAppInfo = newAppInfoList.get(newItemPosition);
        // A null entry on either side is never the same item, so DiffUtil treats it as one removal
        // plus one insertion.
        if (oldAppInfo == null || newAppInfo == null){
            return false;
        }
        return oldAppInfo.getId().equals(newAppInfo.getId());
    }

    //areItemsTheSame 表示两个ID一样，判断完是一个数据，再比较里面的值是否有变化
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        AppInfo oldAppInfo = oldAppInfoList.get(oldItemPosition);
        AppInfo newAppInfo = newAppInfoList.get(newItemPosition);
        return oldAppInfo.equals(newAppInfo);
    }
}
