/*
 * Plain bean with one private field per value, each with a getter and setter that store and return
 * it unchanged. There is no constructor and no validation.
 */
package com.jaltavio.kds2.vo;

public class Conf {
    /**
     * With no initializers, every String field here starts as null and the id, status and
     * systemtime fields start at 0, so readers must handle null. DeskInfo's strings, by contrast,
     * start as "".
     */
    private String account;
    private String conf;
    private String custom;
    private String deviceid;
    private String devicename;
    private String filterlist;
    private String forward;
    private int id;
    private int status;
    private long systemtime;

    public String getAccount() {
        return account;
    }

    public String getConf() {
        return conf;
    }

    public String getCustom() {
        return custom;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getFilterlist() {
        return filterlist;
    }

    public String getForward() {
        return forward;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public long getSystemtime() {
        return systemtime;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setFilterlist(String filterlist) {
        this.filterlist = filterlist;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSystemtime(long systemtime) {
        this.systemtime = systemtime;
    }
}
