// Stand-in for the JS engine taking a callback: each callback and its data are logged under "JS".
package com.easyjsb.classes;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AndroidJSBHelper {
	public static void SendMessageToJS(Context context, String callback, JSONObject params) {
		Log.d("JS", callback + " " + params);
	}
}
