package com.jaltavio.kds2.vo;

import java.util.List;

/**
 * One department's pre-stock plan for the day (REST action "prestock"): expected guests for lunch
 * and dinner, and the items to prepare.
 */
public class PreStock {
    private String deptName;

    private int ppleDinner;

    private int ppleLunch;

    private String memo;

    private int stockState;

    private List<Item> details;

    public String getDeptName() {
        return deptName;
    }

    public int getPpleDinner() {
        return ppleDinner;
    }

    public int getPpleLunch() {
        return ppleLunch;
    }

    public String getMemo() {
        return memo;
    }

    public int getStockState() {
        return stockState;
    }

    public List<Item> getDetails() {
        return details;
    }

    /**
     * A food to prepare: planned lunch and dinner quantities; once ready, the quantity stocked.
     */
    public static class Item {
        private int ID;

        private String foodName;

        private int PDinnerQty;

        private int PLunchQty;

        private boolean ready;

        private int sellQty;

        public int getID() {
            return ID;
        }

        public String getFoodName() {
            return foodName;
        }

        public int getPDinnerQty() {
            return PDinnerQty;
        }

        public int getPLunchQty() {
            return PLunchQty;
        }

        public boolean isReady() {
            return ready;
        }

        public int getSellQty() {
            return sellQty;
        }
    }
}
