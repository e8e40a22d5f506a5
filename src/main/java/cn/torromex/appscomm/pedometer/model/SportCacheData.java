package cn.torromex.appscomm.pedometer.model;

/**
 * 当天缓存的运动数据: the totals of the day in progress, from SportCacheStore.
 */
public class SportCacheData {

    public int step;
    public int calories;
    public int distance;
    public int sporttime;
}
