/*
 * Relays YSDK's sign-in, wakeup and payment callbacks to the jmsg activity; the BuglyListener side
 * adds no methods.
 */
package com.tencent.tmgp.jmsgz;

import android.util.Log;

import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YSDKCallback implements UserListener, PayListener, BuglyListener {
	private jmsg activity;

	public YSDKCallback(jmsg activity) {
		this.activity = activity;
	}

	@Override
	public void OnLoginNotify(UserLoginRet ret) {
		Log.d("YSDK", "OnLoginNotify ret=" + ret.ret + " flag=" + ret.flag);
		// Every login notify, whatever its ret, stops the waiting state before letUserLogin runs.
		activity.stopWaiting();
		activity.letUserLogin();
	}

	@Override
	public void OnWakeupNotify(UserLoginRet ret) {
		Log.d("YSDK", "OnWakeupNotify flag=" + ret.flag);
		// Only a DIFF_ACCOUNT wakeup reaches the activity; any other flag is only logged.
		if (ret.flag == UserLoginRet.DIFF_ACCOUNT) {
			activity.showDiffLogin();
		}
	}

	@Override
	public void OnPayNotify(PayRet ret) {
		Log.d("YSDK", "OnPayNotify ret=" + ret.ret + " extendInfo=" + ret.extendInfo);
		// extendInfo carries back what was passed to recharge as midasExt, so buyGood gets the
		// order the game sent.
		if (ret.ret == 0) {
			activity.buyGood(ret.extendInfo);
		}
	}
}
