package cn.torromex.appscomm.pedometer.model;

/**
 * 一天的运动数据(存储的记录): numbers kept as text, as SportStore returns them.
 */
public class SportData {

    public String step;
    public String calories;
    public String distance;
    public String sporttime;

    public SportData() {
    }

    /**
     * Resets every value to "0", for a day without a stored record.
     */
    public void init(Object source, int type) {
        step = "0";
        calories = "0";
        distance = "0";
        sporttime = "0";
    }
}
