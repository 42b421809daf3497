package com.tencent.tmgp.jmsgz;

import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows a pay page. The page reports a finished payment by calling jmsg.paySuccess() in its
 * JavaScript.
 */
public class WebDialog extends Dialog {
	private jmsg activity;

	public WebDialog(jmsg activity, String url) {
		super(activity);
		this.activity = activity;
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "jmsg");
		webView.loadUrl(url);
		setContentView(webView);
	}

	// Called on the WebView's JavaScript thread, which has no Looper for SendMessageToJS.
	@JavascriptInterface
	public void paySuccess() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.paySuccess();
				dismiss();
			}
		});
	}
}
