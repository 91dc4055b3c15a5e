// Stands in for the TRTC SDK's TXCloudVideoView, the view a remote user's video is drawn into
// (TRTCCloud.startRemoteView draws the frames the stand-in room delivers).
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Only the Context constructor exists here, so inflating it from layout XML fails, unlike the SDK
 * view.
 */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
