/*
 * Checks what happens to every capture session when the screen projection stops. It uses
 * VirtualDisplayManager's package-private sessions map and release, which is why the test sits in
 * that package. One session has a virtual display and counts as capturing; the other has none and
 * is still starting. Each records its listener calls into events.
 */
package com.tencent.rtmp.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectionStopTest {
    private final List<String> events = new ArrayList<>();

    private VirtualDisplayManager.DisplaySession session(String name, boolean withDisplay) {
        VirtualDisplayManager.DisplaySession session = new VirtualDisplayManager.DisplaySession();
        if (withDisplay) {
            DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
            // A 64×64 virtual display at 160 dpi with no surface marks this session as capturing.
            session.virtualDisplay = displays.createVirtualDisplay(name, 64, 64, 160, null, 0);
        }
        session.listener = new VirtualDisplayListener() {
            @Override public void onCaptureError() { events.add(name + " error"); }
            @Override public void onStartFinish(boolean success, boolean permissionDenied) {
                events.add(name + " start " + success + " " + permissionDenied);
            }
        };
        return session;
    }

    @Test
    public void stoppedProjectionEndsEverySessionAndReleasesOnce() {
        int[] releases = {0};
        VirtualDisplayManager manager = new VirtualDisplayManager(new Handler(Looper.getMainLooper())) {
            // Counts calls while keeping the real release behaviour.
            @Override void release() { releases[0]++; super.release(); }
        };
        manager.sessions.put(1, session("capturing", true));
        manager.sessions.put(2, session("starting", false));

        new VirtualDisplayManager$1(manager).onStop();
        // Nothing happens until the posted task runs on the task handler.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The capturing session gets a capture error, and the starting one a failed start without
        // a permission denial; both leave the map, and release runs once for the pair.
        assertEquals(List.of("capturing error", "starting start false false"), events);
        assertTrue(manager.sessions.isEmpty());
        assertEquals(1, releases[0]);
    }
}
