package cn.torromex.appscomm.pedometer.model;

/**
 * One firmware part from the server's list. orderCode: 16 TouchPanel, 64 Picture / language
 * packs, 8 Freescale, 4 Nordic.
 */
public class DeviceModel {

    public String fileName;
    public String version;
    public boolean force;
    public byte orderCode;

    public DeviceModel(String fileName, String version, boolean force, byte orderCode) {
        this.fileName = fileName;
        this.version = version;
        this.force = force;
        this.orderCode = orderCode;
    }
}
