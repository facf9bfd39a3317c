package com.quavarix.t9;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavarix.t9.model.AppInfo;
import com.quavarix.t9.utils.DatabaseHelper;
import com.quavarix.t9.utils.Utils;

import java.util.List;

/**
 * Shows each app of the given list (the very list object, which UpdateListTask changes in place)
 * as its icon and name; a tap opens the app and records the open in the database.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    private final Context context;
    private final List<AppInfo> appList;
    private final DatabaseHelper databaseHelper;

    public AppsAdapter(Context context, List<AppInfo> appList, DatabaseHelper databaseHelper) {
        this.context = context;
        this.appList = appList;
        this.databaseHelper = databaseHelper;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView appIcon;
        final TextView appName;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo appInfo = appList.get(position);
        holder.appIcon.setImageDrawable(appInfo.getAppIcon());
        holder.appName.setText(appInfo.getAppName());
        holder.itemView.setOnClickListener(v -> openApp(appInfo));
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    private void openApp(AppInfo appInfo) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName());
        // A saved entry may name an app that has since been removed.
        if (intent == null) {
            return;
        }
        // The context is not an Activity, so the app starts in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        appInfo.setOpenNum(appInfo.getOpenNum() + 1);
        appInfo.setLastOpenTime(System.currentTimeMillis());
        Utils.updateOneAppInfoToDataBase(null, databaseHelper, appInfo);
    }
}
