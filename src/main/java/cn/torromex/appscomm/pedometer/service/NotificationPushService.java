package cn.torromex.appscomm.pedometer.service;

/**
 * Notification push state: paused, or held while pairing.
 */
public class NotificationPushService {

    public static boolean isPaused = false;
    public static boolean isPairing = false;
}
