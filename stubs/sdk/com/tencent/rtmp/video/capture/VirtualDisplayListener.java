// Stands in for the SDK's listener of one screen-capture display session (no served SDK holds it):
// only the calls VirtualDisplayManager$1 makes.
package com.tencent.rtmp.video.capture;

interface VirtualDisplayListener {
    void onCaptureError();

    void onStartFinish(boolean success, boolean permissionDenied);
}
