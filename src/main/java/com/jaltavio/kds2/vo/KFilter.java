/*
 * Holds five String values with plain getters and setters: desk, food, cmd, value and doTimer.
 * There is no constructor, so all start as null. doTimer is kept as a String, so callers that need
 * a number must parse it themselves and handle null or bad text.
 */
package com.jaltavio.kds2.vo;

public class KFilter {


    private String desk;
    private String food;
    private String cmd;
    private String value;
    private String doTimer;

    public String getCmd() {
        return cmd;
    }

    public String getDesk() {
        return desk;
    }

    public String getDoTimer() {
        return doTimer;
    }

    public String getFood() {
        return food;
    }

    public String getValue() {
        return value;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setDesk(String desk) {
        this.desk = desk;
    }

    public void setDoTimer(String doTimer) {
        this.doTimer = doTimer;
    }

    public void setFood(String food) {
        this.food = food;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
