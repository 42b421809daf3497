// Stand-in for YSDK's screen capturer hook, which YSDK calls to share a screenshot.
package com.tencent.ysdk.module.share.impl;

import android.graphics.Bitmap;

public interface IScreenImageCapturer {
	Bitmap caputureImage();
}
