// Stand-in for YSDK's share callback (the share service is not rebuilt).
package com.tencent.ysdk.module.share;

import com.tencent.ysdk.module.share.impl.ShareRet;

public interface ShareCallBack {
	void onSuccess(ShareRet info);

	void onError(ShareRet info);

	void onCancel(ShareRet info);
}
