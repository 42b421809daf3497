// Stand-in for YSDK's crash-report listener; nothing here calls it.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
}
