// Stand-in for YSDK's payment listener (the billing service is not rebuilt).
package com.tencent.ysdk.module.pay;

public interface PayListener {
	void OnPayNotify(PayRet ret);
}
