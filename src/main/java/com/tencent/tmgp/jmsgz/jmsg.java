/*
 * Runs the Cocos2d-x game activity and serves as the Java side for script calls. The public
 * methods that take a JSONObject cover login, payment, notifications, video, restarts and updates,
 * and they answer by sending a named callback with a JSON payload through AndroidJSBHelper, mostly
 * via the 100 ms delayed SendMessageToJS. YSDK handles login, recharge and sharing, and most
 * lifecycle events are forwarded to it; UMGameAgent gets resume, pause and the player level. The
 * static mActivity lets only one instance do SDK setup; any other instance finishes at once. The
 * update path downloads an APK to external storage, checks its package name and signatures against
 * the installed app, then starts the installer and kills the process.
 */
package com.tencent.tmgp.jmsgz;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.easyjsb.classes.AndroidJSBHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.umeng.analytics.game.UMGameAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VideoView.OnFinishListener so that playVideo can register this activity and get
 * onVideoFinish when a clip ends.
 */
public class jmsg extends Cocos2dxActivity implements VideoView.OnFinishListener {
	/**
	 * Records the instance that did the SDK setup. onCreate compares against it to reject
	 * duplicates, and onDestroy clears it only for that same instance.
	 */
	private static Activity mActivity = null;

	protected static int platform = ePlatform.None.val();
	/**
	 * Holds the window's decor view, taken in onCreate. playVideo adds the VideoView to it and
	 * onVideoFinish removes it.
	 */
	private ViewGroup group;
	/**
	 * Holds the video view currently attached. playVideo replaces it on every call and
	 * onVideoFinish sets it back to null.
	 */
	private VideoView videoView;

	// auto login waiting dialog
	public static ProgressDialog mAutoLoginWaitingDlg;
	/**
	 * Set to this in onCreate. playMp4 and showUrl skip their work while it is null, and
	 * installAPK starts the installer through it.
	 */
	private jmsg instance;

	static {
		// Loads the native game library in a static initializer, when the class loads and before
		// any instance is created.
		System.loadLibrary("cocos2djs");
	}
	PowerManager powerManager = null;
	/**
	 * Created in onCreate as a full wake lock, acquired in onResume and released in onPause. The
	 * screen is held on only while the activity is in the foreground, so those two calls must stay
	 * paired.
	 */
	PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidNDKHelper.SetNDKReciever(this);
		this.instance=this;

		this.powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

		group = (ViewGroup)getWindow().getDecorView();

		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(this);

