// Stands in for the TRTC SDK's TRTCCloud. Its native media engine and Tencent's cloud cannot run on
// the JVM, so rooms live in this process: each instance (the shared one, or one from createSubCloud)
// is one member of at most one room, callbacks are posted to the main looper, no audio is carried,
// and custom video reaches the other members as "video available" and as a grey picture (the luma
// plane) in the view that startRemoteView bound to the sender.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TRTCCloud {
    // Room id → the members inside it, for every instance in the process; also the lock.
    private static final Map<String, List<TRTCCloud>> rooms = new HashMap<>();
    private static TRTCCloud shared;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private volatile TRTCCloudListener listener;
    private String roomId;
    private String userId;
    private boolean customVideo;
    // Whether the other members were told that this member's video is available.
    private boolean videoAvailable;

    private TRTCCloud() {}

    /**
     * The context is ignored in this stub, while the SDK's shared instance is built from it.
     */
    public static TRTCCloud sharedInstance(Context context) {
        synchronized (rooms) {
            if (shared == null) shared = new TRTCCloud();
            return shared;
        }
    }

    public static void destroySharedInstance() {
        synchronized (rooms) {
            if (shared == null) return;
            shared.exitRoom();
            shared.listener = null;
            shared = null;
        }
    }

    // Another member in the same process, as the SDK's sub cloud is one more connection: a test or
    // the start enters the peer's side of a room through it.
    public TRTCCloud createSubCloud() {
        return new TRTCCloud();
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * The scene is ignored here, while the SDK uses it to choose between call and live modes.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long started = SystemClock.elapsedRealtime();
        // The SDK's codes for a missing sdkAppId, room id, user id and user signature.
        int error = params.sdkAppId == 0 ? -3317 : TextUtils.isEmpty(params.strRoomId) ? -3318
                : TextUtils.isEmpty(params.userId) ? -3319 : TextUtils.isEmpty(params.userSig) ? -3320 : 0;
        if (error != 0) {
            post(l -> l.onError(error, "invalid room parameters", null));
            post(l -> l.onEnterRoom(error));
            return;
        }
        synchronized (rooms) {
            exitRoom();
            roomId = params.strRoomId;
            String id = userId = params.userId;
            List<TRTCCloud> members = rooms.computeIfAbsent(roomId, key -> new ArrayList<>());
            long took = Math.max(1, SystemClock.elapsedRealtime() - started);
            post(l -> l.onEnterRoom(took));
            // Both sides learn of each other, and the newcomer of video already being sent.
            for (TRTCCloud member : members) {
                String other = member.userId;
                member.post(l -> l.onRemoteUserEnterRoom(id));
                post(l -> l.onRemoteUserEnterRoom(other));
                if (member.videoAvailable) post(l -> l.onUserVideoAvailable(other, true));
            }
            members.add(this);
        }
    }

    public void startLocalAudio(int quality) {
        // No microphone on the JVM: there is no audio to capture or carry.
    }

    /**
     * An empty body in this stub, while the SDK stops microphone capture.
     */
    public void stopLocalAudio() {}

    public void enableCustomVideoCapture(int streamType, boolean enable) {
        synchronized (rooms) {
            customVideo = enable;
            if (enable || !videoAvailable) return;
            videoAvailable = false;
            String id = userId;
            for (TRTCCloud peer : peers()) peer.post(l -> l.onUserVideoAvailable(id, false));
        }
    }

    /**
     * Here, as in enableCustomVideoCapture and startRemoteView, the stream type is ignored, while
     * the SDK uses it to tell the main and sub streams apart.
     */
    public void sendCustomVideoData(int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        synchronized (rooms) {
            // Frames count only in a room with custom capture on, and only whole I420 frames.
            if (!customVideo || roomId == null || frame.pixelFormat != TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420
                    || frame.width <= 0 || frame.height <= 0 || frame.data == null
                    || frame.data.length < frame.width * frame.height * 3 / 2) return;
            String id = userId;
            boolean first = !videoAvailable;
            videoAvailable = true;
            Bitmap picture = null;
            for (TRTCCloud peer : peers()) {
                if (first) peer.post(l -> l.onUserVideoAvailable(id, true));
                TXCloudVideoView view = peer.remoteViews.get(id);
                if (view == null) continue;
                if (picture == null) picture = grey(frame);
                Bitmap shown = picture;
                peer.main.post(() -> view.setBackground(new BitmapDrawable(view.getResources(), shown)));
            }
        }
    }

    // The view may be bound before the sender enters or sends: frames find it when they come.
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        synchronized (rooms) {
            remoteViews.put(userId, view);
        }
    }

    public void stopRemoteView(String userId, int streamType) {
        synchronized (rooms) {
            remoteViews.remove(userId);
        }
    }

    /**
     * Unlike the SDK, this stub sends no onExitRoom callback to the leaving member's own listener.
     */
    public void exitRoom() {
        synchronized (rooms) {
            if (roomId == null) return;
            List<TRTCCloud> members = rooms.get(roomId);
            members.remove(this);
            if (members.isEmpty()) rooms.remove(roomId);
            String id = userId;
            for (TRTCCloud member : members) member.post(l -> l.onRemoteUserLeaveRoom(id, 0));
            roomId = null;
            userId = null;
            videoAvailable = false;
        }
    }

    private List<TRTCCloud> peers() {
        List<TRTCCloud> peers = new ArrayList<>(rooms.get(roomId));
        peers.remove(this);
        return peers;
    }

    // The listener is read when the callback runs, so one removed meanwhile hears nothing.
    private void post(Consumer<TRTCCloudListener> callback) {
        main.post(() -> {
            TRTCCloudListener current = listener;
            if (current != null) callback.accept(current);
        });
    }

    private static Bitmap grey(TRTCCloudDef.TRTCVideoFrame frame) {
        int[] pixels = new int[frame.width * frame.height];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (frame.data[i] & 255) * 0x010101;
        return Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }
}
