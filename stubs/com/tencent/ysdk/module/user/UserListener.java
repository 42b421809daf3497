// Stand-in for YSDK's sign-in listener (the sign-in service is not rebuilt).
package com.tencent.ysdk.module.user;

public interface UserListener {
	void OnLoginNotify(UserLoginRet ret);

	void OnWakeupNotify(UserLoginRet ret);
}