		// Must be set before downloadAPK or installAPK runs, because both build the APK path from
		// it. new File(parent, null) throws NullPointerException.
		Update_APKName = "jmsg.apk";
		// Only the first instance, or the recorded one again, sets up YSDK. A different instance
		// arriving while one is recorded takes the else branch.
		if (mActivity == null || mActivity.equals(this)) {
			mActivity = this;
			// Setup order is the SDK's onCreate, then the launch intent, then the user and crash
			// listeners, each listener getting its own YSDKCallback bound to this activity.
			YSDKApi.onCreate(this);
			YSDKApi.handleIntent(getIntent());
			YSDKApi.setUserListener(new YSDKCallback(this)); // user
			YSDKApi.setBuglyListener(new YSDKCallback(this)); // bugly

			YSDKApi
					.setScreenCapturer(new IScreenImageCapturer() {// 截屏实现
						@Override
						public Bitmap caputureImage() {
							// Builds a share screenshot from the decor view's drawing cache with
							// the status bar cut off. For example, on a 1080x1920 display with
							// frame.top 72, the bitmap is 1080 wide and 1848 high, starting at row
							// 72.
							View v = getWindow().getDecorView();
							v.setDrawingCacheEnabled(true);
							v.buildDrawingCache();
							// 获取状态栏高度
							Rect frame = new Rect();
							v.getWindowVisibleDisplayFrame(frame);
							int statusBarHeight = frame.top;

							// 获取屏幕长和高
							WindowManager wm = jmsg.this.getWindowManager();
							DisplayMetrics metrics = new DisplayMetrics();
							wm.getDefaultDisplay().getMetrics(metrics);
							int width = metrics.widthPixels;
							int height = metrics.heightPixels;

							// 去掉状态栏
							Bitmap b = Bitmap.createBitmap(v.getDrawingCache(),
									0, statusBarHeight, width, height
											- statusBarHeight);
							// The drawing cache is destroyed and switched off once the crop is
							// made, leaving the view as it was before the capture.
							v.destroyDrawingCache();
							v.setDrawingCacheEnabled(false);
							return b;
						}
					});
			// 设置分享回流
			ShareApi.getInstance().regShareCallBack(new ShareCallBack() {
				@Override
				public void onSuccess(ShareRet info) {
					Log.d(
							"Share",
							"分享成功！  " + "分享路径："
									+ info.shareType.name() + " 透传信息："
									+ info.extInfo);
				}

				@Override
				public void onError(ShareRet info) {
					Log.d(
							"Share",
							"分享失败  " + "分享路径：" + info.shareType.name()
									+ " 错误码：" + info.retCode + " 错误信息："
									+ info.retMsg + " 透传信息：" + info.extInfo);
				}

				@Override
				public void onCancel(ShareRet info) {
					Log.d(
							"Share",
							"分享用户取消！  " + "分享路径："
									+ info.shareType.name() + " 透传信息："
									+ info.extInfo);
				}
			});

		} else {
			Log.d(TAG, "Warning!Reduplicate game activity was detected."
					+ "Activity will finish immediately.");
			// The duplicate instance still passes its intent to YSDK before finish() closes it. It
			// skipped every other setup step.
			YSDKApi.handleIntent(getIntent());
			finish();
		}

	}

	/**
	 * Reads the UMENG_CHANNEL meta-data value and falls back to MOANT_CHANNEL when that is null or
	 * empty. If neither key exists, the result is null, because Bundle.getString returns null for
	 * a missing key.
	 */
	public String getChannel(){
		String msg="";
		try {
			msg=getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
		}
		try {
			if(msg==null || msg.isEmpty()){
				msg=getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("MOANT_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return msg;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent");
		super.onNewIntent(intent);
		YSDKApi.handleIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		YSDKApi.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		YSDKApi.onRestart(this); // YSDK标准接口
	}

	@Override
	protected void onResume() {
		super.onResume();
		YSDKApi.onResume(this); // YSDK标准接口
		UMGameAgent.onResume(this);
		this.wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		YSDKApi.onPause(this); // YSDK标准接口
		UMGameAgent.onPause(this);
		this.wakeLock.release();
	}

	@Override
	protected void onStop() {
		super.onStop();
		YSDKApi.onStop(this); // YSDK标准接口
	}

	/**
	 * An instance field initializer runs during construction, so this tag is already set when
	 * onCreate logs with it.
	 */
	private String TAG = "YSDK";
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compares with the recorded instance so that a duplicate being destroyed does not clear
		// the live one.
		if (this.equals(mActivity)) {
			mActivity = null;
		}

		YSDKApi.onDestroy(this); // YSDK标准接口
	}

	/**
	 * Starts a QQ login and shows the waiting dialog only when getPlatform reports no logged-in
	 * platform. Otherwise it only logs.
	 */
	public void loginQQ(JSONObject prms) {
		ePlatform pf = getPlatform();
		if (ePlatform.None == pf) {
			YSDKApi.login(ePlatform.QQ);
			startWaiting();
		} else {
			Log.d(TAG, "QQ登录中~~~");
		}
	}

	/**
	 * Same flow as loginQQ, but for ePlatform.WX.
	 */
	public void loginWX(JSONObject prms) {
		ePlatform pf = getPlatform();
		if (ePlatform.None == pf) {
			YSDKApi.login(ePlatform.WX);
			startWaiting();
		} else {
			Log.d(TAG, "微信登录中~~~");
		}
	}

	/**
	 * Dialogs are built on the UI thread. stopWaiting runs first, and because runOnUiThread
	 * executes at once when already on the UI thread, the old dialog is dismissed before the
	 * static field is replaced.
	 */
	public void startWaiting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "startWaiting");
				stopWaiting(); // 停止当前的等待
				mAutoLoginWaitingDlg = new ProgressDialog(jmsg.this);

				mAutoLoginWaitingDlg.setTitle("登录中...");
				mAutoLoginWaitingDlg.show();
			}
		});
	}

	/**
	 * Does nothing when there is no dialog or it is already hidden.
	 */
	public void stopWaiting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "stopWaiting");
				if (mAutoLoginWaitingDlg != null
						&& mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
				}
			}
		});
	}

	/**
	 * Sends the stored login record's tokens, openid, flag, msg, pf and pf_key to cbLogin. status
	 * is always "1", and platform is the return value of getLoginRecord, not ret.platform.
	 */
	public void login(JSONObject prms) {
		UserLoginRet ret = new UserLoginRet();
		int platform = YSDKApi.getLoginRecord(ret);
		String accessToken = ret.getAccessToken();
		String payToken = ret.getPayToken();
		String openid = ret.open_id;
		int flag = ret.flag;
		String msg = ret.msg;
		String pf = ret.pf;
		String pf_key = ret.pf_key;

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "1");
			jsonObj.put("accessToken", accessToken);
			jsonObj.put("payToken", payToken);
			jsonObj.put("openid", openid);
			jsonObj.put("flag", flag);
			jsonObj.put("msg", msg);
			jsonObj.put("pf", pf);
			jsonObj.put("pf_key", pf_key);
			jsonObj.put("platform", platform);

			Log.d(TAG, "login flag=" + flag + " platform=" + platform);

			SendMessageToJS("cbLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * status is the string "1" when the record's ret is 0, and "2" for any other value.
	 */
	public void autoLogin(JSONObject prms) {
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);
		String code = "2";
		if (ret.ret == 0) {
			code = "1";
		}

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", code);
			Log.d(TAG, jsonObj.toString());
			SendMessageToJS("cbAutoLogin", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A nonzero ret leads to letUserLogout, which sends cbLogout with status "2". Otherwise
	 * cbAutoLogin gets status as the number 1, where autoLogin sends a string.
	 */
	public void letUserLogin() {
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);

		Log.d(TAG, "flag: " + ret.flag);
		Log.d(TAG, "platform: " + ret.platform);

		if (ret.ret != 0) {
			Log.d(TAG, "UserLogin error!!!");
			this.letUserLogout();
		} else {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("status", 1);
				Log.d(TAG, jsonObj.toString());
				SendMessageToJS("cbAutoLogin", jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void showToastTips(final String tips) {
		Toast toast = Toast.makeText(this, tips, Toast.LENGTH_LONG);
		toast.show();
	}

	// 已登录时返回登录的平台类型，否则返回ePlatform.None
	public ePlatform getPlatform() {
		// Only flag is checked. A record with flag 0 maps its platform value through
		// ePlatform.getEnum whatever its ret is.
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);

		if (ret.flag == 0) {
			return ePlatform.getEnum(ret.platform);
		}
		return ePlatform.None;
	}

	public void logout(JSONObject prms) {
		Log.d(TAG, "logout....");
		YSDKApi.logout();

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "2");
			Log.d(TAG, jsonObj.toString());
			SendMessageToJS("cbLogout", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does the same SDK logout and sends the same cbLogout payload as logout, without its log
	 * line. letUserLogin and showDiffLogin call it.
	 */
	public void letUserLogout() {
		YSDKApi.logout();
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "2");
			Log.d(TAG, jsonObj.toString());
			SendMessageToJS("cbLogout", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast, then forces a logout through letUserLogout.
	 */
	public void showDiffLogin() {
		showToastTips("你当前拉起的账号与你本地的账号不一致，请重新登录");
		this.letUserLogout();
	}

	/**
	 * Sends the same token fields as login to cbGetCharge, but without status, flag or msg.
	 */
	public void getCharge(JSONObject prms) {
		UserLoginRet ret = new UserLoginRet();
		int platform = YSDKApi.getLoginRecord(ret);

		String accessToken = ret.getAccessToken();
		String payToken = ret.getPayToken();
		String openid = ret.open_id;
		String pf = ret.pf;
		String pf_key = ret.pf_key;

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("accessToken", accessToken);
			jsonObj.put("payToken", payToken);
			jsonObj.put("openid", openid);
			jsonObj.put("pf", pf);
			jsonObj.put("pf_key", pf_key);
			jsonObj.put("platform", platform);

			Log.d(TAG, "getCharge platform=" + platform);

			SendMessageToJS("cbGetCharge", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void pay(JSONObject prms) {
		Log.d(TAG, "pay....");
		// optString gives "" when orderid or price is missing.
		String order = prms.optString("orderid");
		String price = prms.optString("price");
		// The bundled sample_yuanbao drawable is encoded as PNG, for which the quality argument is
		// ignored. The bytes go to YSDKApi.recharge with "1", the price string, false and the
		// order id, and the result arrives at a new YSDKCallback.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.sample_yuanbao);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] appResData = baos.toByteArray();

		YSDKApi.recharge("1", price, false, appResData, order,
				new YSDKCallback(this));
	}

	public void buyGood(String extendInfo) {
		// A non-numeric extendInfo throws NumberFormatException before anything is sent. For
		// example, "42" gives {"status":"1","order":42}.
		int order = Integer.parseInt(extendInfo);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", "1");
			jsonObj.put("order", order);

			SendMessageToJS("buyGoods", jsonObj);
			Log.d(TAG, "tencent pay order =" + order);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// jmsg should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	public void sdkInit(JSONObject prms) {
		// Replies to cbInit with a null payload. YSDK was already set up in onCreate.
		SendMessageToJS("cbInit", null);
	}

	/**
	 * Sends the fixed data value and the manifest channel as subChannel. getCid sends the same
	 * payload under jsbcall_getCid.
	 */
	public void getChannel(JSONObject prms) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("data", "SG_FL");
			jsonObj.put("subChannel", getChannel());
			SendMessageToJS("jsbcall_getChannel", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getCid(JSONObject prms) {
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("data", "SG_FL");
			jsonObj.put("subChannel", getChannel());
			SendMessageToJS("jsbcall_getCid", jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setNotify(JSONObject prms) {
		Calendar cal = Calendar.getInstance();
		// delay is in seconds and is multiplied in int arithmetic. "60" gives now plus 60000 ms,
		// while values above 2147483 wrap before they are added. A missing or non-numeric delay
		// makes parseInt throw.
		cal.setTimeInMillis(System.currentTimeMillis()
				+ Integer.parseInt(prms.optString("delay")) * 1000);
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setClass(this, NotificationReceiver.class);
		intent.putExtra("id", prms.optString("id"));
		intent.putExtra("showIfOnTop", prms.optString("showIfOnTop"));
		intent.putExtra("title", prms.optString("title"));
		intent.putExtra("content", prms.optString("content"));

		Log.d("setNotify", "time=" + cal.getTimeInMillis());
		Log.d("setNotify", "showIfOnTop=" + prms.optString("showIfOnTop"));
		Log.d("setNotify", "title=" + prms.optString("title"));
		Log.d("setNotify", "content=" + prms.optString("content"));

		// The numeric id is the request code. With FLAG_UPDATE_CURRENT, setting the same id again
		// updates the extras, and AlarmManager.set replaces the earlier alarm for that
		// PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(this, Integer.parseInt(prms.optString("id")),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) (this
				.getSystemService(Context.ALARM_SERVICE));
		// A one-shot RTC_WAKEUP alarm at the computed wall-clock time delivers the broadcast to
		// NotificationReceiver.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	}

	public void playMp4(final JSONObject prms) {
		if (this.instance!=null){
			this.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("playMp4",prms.toString());

						// Appends the extension to the url field, so "intro" becomes "intro.mp4",
						// which is then opened from assets. A missing url key throws
						// JSONException, which is only printed.
						String fileName= prms.get("url").toString()+".mp4";

						Log.d("playMp4",fileName);
						jmsg.this.instance.playVideo(fileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Must run on the UI thread because it adds a view; playMp4 posts it there. If opening the
	 * asset fails, the IOException is printed and the empty view is still added.
	 */
	public void playVideo(final String fileName) {
		videoView = new VideoView(this);
		videoView.setOnFinishListener(jmsg.this);
		try {
			AssetFileDescriptor fd= this.getAssets().openFd(fileName);
			videoView.setVideo(fd);

		} catch (IOException e) {
			e.printStackTrace();
		}

		//グループにVideoViewを追加
		group.addView(videoView);
		//追加直後からSurfaceViewを気にするようにして、GLViewを最下にする。
		videoView.setZOrderMediaOverlay(true);//これを呼んだら最下に

		JSONObject obj = new JSONObject();
		try {
			obj.put("status", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// cbPlay is sent straight away, right after the view is added and not when playback ends.
		// The end is reported later as cbPlayMp4.
		AndroidJSBHelper.SendMessageToJS(this, "cbPlay", obj);
	}
	@Override
	public void onVideoFinish(){
		group.removeView(videoView);
		videoView=null;
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidJSBHelper.SendMessageToJS(this, "cbPlayMp4", obj);
	}

	public void exit(JSONObject prms) {
		Log.d("JSB", "exit....");
		// finish() only requests that the activity close; System.exit(0) then ends the process at
		// once.
		finish();
		System.exit(0);
	}

	public void setUMeng(JSONObject prms) {
		Log.d("JSB", "setUMeng....");

		// optInt gives 0 when lv is absent or not numeric.
		UMGameAgent.setPlayerLevel(prms.optInt("lv"));
	}

	public void tdSetAccount(JSONObject prms) {
		Log.d("JSB", "tdSetAccount....");
	}

	public void restart(JSONObject prms) {
		Log.d("JSB", "restart....");

		Intent mStartActivity = new Intent(this, jmsg.class);
		int mPendingIntentId = 12324586;
		// FLAG_CANCEL_CURRENT cancels any earlier pending relaunch with this request code before
		// the new one is made.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm 500 ms ahead relaunches this activity after System.exit(0) ends the
		// process. RTC, unlike RTC_WAKEUP, does not wake the device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
				mPendingIntent);
		System.exit(0);

	}

	public void openurl(JSONObject prms) {
		Log.d("JSB", "openurl...." + prms.optString("url"));

		Uri uri = Uri.parse(prms.optString("url"));

		Intent it = new Intent(Intent.ACTION_VIEW, uri);

		// startActivity throws ActivityNotFoundException when no installed app handles the parsed
		// URI, for example an empty url.
		startActivity(it);
	}

	public void willExit(JSONObject prms) {
		Log.d("JSB", "willExit....");
	}

	public void SendMessageToJS(final String callback, final JSONObject prms) {
		Log.d(TAG, "SendMessageToJS");

		// new Handler() binds to the calling thread's Looper and throws if that thread has none.
		// The message is sent 100 ms later, and prms may be null, as sdkInit passes.
		new Handler().postDelayed(new Runnable() {
		     public void run() {
				 AndroidJSBHelper.SendMessageToJS(jmsg.getContext(), callback, prms);
		     }
		 }, 100);
	}

	/**
	 * downloadAPK sets the link and the save path, and onCreate sets the name. The download thread
	 * and installAPK read them afterwards.
	 */
	private String Update_link, Update_SavePath, Update_APKName;

	/**
	 * Does nothing if the APK is missing. A file that fails the signature check is deleted, so the
	 * next downloadAPK downloads again instead of retrying it.
	 */
	public void installAPK() {
		File apkfile = new File(Update_SavePath, Update_APKName);
		if (apkfile.exists()) {
			if (!isSignedLikeThisApp(apkfile)) {
				Log.d(TAG, "update package signature mismatch");
				apkfile.delete();
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			instance.startActivity(i);
			// Ends this process right after the installer activity is started.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Returns true only if the archive parses, names this package and has at least one signature,
	 * and its signature array equals the installed app's element by element and in the same order.
	 */
	private boolean isSignedLikeThisApp(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void downloadAPK(JSONObject prms) {

		Update_link = prms.optString("pack");


		// The files go to "myupdate/" under external storage. mkdir below creates only that last
		// directory.
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		 Update_SavePath = sdpath+"myupdate/";

		File apkfile = new File(Update_SavePath, Update_APKName);
		// 已下载过则直接安装
		if (apkfile.exists()) {
			installAPK();
		} else {
			new Thread() {
				public void run() {
					try {
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {

							URL url = new URL(Update_link);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();

							// Uses a 3-second connect timeout and does not follow redirects, so a
							// redirect response yields no APK body.
							conn.setConnectTimeout(3000);

							conn.setInstanceFollowRedirects(false);
							conn.connect();
							conn.getContentLength();

							InputStream is = conn.getInputStream();

							File file = new File(Update_SavePath);

							if (!file.exists()) {
								file.mkdir();
							}
							File apkFile = new File(Update_SavePath, Update_APKName);
							// Both streams are closed also when the transfer fails; closing the
							// input stream releases the connection.
							try (is; FileOutputStream fos = new FileOutputStream(apkFile)) {
								int count = 0;
								byte buf[] = new byte[1024];

								do {
									int numread = is.read(buf);
									count += numread;

									// read returns -1 at end of stream. Any value of 0 or below
									// ends the loop and calls installAPK from this background
									// thread.
									if (numread <= 0) {
										installAPK();
										break;
									}
									fos.write(buf, 0, numread);

								}

								while (true);
							}

						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}.start();
		}
	}

	/**
	 * Sends versionName as cbGetVersion. Any exception, including a failed package lookup, is
	 * printed and no callback is sent.
	 */
	public void getVersion(JSONObject prms) {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("version", info.versionName);
			SendMessageToJS("cbGetVersion", jsonObj);

			Log.d(TAG, "new version=" + info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showUrl(final JSONObject prms) {
		Log.d(TAG, "webView" + prms.optString("url"));
		if (instance!=null)
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A missing url key throws JSONException, which is printed, and no dialog
						// opens.
						String payUrl=prms.get("url").toString();
						WebDialog payDialog = new WebDialog(jmsg.this.instance, payUrl);
						payDialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Unlike most public methods here it takes no JSONObject. It sends paySuccess with status "1".
	 */
	public void paySuccess() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status","1");
			SendMessageToJS("paySuccess", jsonObj);


			Log.d(TAG, "web pay success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
