/*
 * Routes a dish to one of the configured kitchen clients and, once it has been delivered, records
 * it locally and may print it. The static client list is filled from KdsCenter by loadClients or
 * setupClientList, and findTargetClient picks a client from it. When nothing matches, dispatchDish
 * shows a selection dialog and setupClientList shows an on-screen list instead. sendDish
 * serializes the dish, or each of its union items, and sends it through SocketClient on a
 * background thread; on success printDish runs on the UI thread. printDish updates which client
 * owns the dish name, prints cook tickets in PRE mode and finishes the dish in DishMgr. logMessage
 * gathers the steps of one send and is uploaded and cleared when that send ends, whether it
 * succeeded or failed.
 */
package com.jaltavio.kds2;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import app.support.ResultCallback;
import app.support.SocketClient;

import java.util.ArrayList;
import java.util.List;

public class PrintRouter {
    /**
     * Static, so every caller shares this one list; loadClients and setupClientList refill it.
     */
    public static ArrayList<KClient> clients = new ArrayList<>();
    public static BaseQuickAdapter adapter;

    /**
     * Builds up progress text for the current send; it is uploaded with code "201" and reset when
     * the send finishes or fails.
     */
    public static String logMessage = "";
    /**
     * Set once, when the class is initialized.
     */
    public static DishMgr dishMgr = DishMgr.getInstance();

    public static PrintRouter instance = null;
    /**
     * When true, outgoing dishes carry PRINT_COOK and printDish prints tickets in PRE mode.
     */
    public static boolean useIsPrint  = false;

    /**
     * The first call creates the instance and loads the client list.
     */
    public static PrintRouter getInstance(){
        if(instance == null){
            instance = new PrintRouter();
            instance.loadClients();
        }
        return instance;
    }
    public boolean hasClients(){
        return !clients.isEmpty();
    }

    /**
     * Keeps clients with select_send or all_send in their source order; findTargetClient depends
     * on that order.
     */
    public void loadClients(){
        List<KClient> docs = KdsCenter.getClients();
        KdsCenter.refreshSelectedDishes();

        clients.clear();
        if (docs != null) {
            for (KClient doc : docs) {
                if (doc.isSelect_send()) {
                    clients.add(doc);
                } else if (doc.isAll_send()) {
                    clients.add(doc);
                }
            }
        }
    }
    /**
     * Scans in order. An all_send client is returned at once when takeoutRoute is off. When
     * takeoutRoute is on, it is returned only if its name contains "外卖" for an isTakout 1 dish or
     * "堂食" for an isTakout 0 dish. An all_send client that does not match stops later select_send
     * clients from matching by dish name. A single client is returned even without a match.
     */
    public static KClient findTargetClient(Dish targetDish){
        // find exact client
        boolean isFallback = false;
        for (KClient doc : clients) {
            if (doc.isAll_send()) {
                if (KdsUtils.takeoutRoute) {
                    if ((doc.getName().contains("外卖") && targetDish.getIsTakout() == 1)
                            || (doc.getName().contains("堂食") && targetDish.getIsTakout() == 0)) {
                        return doc;
                    }
                } else {
                    return doc;
                }
                isFallback = true;
            } else if (!isFallback && doc.getSelect_dish().contains(targetDish.getName())) {
                return doc;
            }
        }
        // Example: clients A (all_send, name containing "堂食") and B (select_send, listing the
        // dish), takeoutRoute on, dish isTakout 1. A fails the name test, so B is skipped, and
        // with two clients the result is null.
        if(clients.size() == 1){
            return clients.get(0);
        }
        return null;
    }
    /**
     * Whether no client matches the target dish while clients are available.
     */
    public boolean hasUnmatchedClients(Dish targetDish){
        return findTargetClient(targetDish) == null && !clients.isEmpty();
    }

