// Stands in for the TRTC SDK's TRTCCloudDef: the constants and parameter types RtcSession passes.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_PIXEL_FORMAT_I420 = 1;
    public static final int TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY = 2;

    /**
     * This stub has only these four fields, while the TRTC SDK's TRTCParams has more, among them
     * the numeric roomId and the role.
     */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
    }

    public static class TRTCVideoFrame {
        public int pixelFormat;
        public int bufferType;
        public byte[] data;
        public int width;
        public int height;
    }
}
