package com.tencent.rtmp.video.capture;

import android.media.projection.MediaProjection;

import com.tencent.rtmp.video.BaseBridge;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reacts to the end of the MediaProjection session.
 */
final class VirtualDisplayManager$1 extends MediaProjection.Callback {
    final VirtualDisplayManager manager;

    VirtualDisplayManager$1(VirtualDisplayManager vdm) {
        this.manager = vdm;

    }

    @Override
    public final void onStop() {
        BaseBridge.printLog("VirtualDisplayManager", "MediaProjection session is no longer valid");
        // Cleanup is posted to the manager's task handler rather than run in this callback, so it
        // runs on that handler's thread.
        this.manager.taskHandler.post(CaptureStateHelper.forManager(this.manager));
    }

    /**
     * Drops every pending display session, tells each listener that capture ended,
     * then releases the manager.
     */
    static void handleProjectionStopped(VirtualDisplayManager vdm) {
        // The map is copied and cleared before any listener runs, so a listener that calls back
        // into the manager cannot change the map being iterated.
        Map sessions = new HashMap<>(vdm.sessions);
        vdm.sessions.clear();
        for (VirtualDisplayManager.DisplaySession session : (Collection<VirtualDisplayManager.DisplaySession>) sessions.values()) {
            if (session.listener != null) {
                // A session that already had a display gets an error; one still starting gets a failed start.
                if (session.virtualDisplay != null) {
                    session.listener.onCaptureError();
                    continue;
                }
                session.listener.onStartFinish(false, false);
            }
        }
        // Release comes only after every listener has been notified.
        vdm.release();
    }
}