    /**
     * Returns false only when there are no clients. When there is no match it shows the dialog and
     * returns true before anything is sent; a dialog error is ignored.
     */
    public boolean dispatchDish(FragmentActivity activity,Dish targetDish){
        KClient target = findTargetClient(targetDish);
        if(target == null){
            if (clients.isEmpty()) {
                return false;
            } else {
                KClientSelectDialog dialog = new KClientSelectDialog();
                dialog.setDataAndListener(targetDish.getDesk() + "[" + targetDish.getName() + "] 选择", clients, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        KClient doc = (KClient) result;
                        sendDish(activity,doc, targetDish);
                    }

                    @Override
                    public void error(Object ex) {

                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "DialogFragment");
                return true;
            }
        }
        sendDish(activity,target, targetDish);
        return true;
    }
    /**
     * Reloads the clients the same way loadClients does, then either shows a picker or sends
     * straight away.
     */
    public void setupClientList(Activity activity, View button_bar, Dish targetDish){
        List<KClient> docs = KdsCenter.getClients();
        KdsCenter.refreshSelectedDishes();

        clients.clear();
        if (docs != null) {
            for (KClient doc : docs) {
                if (doc.isSelect_send()) {
                    clients.add(doc);
                } else if (doc.isAll_send()) {
                    clients.add(doc);
                }
            }
        }
        KClient target = findTargetClient(targetDish);

        if(target == null){
            // 需要选择一体机
            if (targetDish.getQty() > 0) {
                button_bar.setVisibility(View.VISIBLE);
                RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view_items);
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                //DividerItemDecoration是一个分隔线，如果不添加这个，RecyclerView的Item会跟邻面的紧贴在一起，添加后效果会明显一些
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                }
                //创建自定义适配器
                adapter = new KdsMainActivity.ClientAdapter(R.layout.kd_cook_item, clients);
                adapter.setOnItemChildClickListener((bq, view, position) -> onClientItemClick(targetDish, activity, bq, view, position));
                recyclerView.setAdapter(adapter);
            } else {
                button_bar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        // A dish with more than one union item is not sent automatically; a dish with zero or one
        // union item is sent.
        if (targetDish.getUnionItemSize() > 1) {
            return;
        }else{
            sendDish(activity,target, targetDish);
        }
    }
    /**
     * position indexes the static clients list, so that list must still match the one the adapter
     * was built from. Dishes with more than one union item are logged but not sent.
     */
    public final void onClientItemClick(Dish targetDish, Activity activity, BaseQuickAdapter bq, View view, int position){
        KClient doc = clients.get(position);
        String name = doc.getName();
        logMessage += ",选择设备：" + name;
        if (targetDish.getUnionItemSize() > 1) {
            return;
        }

        sendDish(activity, doc, targetDish);
        view.setVisibility(View.INVISIBLE);
    }
    /**
     * The connection here serves the union path's send calls. The single-dish path uses request,
     * which takes the address directly.
     */
    public void sendDish(Activity activity,KClient doc,Dish targetDish){
        int port_default = 9100;
        SocketClient.getInstance().connect(doc.getClientip(), port_default, 10);

        if(targetDish.getUnionItemSize() > 0){
            String[] jsons = new String[targetDish.getUnionItemSize()];

            for (int i = 0; i < targetDish.getUnionItemSize(); i++) {
                Dish item = targetDish.getUnions().get(i);
                // Each union item is marked RIGHT, timestamped and uploaded. It is then serialized
                // with bFwd 0, and with PRINT_COOK when useIsPrint is on. The original values are
                // restored afterwards, so only the JSON carries the changes.
                item.setState(Dish.Status.RIGHT);
                item.setDoing_time(System.currentTimeMillis());
                KdsCenter.uploadDish(item);
                int orgPrint = item.getIsprint();
                if(useIsPrint){
                    item.setIsprint(KdsUtils.PRINT_COOK);
                }
                int orgFw = item.getbFwd();
                item.setbFwd(0);
                jsons[i] = new Gson().toJson(item);
                item.setbFwd(orgFw);
                item.setIsprint(orgPrint);
            }
            logMessage += ",U发送：" + doc.getClientip();

            new Thread() {
                @Override
                public void run() {
                    boolean succ = true;
                    // Every item is sent even after a failure; one failure is enough to report the
                    // whole send as failed.
                    for (String json : jsons) {
                        if (!SocketClient.getInstance().send(json)) {
                            succ = false;
                        }
                    }

                    if (succ) {
                        activity.runOnUiThread(() -> {
                            printDish(activity, doc, targetDish);
                        });
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        logMessage += ",I发送失败！";
                        Toast.makeText(activity, "送单失败，请检查网络！" + doc.getClientip(), Toast.LENGTH_LONG).show();
                        KdsCenter.uploadLog("201", logMessage);
                        logMessage = "";
                    });
                }
            }.start();

            return;
        }
        targetDish.setState(Dish.Status.RIGHT);
        targetDish.setDoing_time(System.currentTimeMillis());

