// Stand-in for YSDK's share result (the share service is not rebuilt).
package com.tencent.ysdk.module.share.impl;

import com.tencent.ysdk.framework.common.ePlatform;

public class ShareRet {
	public ePlatform shareType;
	public String extInfo;
	public int retCode;
	public String retMsg;
}
