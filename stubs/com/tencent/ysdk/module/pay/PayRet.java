// Stand-in for YSDK's payment result (the billing service is not rebuilt).
package com.tencent.ysdk.module.pay;

public class PayRet {
	public int ret;
	public String extendInfo;
}
