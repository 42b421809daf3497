/*
 * Robolectric tests that drive jmsg the way the game engine does. call hands a method name and
 * JSON to AndroidNDKHelper, then idles the main looper so the posted call and any callbacks it
 * posts in turn can run. js then reads back the newest callback logged under "JS". Each test
 * builds a fresh activity in start and tears it down in stop, which also clears YSDKApi's static
 * record and paid flag. The download tests serve a file on loopback and poll with await, because
 * their result arrives without further idling of the main looper.
 */
package com.tencent.tmgp.jmsgz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.HttpServer;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JmsgTest {
	private ActivityController<jmsg> controller;
	private jmsg activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so each test begins with
		// the wake lock held and the GL view shown.
		controller = Robolectric.buildActivity(jmsg.class).setup();
		activity = controller.get();
	}

	// the stand-in's record and jmsg's mActivity are static and outlive a test
	@After
	public void stop() {
		controller.pause().stop().destroy();
		// Clearing the sign-in keeps one test's login from turning the next test's login into a
		// no-op, as loginWhileSignedInStartsNone shows happens while signed in.
		YSDKApi.logout();
		YSDKApi.setPaid(false);
	}

	private static void call(String method, String json) throws Exception {
		AndroidNDKHelper.ReceiveCppMessage(method, new JSONObject(json));
		// ReceiveCppMessage only posts to the main looper, so nothing has run before this idle.
		// One second covers the call and follow-ups it posts, such as OnLoginNotify.
		idle(1);
	}

	private static void idle(int seconds) {
		// idleFor advances the clock, so delayed posts and alarms that fall due within the span
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	// the data of the last JS callback of that name
	private static JSONObject js(String callback) throws Exception {
		List<String> messages = logs("JS");
		for (int i = messages.size() - 1; i >= 0; i--) {
			// The trailing space keeps cbPlay from matching cbPlayMp4. The substring drops the
			// name and the space, so for "cbInit {...}" parsing starts at index 7.
			if (messages.get(i).startsWith(callback + " ")) {
				return new JSONObject(messages.get(i).substring(callback.length() + 1));
			}
		}
		return null;
	}

	private static UserLoginRet record() {
		UserLoginRet ret = new UserLoginRet();
		// With nobody signed in, the copy keeps UserLoginRet's defaults, ret 1 and platform 0.
		YSDKApi.getLoginRecord(ret);
		return ret;
	}

	private Intent started() {
		// Each call consumes one started intent and gives null once none is left.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startsWithGlViewAndHoldsWakeLockWhileResumed() {
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
				instanceof Cocos2dxGLSurfaceView);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The wake lock follows the activity: it is released on pause and acquired again on
		// resume.
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void secondInstanceHandsItsIntentToYsdkAndFinishes() throws Exception {
		// Signing in first makes the second instance's openid "other" a different account.
		call("loginQQ", "{}");
		Intent wakeup = new Intent().putExtra("platform", ePlatform.WX.val()).putExtra("openid", "other");
		ActivityController<jmsg> second = Robolectric.buildActivity(jmsg.class, wakeup).setup();
		assertTrue(second.get().isFinishing());
		assertFalse(activity.isFinishing());
		// Idling lets the wakeup raised from the second instance reach the first, which then logs
		// out with status "2".
		idle(1);
		assertEquals("2", js("cbLogout").getString("status"));
		second.pause().stop().destroy();
	}

	@Test
	public void sdkInitAnswersCbInit() throws Exception {
		call("sdkInit", "{}");
		// Null params are logged as "cbInit null", which JSONObject cannot parse, so this checks
		// the raw log instead of js.
		assertTrue(logs("JS").contains("cbInit null"));
	}

	@Test
	public void loginQQWaitsForTheSignInAndReportsIt() throws Exception {
		AndroidNDKHelper.ReceiveCppMessage("loginQQ", new JSONObject());
		// runOneTask runs only the posted loginQQ and leaves the OnLoginNotify that YSDKApi.login
		// posts queued, so the waiting dialog is seen before sign-in finishes.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		idle(1);
		assertFalse(waiting.isShowing());
		// cbAutoLogin carries status here as the number 1, not the string "1".
		assertEquals(1, js("cbAutoLogin").get("status"));
		assertEquals(ePlatform.QQ.val(), record().platform);
	}

	@Test
	public void loginWhileSignedInStartsNone() throws Exception {
		call("loginWX", "{}");
		String openid = record().open_id;
		assertEquals(ePlatform.WX.val(), record().platform);
		Dialog waiting = ShadowDialog.getLatestDialog();
		call("loginQQ", "{}");
		// The same dialog means no new waiting dialog. Because each sign-in makes a random openid,
		// an unchanged openid means no new sign-in took place.
		assertSame(waiting, ShadowDialog.getLatestDialog());
		assertEquals(openid, record().open_id);
	}

	@Test
	public void failedLoginNotifyLogsOut() throws Exception {
		// Feeding the default record straight to the listener simulates a failed sign-in.
		YSDKApi.userListener.OnLoginNotify(record());
		idle(1);
		assertEquals("2", js("cbLogout").getString("status"));
	}

	@Test
	public void loginAutoLoginAndGetChargeReportTheRecord() throws Exception {
		// Before any sign-in autoLogin reports status "2".
		call("autoLogin", "{}");
		assertEquals("2", js("cbAutoLogin").getString("status"));
		call("loginQQ", "{}");
		UserLoginRet ret = record();
		call("login", "{}");
		call("autoLogin", "{}");
		call("getCharge", "{}");
		// Comparing toString() also checks the field order, since Android's JSONObject keeps
		// insertion order.
		assertEquals(new JSONObject().put("status", "1").put("accessToken", ret.getAccessToken())
				.put("payToken", ret.getPayToken()).put("openid", ret.open_id).put("flag", 0).put("msg", "")
				.put("pf", "").put("pf_key", "").put("platform", ePlatform.QQ.val()).toString(),
				js("cbLogin").toString());
		assertEquals("1", js("cbAutoLogin").getString("status"));
		assertEquals(ret.getPayToken(), js("cbGetCharge").getString("payToken"));
		assertEquals(ePlatform.QQ.val(), js("cbGetCharge").getInt("platform"));
	}

	@Test
	public void logoutDropsTheRecord() throws Exception {
		call("loginQQ", "{}");
		call("logout", "{}");
		assertEquals("2", js("cbLogout").getString("status"));
		assertEquals(ePlatform.None, activity.getPlatform());
	}

	@Test
	public void wakeupWithAnotherAccountLogsOut() throws Exception {
		call("loginQQ", "{}");
		// Same platform but another openid is enough to count as a different account.
		controller.newIntent(new Intent().putExtra("platform", ePlatform.QQ.val()).putExtra("openid", "other"));
		idle(1);
		assertEquals("你当前拉起的账号与你本地的账号不一致，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("2", js("cbLogout").getString("status"));
		assertEquals(ePlatform.None, activity.getPlatform());
	}

	@Test
	public void payBuysTheGoodOnlyWhenPaid() throws Exception {
		// The single-quoted JSON is accepted by org.json's lenient parser. The log pattern
		// requires zone 1 and an icon of at least one byte.
		call("pay", "{'orderid':'17','price':'60'}");
		assertTrue(logs("YSDK").stream().anyMatch(m -> m.matches("recharge 60 in zone 1, icon of [1-9]\\d* bytes")));
		// With paid false, recharge answers ret 1, so buyGood never runs and no buyGoods is sent.
		assertNull(js("buyGoods"));
		YSDKApi.setPaid(true);
		call("pay", "{'orderid':'17','price':'60'}");
		// The orderid string '17' comes back as the number 17 in buyGoods.
		assertEquals("{\"status\":\"1\",\"order\":17}", js("buyGoods").toString());
	}

	@Test
	public void showUrlShowsThePageWhosePaySuccessReachesJs() throws Exception {
		call("showUrl", "{'url':'http://localhost/pay'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		// The WebView is the only child of the dialog's content view.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost/pay", shadowOf(page).getLastLoadedUrl());
		((WebDialog) shadowOf(page).getJavascriptInterface("jmsg")).paySuccess();
		idle(1);
		assertEquals("1", js("paySuccess").getString("status"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void channelAndCidReportTheManifestChannelOrMoantChannel() throws Exception {
		call("getChannel", "{}");
		call("getCid", "{}");
		for (String callback : new String[] {"jsbcall_getChannel", "jsbcall_getCid"}) {
			assertEquals("SG_FL", js(callback).getString("data"));
			assertEquals("tencent", js(callback).getString("subChannel"));
		}
		Bundle meta = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// This edits the installed package's live metaData bundle, so getChannel sees
		// MOANT_CHANNEL once UMENG_CHANNEL is gone, without a restart.
		meta.remove("UMENG_CHANNEL");
		meta.putString("MOANT_CHANNEL", "moant");
		assertEquals("moant", activity.getChannel());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void setNotifyPostsOnceTheDelayHasPassedAndTheSameIdReplaces() throws Exception {
		// With auto-schedule, alarms fire as idleFor moves the clock past them.
		ShadowAlarmManager.setAutoSchedule(true);
		call("setNotify", "{'id':'3','delay':'60','title':'t','content':'c','showIfOnTop':'1'}");
		// call has already idled 1 second, so 1 + 58 = 59 seconds is still short of the 60-second
		// delay; the next second reaches it.
		idle(58);
		assertTrue(notifications().isEmpty());
		idle(1);
		assertEquals(1, notifications().size());
		// Reposting under id 3 replaces the first notification, so the count stays 1 while the
		// title and text change.
		call("setNotify", "{'id':'3','delay':'1','title':'Energy','content':'full','showIfOnTop':'1'}");
		idle(1);
		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(3);
		assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("full", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(jmsg.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, notifications().size());
	}

	@Test
	public void notificationIsHeldBackInTheForegroundUnlessShowIfOnTop() throws Exception {
		ShadowAlarmManager.setAutoSchedule(true);
		String json = "{'id':'4','delay':'1','title':'t','content':'c','showIfOnTop':'0'}";
		call("setNotify", json);
		// Nothing is posted because isOnTop found the app's process in the foreground and
		// showIfOnTop is "0".
		idle(2);
		assertTrue(notifications().isEmpty());
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Listing the process as cached makes isOnTop false, so the same call now posts.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(background));
		call("setNotify", json);
		idle(2);
		assertEquals(1, notifications().size());
	}

	@Test
	public void playMp4ShowsTheVideoUntilItEnds() throws Exception {
		// MediaInfo(3000, 0) gives every source a 3000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AndroidNDKHelper.ReceiveCppMessage("playMp4", new JSONObject("{'url':'intro'}"));
		// runOneTask runs only playMp4, so cbPlay has been sent while the video is still at its
		// start.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("1", js("cbPlay").getString("status"));
		ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
		assertTrue(group.getChildAt(group.getChildCount() - 1) instanceof VideoView);
		// At 2 seconds the 3-second video is still playing, and by 4 seconds it has completed and
		// the view is gone.
		idle(2);
		assertNull(js("cbPlayMp4"));
		idle(2);
		assertEquals("1", js("cbPlayMp4").getString("status"));
		assertFalse(group.getChildAt(group.getChildCount() - 1) instanceof VideoView);
	}

	@Test
	public void playMp4WithoutTheAssetStillSendsCbPlay() throws Exception {
		call("playMp4", "{'url':'missing'}");
		assertEquals("1", js("cbPlay").getString("status"));
	}

	@Test
	public void getVersionReportsTheManifestVersion() throws Exception {
		call("getVersion", "{}");
		assertEquals("1.0.0", js("cbGetVersion").getString("version"));
	}

	@Test
	public void setUMengRecordsThePlayerLevel() throws Exception {
		call("setUMeng", "{'lv':'7'}");
		// setUMeng stores the level as a string in the umeng_general_config preferences.
		assertEquals("7", activity.getSharedPreferences("umeng_general_config", 0).getString("userlevel", null));
	}

	@Test
	public void openurlStartsAView() throws Exception {
		call("openurl", "{'url':'http://localhost/news'}");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW + " http://localhost/news", view.getAction() + " " + view.getDataString());
	}

	@Test
	public void tdSetAccountAndWillExitAreLogged() throws Exception {
		call("tdSetAccount", "{}");
		call("willExit", "{}");
		// The exact list also shows that nothing else is logged under JSB.
		assertEquals(Arrays.asList("tdSetAccount....", "willExit...."), logs("JSB"));
	}

	@Test
	public void shareHooksAreHandedToYsdk() {
		// The capturer hook that jmsg registered must return a bitmap of the screen width and of
		// the height below the top of the visible frame.
		Bitmap screen = YSDKApi.screenCapturer.caputureImage();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, screen.getWidth());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels - frame.top, screen.getHeight());
		ShareRet info = new ShareRet();
		info.shareType = ePlatform.WX;
		// Calling the share callback directly as YSDK would; the Share log must name the platform.
		ShareApi.getInstance().callback.onSuccess(info);
		assertTrue(logs("Share").get(0).contains("WX"));
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), "myupdate/jmsg.apk");
	}

	// the app is signed 0a0b, the archive as given; storage is mounted
	private void signArchive(String signature) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature("0a0b")};
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] {new Signature(signature)};
		// The archive info is keyed by the absolute path where downloadAPK saves the file.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), archive);
	}

	// serves size bytes on loopback to a downloadAPK call
	private static HttpServer download(int size) throws Exception {
		// Port 0 lets the system choose a free port, read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length equals the body, so a full download is exactly size bytes, as
			// the 3000-byte check relies on.
			exchange.sendResponseHeaders(200, size);
			exchange.getResponseBody().write(new byte[size]);
			exchange.close();
		});
		server.start();
		call("downloadAPK", "{'pack':'http://127.0.0.1:" + server.getAddress().getPort() + "/x.apk'}");
		return server;
	}

	private static void await(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 200 times at 25 ms, about 5 seconds, then asserts once more so a timeout
		// fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadAPKInstallsAPackageSignedLikeTheApp() throws Exception {
		signArchive("0a0b");
		HttpServer server = download(3000);
		// jmsg kills its own process after starting the install, so the kill marks the end of the
		// flow.
		await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		server.stop(0);
		assertEquals(3000, apk().length());
		Intent install = started();
		assertEquals("file://" + apk(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadAPKDeletesAPackageSignedOtherwise() throws Exception {
		signArchive("0c0d");
		HttpServer server = download(10);
		// A mismatch is logged under YSDK, which marks the end of this flow.
		await(() -> logs("YSDK").contains("update package signature mismatch"));
		server.stop(0);
		assertFalse(apk().exists());
		assertNull(started());
	}

	@Test
	public void downloadAPKInstallsAnExistingFileWithoutDownloading() throws Exception {
		signArchive("0a0b");
		apk().getParentFile().mkdir();
		apk().createNewFile();
		// Nothing listens on port 1, so an install can only come from the file already on disk,
		// and it happens within call's idle with no await.
		call("downloadAPK", "{'pack':'http://127.0.0.1:1/x.apk'}");
		assertEquals("file://" + apk(), started().getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void downloadAPKWithoutMountedStorageDoesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		HttpServer server = download(10);
		// The pause gives a download time to run; with storage unmounted, no file or install must
		// appear.
		Thread.sleep(500);
		server.stop(0);
		assertFalse(apk().exists());
		assertNull(started());
	}
}
