// Stands in for the SDK's CaptureStateHelper (no served SDK holds it): the task that
// VirtualDisplayManager$1.onStop posts to the manager's task handler.
package com.tencent.rtmp.video.capture;

final class CaptureStateHelper {
    private CaptureStateHelper() {}

    static Runnable forManager(VirtualDisplayManager manager) {
        return () -> VirtualDisplayManager$1.handleProjectionStopped(manager);
    }
}
