// Stand-in for the engine's JS-to-Java bridge: the engine hands each JS call to ReceiveCppMessage,
// which runs the receiver's public method of that name on the main thread.
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AndroidNDKHelper {
	private static Object receiver = null;

	public static void SetNDKReciever(Object reciever) {
		receiver = reciever;
	}

	public static void ReceiveCppMessage(final String method, final JSONObject params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method m = receiver.getClass().getMethod(method, JSONObject.class);
					m.invoke(receiver, params);
				} catch (NoSuchMethodException e) {
					Log.e("AndroidNDKHelper", "no method " + method);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e.getCause());
				}
			}
		});
	}
}
