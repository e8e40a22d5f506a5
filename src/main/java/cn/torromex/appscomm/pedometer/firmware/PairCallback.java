/*
 * Stores the outcome of the pair upload. A nonzero code keeps the bind pending so submitPending
 * resends it, and any response clears the pending unbind.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

class PairCallback extends NetCallback {

    final PairingManager owner;

    PairCallback(PairingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        Logger.log(PairingManager.TAG, "绑定 code : " + code + " result : " + result);
        Prefs.put("is_need_submit_bind", code != 0);
        Prefs.put("is_need_submit_unbind", false);
    }
}
