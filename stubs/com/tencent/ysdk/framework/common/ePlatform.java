// Stand-in for YSDK's sign-in platforms (the sign-in service is not rebuilt).
package com.tencent.ysdk.framework.common;

public enum ePlatform {
	None, QQ, WX;

	public int val() {
		return ordinal();
	}

	public static ePlatform getEnum(int val) {
		for (ePlatform p : values()) {
			if (p.val() == val) {
				return p;
			}
		}
		return None;
	}
}
