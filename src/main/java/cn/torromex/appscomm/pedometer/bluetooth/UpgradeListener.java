package cn.torromex.appscomm.pedometer.bluetooth;

/**
 * 设备升级接口
 */

public interface UpgradeListener {

    /**
     * 升级结果
     *
     * @param isOk true 成功,false 失败
     */
    void upgradeResult(boolean isOk);

    /**
     * 当前升级进度的最大值
     *
     * @param max 最大值
     */
    void curUpgradeMax(int max);

    /**
     * 当前升级的进度
     *
     * @param progress 升级的进度
     */
    void curUpgradeProgress(int progress);
}
