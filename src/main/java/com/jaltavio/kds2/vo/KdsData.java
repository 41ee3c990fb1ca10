/*
 * Holds lists of Cate, Dish and PreStock entries plus a message, status, result, action, info and
 * uid. Defaults differ by field: foods starts as an empty list, cates and stocks start null,
 * action and info start "", and status starts 0. ForwardTask builds these with the uid constructor
 * as one result per client, such as "<ip> snd skip" or an empty uid. It never reads them back.
 */
package com.jaltavio.kds2.vo;

import java.util.ArrayList;

public class KdsData {
    private ArrayList<Cate> cates;

    /**
     * Starts as an empty list, so getFoods returns non-null unless setFoods is given null.
     */
    private ArrayList<Dish> foods = new ArrayList<>();

    private ArrayList<PreStock> stocks;

    private String msg;

    private int status = 0;

    private int result;

    private String action = "";

    private String info = "";

    private String uid;

    /**
     * Sets only uid; every other field keeps its default.
     */
    public KdsData(String uid) {
        this.uid = uid;
    }

    public KdsData() {
    }

    public String getAction() {
        return action;
    }

    public ArrayList<Cate> getCates() {
        return cates;
    }

    public ArrayList<Dish> getFoods() {
        return foods;
    }

    public String getInfo() {
        return info;
    }

    public String getMsg() {
        return msg;
    }

    public int getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public ArrayList<PreStock> getStocks() {
        return stocks;
    }

    public String getUid() {
        return uid;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCates(ArrayList<Cate> cates) {
        this.cates = cates;
    }

    public void setFoods(ArrayList<Dish> foods) {
        this.foods = foods;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStocks(ArrayList<PreStock> stocks) {
        this.stocks = stocks;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
