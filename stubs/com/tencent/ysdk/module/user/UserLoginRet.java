// Stand-in for YSDK's sign-in record (the sign-in service is not rebuilt).
package com.tencent.ysdk.module.user;

public class UserLoginRet {
	// flag of a wakeup whose account differs from the one signed in
	public static final int DIFF_ACCOUNT = 1;

	public int ret = 1;
	public int flag = 1;
	public int platform = 0;
	public String open_id = "";
	public String msg = "";
	public String pf = "";
	public String pf_key = "";
	public String accessToken = "";
	public String payToken = "";

	public String getAccessToken() {
		return accessToken;
	}

	public String getPayToken() {
		return payToken;
	}
}
