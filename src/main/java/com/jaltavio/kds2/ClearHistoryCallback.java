/*
 * Runs when the user confirms clearing the finished and history data on the history screen.
 * KdsHistoryActivity passes it to KdsCenter.showConfirmDialog. On success it resets the shared
 * DishMgr, writes empty JSON arrays into several internal cache files, and clears the selected and
 * active dishes. It then deletes the log and history tables and some downloaded files, and redraws
 * the activity's finished list. The error branch does nothing.
 */
package com.jaltavio.kds2;

import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;

import app.support.ResultCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 历史单据清空
 */
public class ClearHistoryCallback implements ResultCallback {

    private final KdsHistoryActivity activity;

    public ClearHistoryCallback(KdsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {

        // 清空单据
        KdsCenter.uploadLog("106", "清除历史单据");

        DishMgr dishMgr = activity.dishMgr;
        dishMgr.reset();

        // Gson turns an empty list into "[]", the same text the files below get written directly.
        CopyOnWriteArrayList<Object> notifyBack = new CopyOnWriteArrayList<>();
        String s = new Gson().toJson(notifyBack);
        KdsCenter.writeInternalFile("callingNotify.json", s);

        KdsCenter.writeInternalFile("potList.json", "[]");

        KdsCenter.writeInternalFile("XjkStaff.json", "[]");
        KdsCenter.writeInternalFile("XjkFood.json", "[]");
        KdsCenter.writeInternalFile("XjkDesk.json", "[]");

        KdsCenter.clearSelectedDishes();

        // The alert appears before the database and file deletions below run, so it shows even if
        // one of those later steps throws.
        KdsCenter.showAlert(activity, "清空单据完成！");

        ActivityTracker.getDatabase().getLogQueries().deleteAll();

        ActivityTracker.getDatabase().getHistoryQueries().deleteAll();

        KdsCenter.deleteFile(KdsCenter.downloadDir + "/shelflife.txt");
        KdsCenter.deleteFile(KdsCenter.downloadDir + "/print.tpl");
        KdsCenter.deleteRecvFiles(KdsCenter.downloadDir);

        KdsUtils.activeDishes.clear();

        // leftAdapter already exists at this point because onDoneListClick calls showLeftList
        // before opening the confirm dialog.
        activity.leftAdapter.notifyDataSetChanged();

    }

    @Override
    public void error(Object e) {

    }
}
