/*
 * Describes one desk. It holds its id, name, room id, capacity, code, current dish id, state
 * string, dish time, an mCantId value, a bill id and a delay status. The constants hold a table
 * name and three column names. Every String field starts as "", the state starts as "1" and the
 * delay status as NORMAL. Getters therefore return "" rather than null unless a setter or the
 * constructor passes null.
 */
package com.jaltavio.kds2.vo;

public class DeskInfo {
    public static final String TABLE_NAME = "desk_info";
    public static final String DESK_ID = "desk_id";
    public static final String DESK_NAME = "desk_name";
    public static final String ROOM_ID = "room_id";

    /**
     * Four delay states; a new DeskInfo starts at NORMAL, not FREE.
     */
    public enum DelayStatus{
        FREE, //这个是空闲
        NORMAL,
        TIMEOUT_FIRST,
        TIMEOUT_INTERVAL
    }

    private String id="";
    private String name="";
    private String roomId="";
    private int capacity=0;
    private String code="";
    /**
     * Public and also reachable through getmCurrDishid/setmCurrDishid, so it can change without
     * going through the setter.
     */
    public String mCurrDishid="";
    private String mDeskState="1";
    private String mDishTime="";
    private String mCantId = "";
    private DelayStatus delayStatus=DelayStatus.NORMAL;

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    /**
     * Declared below its accessors but still set to "" before any constructor body runs, because
     * field initializers run first.
     */
    private String billid="";

    /**
     * Sets seven fields. mDishTime, mCantId, billid and delayStatus keep their defaults, so a desk
     * built here starts NORMAL with an empty bill id.
     */
    public DeskInfo(String id, String name, String roomId, int capacity, String code,String dishid,String state) {
        this.id = id;
        this.name = name;
        this.roomId = roomId;
        this.capacity = capacity;
        this.code = code;
        this.mCurrDishid=dishid;
        this.mDeskState=state;
    }

    public DeskInfo() {
        super();
    }

    public int getCapacity() {
        return capacity;
    }

    public String getCode() {
        return code;
    }

    public DelayStatus getDelayStatus() {
        return delayStatus;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getmCantId() {
        return mCantId;
    }

    public String getmCurrDishid() {
        return mCurrDishid;
    }

    public String getmDeskState() {
        return mDeskState;
    }

    public String getmDishTime() {
        return mDishTime;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDelayStatus(DelayStatus delayStatus) {
        this.delayStatus = delayStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setmCantId(String mCantId) {
        this.mCantId = mCantId;
    }

    public void setmCurrDishid(String mCurrDishid) {
        this.mCurrDishid = mCurrDishid;
    }

    public void setmDeskState(String mDeskState) {
        this.mDeskState = mDeskState;
    }

    public void setmDishTime(String mDishTime) {
        this.mDishTime = mDishTime;
    }
}
