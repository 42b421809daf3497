// Stand-in for YSDK's share module: it keeps the share callback for YSDK to call.
package com.tencent.ysdk.module.share;

public class ShareApi {
	private static final ShareApi instance = new ShareApi();
	public ShareCallBack callback;

	public static ShareApi getInstance() {
		return instance;
	}

	public void regShareCallBack(ShareCallBack callback) {
		this.callback = callback;
	}
}
