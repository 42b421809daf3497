/*
 * Runs jmsg under Robolectric with mounted storage, auto-firing alarms and 2-second videos, then
 * replays a script line by line. After every line it prints each started activity and each newly
 * posted notification to stdout, alongside the Android log.
 */
package com.tencent.tmgp.jmsgz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: launches jmsg as Android would and hands it the JS calls of the file that -Dcalls
 * names, one a line: "method {json}", or a number of seconds to let pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		// Sends all Log output to stdout, so callbacks logged under "JS" show as the script runs.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		jmsg game = Robolectric.buildActivity(jmsg.class).setup().get();
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Splits at the first run of whitespace into at most two parts: "pay {'orderid':'17'}"
			// gives "pay" and "{'orderid':'17'}".
			String[] call = line.trim().split("\\s+", 2);
			// A digits-only line such as "60" advances the clock 60 seconds, firing any alarms
			// that fall due.
			if (call[0].matches("\\d+")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(call[0])));
			} else if (!call[0].isEmpty()) {
				// A method with no JSON gets "{}", and one idle second lets the call and its
				// callbacks run; blank lines are skipped.
				AndroidNDKHelper.ReceiveCppMessage(call[0], new JSONObject(call.length > 1 ? call[1] : "{}"));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			// Draining getNextStartedActivity prints each started intent once.
			for (Intent i; (i = shadowOf(game.getApplication()).getNextStartedActivity()) != null; ) {
				System.out.println("started: " + i);
			}
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// shown remembers what was printed, since getAllNotifications lists the same
				// notifications again after every line.
				if (!shown.contains(n)) {
					shown.add(n);
					System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
							+ " / " + n.extras.getString(Notification.EXTRA_TEXT));
				}
			}
		}
	}
}
