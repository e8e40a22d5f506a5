package cn.torromex.appscomm.pedometer.bluetooth;

/**
 * Protocol bytes shared by the app and the watch: frame, groups, codes and limits.
 */
public class ProtocolConstants {

    // ---- watch link, commands and pushes (owner: bluetooth) ----

    // ---- data sync and firmware transfer (owner: sync/dfu) ----

}
