/*
 * Computes a DiffUtil diff between the current and new AppInfo lists on a background thread. Then,
 * on the main thread, it refills the old list with the new items, dispatches the changes to the
 * adapter, scrolls to the top and passes the result to the optional listener. The old list object
 * is changed in place, so whoever holds it sees the new contents afterward.
 */
package com.quavarix.t9.utils;

import android.os.AsyncTask;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavarix.t9.AppsAdapter;
import com.quavarix.t9.model.AppInfo;

import java.util.List;

public class UpdateListTask extends AsyncTask<Void, Void, DiffUtil.DiffResult> {
    private List<AppInfo> newList;
    private List<AppInfo> oldList;
    private AppsAdapter adapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private OnTaskCompleted listener;

    public interface OnTaskCompleted {
        void onTaskCompleted(DiffUtil.DiffResult diffResult);
    }

    /**
     * Shared by all tasks; it is set when background work starts and cleared as the last step of
     * onPostExecute.
     */
    public static boolean isRunning = false;

    public UpdateListTask(List<AppInfo> oldList, List<AppInfo> newList, AppsAdapter adapter, RecyclerView recyclerView, GridLayoutManager layoutManager, OnTaskCompleted listener) {
        this.oldList = oldList;
        this.newList = newList;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    public UpdateListTask(List<AppInfo> oldList, List<AppInfo> newList, AppsAdapter adapter, RecyclerView recyclerView, GridLayoutManager layoutManager) {
        this.oldList = oldList;
        this.newList = newList;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.listener = null;
    }

    @Override
    protected DiffUtil.DiffResult doInBackground(Void... params) {
        isRunning = true;
        return DiffUtil.calculateDiff(new AppInfoDiffCallback(oldList, newList));
    }

    @Override
    protected void onPostExecute(DiffUtil.DiffResult diffResult) {
        // The old list is refilled only after calculateDiff, since the callback reads it by
        // position while the diff is computed.
        oldList.clear();
        oldList.addAll(newList);

        diffResult.dispatchUpdatesTo(adapter);

        layoutManager.scrollToPosition(0);

        if (listener != null) {
            listener.onTaskCompleted(diffResult);
        }
        isRunning = false;
    }
}
