// Stands in for the TRTC SDK's TRTCCloudListener: the callbacks RtcSession overrides.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    // Positive: entering took that many ms; negative: the error code, also reported by onError.
    public void onEnterRoom(long result) {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    public void onRemoteUserEnterRoom(String userId) {}

    public void onRemoteUserLeaveRoom(String userId, int reason) {}

    public void onUserVideoAvailable(String userId, boolean available) {}

    /**
     * The SDK's listener also has onExitRoom, which this stub lacks.
     */
    public void onConnectionLost() {}
}
