// Stands in for the SDK's screen-capture VirtualDisplayManager (no served SDK holds it): only the
// members VirtualDisplayManager$1 uses. It has no anonymous class, since javac would name the first
// one VirtualDisplayManager$1 as well.
package com.tencent.rtmp.video.capture;

import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import java.util.HashMap;
import java.util.Map;

class VirtualDisplayManager {
    final Handler taskHandler;
    // Session id → a display being started or already capturing.
    final Map<Integer, DisplaySession> sessions = new HashMap<>();

    VirtualDisplayManager(Handler taskHandler) {
        this.taskHandler = taskHandler;
    }

    // Releases the displays still held and drops the tasks queued for this manager.
    void release() {
        for (DisplaySession session : sessions.values()) {
            if (session.virtualDisplay != null) session.virtualDisplay.release();
        }
        sessions.clear();
        taskHandler.removeCallbacksAndMessages(null);
    }

    static final class DisplaySession {
        // Null while the display is still being started.
        VirtualDisplay virtualDisplay;
        VirtualDisplayListener listener;
    }
}