        KdsCenter.uploadDish(targetDish);

        int orgPrint = targetDish.getIsprint();
        if(useIsPrint){
            targetDish.setIsprint(KdsUtils.PRINT_COOK);
        }
        int orgFw = targetDish.getbFwd();

        targetDish.setbFwd(0);
        String json = new Gson().toJson(targetDish);
        targetDish.setbFwd(orgFw);
        targetDish.setIsprint(orgPrint);
        logMessage += ",I发送：" + doc.getClientip();
        new Thread() {
            @Override
            public void run() {
                // GBK encoding and up to three attempts in all; only the last reply decides
                // success or failure.
                String resp = SocketClient.getInstance().request(doc.getClientip(), port_default, json, "GBK", true);
                if (resp.startsWith("err")) {
                    resp = SocketClient.getInstance().request(doc.getClientip(), port_default, json, "GBK", true);
                }
                if (resp.startsWith("err")) {
                    resp = SocketClient.getInstance().request(doc.getClientip(), port_default, json, "GBK", true);
                }
                if(resp.startsWith("err")){
                    String finalResp = resp;
                    activity.runOnUiThread(() -> {
                        logMessage += ",I发送失败！" + finalResp;
                        Toast.makeText(activity, "送单失败，请检查网络！" + doc.getClientip(), Toast.LENGTH_LONG).show();
                        KdsCenter.uploadLog("201", logMessage);
                        logMessage = "";
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    printDish(activity, doc, targetDish);
                });
            }
        }.start();
    }
    /**
     * If the target is select_send and does not yet list this dish name, the name is removed from
     * every client's list and added to this client's, so later lookups route the dish here.
     * printCounter keeps only the last value returned by printDishTicket; for a union of three
     * printed items it holds the third result.
     */
    public static void printDish(Activity activity,KClient doc,Dish targetDish){
        boolean printHint = !doc.getSelect_dish().contains(targetDish.getName());
        if(printHint && doc.isSelect_send()) {
            for (KClient item : clients) {
                item.getSelect_dish().remove(targetDish.getName());
            }
            doc.getSelect_dish().add(targetDish.getName());
        }
        int printCounter = 0;
        if(targetDish.getUnionItemSize() > 0){
            // 打印送厨单
            for (Dish item : targetDish.getUnions()) {
                // In PRE mode with useIsPrint on, items with fs 9 are not printed.
                if (dishMgr.getMode() == DishMgr.KDSMode.PRE && useIsPrint && item.getFs() != 9) {
                    printCounter = KdsUtils.printDishTicket(activity, KdsUtils.PRINT_COOK, item);
                }
            }
        }else{
            if (dishMgr.getMode() == DishMgr.KDSMode.PRE && useIsPrint && targetDish.getFs() != 9 ) {
                printCounter = KdsUtils.printDishTicket(activity, KdsUtils.PRINT_COOK, targetDish);
            }
        }
        Toasty.info(activity, "送单：" + doc.getName() + " 打印：" + printCounter).show();
        // The destination is recorded before finishDish, and the three views are rebuilt
        // afterwards.
        targetDish.setDst(doc.getClientip());
        dishMgr.finishDish(targetDish);

        dishMgr.rebuildFoodSummary();
        dishMgr.rebuildDoneView();
        dishMgr.buildDisplayList();

        KdsCenter.uploadLog("201", logMessage + " 打印：" + printCounter);
        logMessage = "";
    }
}
