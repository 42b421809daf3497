// Stand-in for Tencent's YSDK sign-in and billing service (not rebuilt): a sign-in gives a fresh
// account at once, and recharge answers unpaid unless a test has called setPaid(true).
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

public class YSDKApi {
	public static UserListener userListener;
	public static BuglyListener buglyListener;
	public static IScreenImageCapturer screenCapturer;
	private static UserLoginRet record = null;
	private static boolean paid = false;

	public static void onCreate(Activity activity) {}
	public static void onRestart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public static void setUserListener(UserListener listener) {
		userListener = listener;
	}

	public static void setBuglyListener(BuglyListener listener) {
		buglyListener = listener;
	}

	public static void setScreenCapturer(IScreenImageCapturer capturer) {
		screenCapturer = capturer;
	}

	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	/**
	 * Unlike YSDK, whose login goes through the QQ or WeChat sign-in before reporting, this stub
	 * never leaves the app.
	 */
	public static void login(ePlatform platform) {
		record = new UserLoginRet();
		record.ret = 0;
		record.flag = 0;
		record.platform = platform.val();
		record.open_id = UUID.randomUUID().toString();
		record.accessToken = UUID.randomUUID().toString();
		record.payToken = UUID.randomUUID().toString();
		final UserLoginRet ret = new UserLoginRet();
		getLoginRecord(ret);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				userListener.OnLoginNotify(ret);
			}
		});
	}

	public static int getLoginRecord(UserLoginRet ret) {
		UserLoginRet from = record != null ? record : new UserLoginRet();
		ret.ret = from.ret;
		ret.flag = from.flag;
		ret.platform = from.platform;
		ret.open_id = from.open_id;
		ret.msg = from.msg;
		ret.pf = from.pf;
		ret.pf_key = from.pf_key;
		ret.accessToken = from.accessToken;
		ret.payToken = from.payToken;
		return ret.platform;
	}

	public static void logout() {
		record = null;
	}

	public static void handleIntent(Intent intent) {
		String openid = intent.getStringExtra("openid");
		int platform = intent.getIntExtra("platform", ePlatform.None.val());
		if (record != null && openid != null
				&& (!openid.equals(record.open_id) || platform != record.platform)) {
			UserLoginRet ret = new UserLoginRet();
			ret.ret = 0;
			ret.flag = UserLoginRet.DIFF_ACCOUNT;
			ret.platform = platform;
			ret.open_id = openid;
			userListener.OnWakeupNotify(ret);
		}
	}

	public static void recharge(String zoneId, String saveValue, boolean isCanChange,
			byte[] appResData, String midasExt, final PayListener listener) {
		Log.d("YSDK", "recharge " + saveValue + " in zone " + zoneId + ", icon of "
				+ appResData.length + " bytes");
		final PayRet ret = new PayRet();
		ret.ret = paid ? 0 : 1;
		ret.extendInfo = midasExt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.OnPayNotify(ret);
			}
		});
	}
}
