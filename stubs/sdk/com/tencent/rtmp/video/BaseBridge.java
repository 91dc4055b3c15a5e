// Stands in for the SDK's com.tencent.rtmp.video.BaseBridge (no served SDK holds it): only the log
// call that VirtualDisplayManager$1 makes, written to Android's log.
package com.tencent.rtmp.video;

import android.util.Log;

public final class BaseBridge {
    private BaseBridge() {}

    public static void printLog(String tag, String text) {
        Log.i(tag, text);
    }
}
