package com.jaltavio.rest;

import java.util.ArrayList;

/**
 * Reply of the back-office REST service (RestClient). result 1 means success; each call fills one
 * of the lists. Gson maps the JSON keys onto the field names.
 */
public class XjkData {
    private int result;

    private String msg;

    private ArrayList<Staff> staff;

    private ArrayList<Desk> desk;

    private ArrayList<Food> food;

    private ArrayList<ShelfLife> shelfLife;

    private ArrayList<SellOut> sellout;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<Staff> getStaff() {
        return staff;
    }

    public ArrayList<Desk> getDesk() {
        return desk;
    }

    public ArrayList<Food> getFood() {
        return food;
    }

    public ArrayList<ShelfLife> getShelfLife() {
        return shelfLife;
    }

    public ArrayList<SellOut> getSellout() {
        return sellout;
    }

    /**
     * An employee: card is the staff card the reader scans, ord the display order kept on the
     * device between fetches.
     */
    public static class Staff {
        private int id;

        private String name;

        private String card;

        private boolean delivery;

        private int ord;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCard() {
            return card;
        }

        public boolean isDelivery() {
            return delivery;
        }

        public int getOrd() {
            return ord;
        }

        public void setOrd(int ord) {
            this.ord = ord;
        }
    }

    /**
     * A menu item: cook time, notify time, delay, cooking order, category (or "#RRGGBB" colour)
     * and kc, the per-device orders ("K1(3),K2(1)").
     */
    public static class Food {
        private String name;

        private String unit;

        private String cate;

        private String kc;

        private int cook_ord;

        private int cook_t;

        private int notify;

        private int delay;

        public String getName() {
            return name;
        }

        public String getUnit() {
            return unit;
        }

        public String getCate() {
            return cate;
        }

        public String getKc() {
            return kc;
        }

        public int getCook_ord() {
            return cook_ord;
        }

        public int getCook_t() {
            return cook_t;
        }

        public int getNotify() {
            return notify;
        }

        public int getDelay() {
            return delay;
        }

        /**
         * Cook time for a quantity: cook_t per portion, at least one portion.
         */
        public int getCook_t_qty(Float qty) {
            if (qty == null || qty <= 1) {
                return cook_t;
            }
            return Math.round(cook_t * qty);
        }
    }

    /**
     * A desk: cook_order above 0 becomes its dishes' fs, -1 hides them; all_time is their timeout.
     */
    public static class Desk {
        private String name;

        private String code;

        private int cook_order;

        private int all_time;

        private String first_time;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public int getCook_order() {
            return cook_order;
        }

        public int getAll_time() {
            return all_time;
        }

        public String getFirst_time() {
            return first_time;
        }
    }

    /**
     * A shelf-life label item; seq and print_time are set on the copy that is printed.
     */
    public static class ShelfLife {
        private int id;

        private String name;

        private String unit;

        private String cate;

        private String storage;

        private float shelf_life;

        private float optimal_time;

        private float qty;

        private int seq;

        private String print_time;

        public ShelfLife(ShelfLife o) {
            this.id = o.id;
            this.name = o.name;
            this.unit = o.unit;
            this.cate = o.cate;
            this.storage = o.storage;
            this.shelf_life = o.shelf_life;
            this.optimal_time = o.optimal_time;
            this.qty = o.qty;
            this.seq = o.seq;
            this.print_time = o.print_time;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUnit() {
            return unit;
        }

        public String getCate() {
            return cate;
        }

        public String getStorage() {
            return storage;
        }

        public float getShelf_life() {
            return shelf_life;
        }

        public float getOptimal_time() {
            return optimal_time;
        }

        public float getQty() {
            return qty;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getPrint_time() {
            return print_time;
        }

        public void setPrint_time(String print_time) {
            this.print_time = print_time;
        }
    }

    /**
     * A sold-out or limited item: soldQty is the quantity left (0 = sold out), beginTime the time
     * it was set in milliseconds, unit3 the food's unit.
     */
    public static class SellOut {
        private String id;

        private String foodName;

        private String unit3;

        private float soldQty;

        private long beginTime;

        private String note;

        public SellOut(String id, String name) {
            this.id = id;
            this.foodName = name;
        }

        public SellOut(Food food) {
            this.foodName = food.getName();
            this.unit3 = food.getUnit();
        }

        public String getFoodName() {
            return foodName;
        }

        public String getUnit3() {
            return unit3;
        }

        public float getSoldQty() {
            return soldQty;
        }

        public void setSoldQty(float soldQty) {
            this.soldQty = soldQty;
        }

        public long getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(long beginTime) {
            this.beginTime = beginTime;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }
}
