package cn.torromex.appscomm.pedometer.model;

/**
 * One day of heart rate: the day's average, and (once the minute data is fetched) values as
 * "slot&rate,slot&rate" with 5-minute slots counted from 00:00. flag 1 means uploaded.
 */
public class HeartRateRecord {

    public int avgRate;
    public String date;
    public int flag;
    public String values;

    public HeartRateRecord(int avgRate, String date, int flag) {
        this.avgRate = avgRate;
        this.date = date;
        this.flag = flag;
    }
}
