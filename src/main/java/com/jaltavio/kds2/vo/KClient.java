/*
 * Describes a peer device that ForwardTask sends to. It holds the device id, key, order, store and
 * client IPs and name. It also holds send, forward, follow, notify and selection flags, three long
 * checksum values and a list of selected dish strings. Flags start false and the checksums 0.
 * ForwardTask reads all_send, select_send and all_forward to decide what to send, and clientip and
 * getName to send it and log it.
 */
package com.jaltavio.kds2.vo;

import android.util.Base64;

import java.util.ArrayList;

public class KClient {

    /**
     * Sets six fields only: every flag stays false and select_dish stays null until its getter or
     * setter is called.
     */
    public KClient(String deviceid,String name,String key,int ord,String storeip,String clientip) {
        this.deviceid=deviceid;
        this.key=key;
        this.ord=ord;
        this.storeip=storeip;
        this.clientip=clientip;
        this.name=name;
    }

    private String key;

    //当前转发状态

    private String deviceid;

    /**
     * Any one of all_send, select_send or all_forward is enough for ForwardTask to send to this
     * client.
     */
    private boolean all_send;

    private boolean select_send;

    /**
     * With a send flag also set, print-queue dishes are added to the wait-queue frame; on its own
     * it makes ForwardTask send only print-queue dishes.
     */
    private boolean all_forward;

    private boolean follow;

    private boolean all_follow;

    private boolean all_notify;

    private boolean selected;

    private int ord;

    private String storeip;

    private String clientip;  //点对点连接地址

    private String name;

    private long OrgCrc32 = 0;

    private long DoneCrc32 =0;

    private long FoodCrc32 = 0 ;

    private ArrayList<String> select_dish;

    public String getClientip() {
        return clientip;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public long getDoneCrc32() {
        return DoneCrc32;
    }

    public long getFoodCrc32() {
        return FoodCrc32;
    }

    public String getKey() {
        return key;
    }

    /**
     * Tries to read the stored name as Base64 text in UTF-8. If decoding throws, for example on
     * characters outside the Base64 set or a null name, the raw stored value is returned. A plain
     * name that happens to be valid Base64 is decoded too.
     */
    public String getName() {
        try {
            byte[] btereader = Base64.decode(name,Base64.DEFAULT);
            return new String(btereader,"utf-8");
        }catch (Exception ex){}
        return name;
    }

    public int getOrd() {
        return ord;
    }

    public long getOrgCrc32() {
        return OrgCrc32;
    }

    /**
     * Returns the stored value as is, with no decoding, unlike getName.
     */
    public String getOrgName() {
        return name;
    }

    /**
     * Creates the list on first call, so callers never get null; changes to the returned list
     * change this client's list directly.
     */
    public ArrayList<String> getSelect_dish() {
        if(select_dish ==null) select_dish =new ArrayList<>();
        return select_dish;
    }

    public String getStoreip() {
        return storeip;
    }

    public boolean isAll_follow() {
        return all_follow;
    }

    public boolean isAll_forward() {
        return all_forward;
    }

    public boolean isAll_notify() {
        return all_notify;
    }

    public boolean isAll_send() {
        return all_send;
    }

    public boolean isFollow() {
        return follow;
    }

    public boolean isSelect_send() {
        return select_send;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAll_follow(boolean all_follow) {
        this.all_follow = all_follow;
    }

    public void setAll_forward(boolean all_forward) {
        this.all_forward = all_forward;
    }

    public void setAll_notify(boolean all_notify) {
        this.all_notify = all_notify;
    }

    public void setAll_send(boolean all_send) {
        this.all_send = all_send;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDoneCrc32(long doneCrc32) {
        DoneCrc32 = doneCrc32;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public void setFoodCrc32(long foodCrc32) {
        FoodCrc32 = foodCrc32;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrd(int ord) {
        this.ord = ord;
    }

    public void setOrgCrc32(long orgCrc32) {
        OrgCrc32 = orgCrc32;
    }

    public void setSelect_dish(ArrayList<String> select_dish) {
        this.select_dish = select_dish;
    }

    public void setSelect_send(boolean select_send) {
        this.select_send = select_send;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStoreip(String storeip) {
        this.storeip = storeip;
    }
}
