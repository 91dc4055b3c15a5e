/*
 * Tests the call-video rules: RecoveringCallVideo's states and retry timing under virtual time,
 * frame freshness, the frame header reader, the main-camera stop dispatch and the pending-offer
 * gate. Sink records availability and frames as strings. Stop plays the bind side of the stop
 * transport, handing the connected callback to each test and counting unbinds. RecoveringCallVideo
 * gets an access reader, a session opener that receives the frame callback, the sink, a state
 * listener and, in one test, an error listener.
 */
package com.example.nvihelp

import com.example.nvi.camera.CameraFrameProtocol
import com.example.nvihelp.CallVideoState.DISCONNECTED
import com.example.nvihelp.CallVideoState.LIVE
import com.example.nvihelp.CallVideoState.MAIN_REQUIRED
import com.example.nvihelp.CallVideoState.PERMISSION_REQUIRED
import com.example.nvihelp.CallVideoState.RETRYING
import com.example.nvihelp.CallVideoState.STARTING
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class VideoRulesTest {
    private class Sink : CallVideoSink {
        val events = mutableListOf<String>()
        override fun setVideoAvailable(available: Boolean) { events += "$available" }
        override fun frame(data: ByteArray, width: Int, height: Int) { events += "frame ${data[0]}" }
    }

    /**
     * bind passes connected to the test and returns bound; unbind counts and then always throws,
     * so the dispatcher has to outlive a failing unbind.
     */
    private class Stop(val bound: Boolean = true, val onBind: (((() -> Unit)?) -> Unit) -> Unit) : MainCameraStopTransport {
        var unbinds = 0
        override fun bind(connected: ((() -> Unit)?) -> Unit): Boolean { onBind(connected); return bound }
        override fun unbind() { unbinds++; error("gone") }
    }

    private fun JSONObject.with(key: String, value: Any) = JSONObject(toString()).put(key, value)

    @Test
    fun videoStateFollowsAccessAndOwnerStatus() = runTest {
        val sink = Sink()
        val states = mutableListOf<CallVideoState>()
        var access = CameraAccess.PERMISSION_REQUIRED
        // Each session the opener starts delivers one frame and then ends with the next status
        // from this queue.
        val statuses = ArrayDeque(listOf("waiting_usb", "permission_required", "handoff_required", "camera_error"))
        val video = RecoveringCallVideo({ access }, { it(byteArrayOf(1), 2, 2); throw MainCameraUnavailable(statuses.removeFirst()) }, sink, { states += it })
        val job = launch { video.run() }
        runCurrent()
        access = CameraAccess.DISCONNECTED
        advanceTimeBy(1_001)
        access = CameraAccess.READY
        advanceUntilIdle()
        assertEquals(4_000L, currentTime)
        video.retry()
        runCurrent()
        video.stop()
        runCurrent()
        assertTrue(job.isCompleted)
        // Status mapping shown here: waiting_usb gives DISCONNECTED, permission_required gives
        // PERMISSION_REQUIRED, handoff_required gives MAIN_REQUIRED and camera_error gives
        // RETRYING, each after that session's STARTING and LIVE.
        assertEquals(listOf(PERMISSION_REQUIRED, DISCONNECTED, STARTING, LIVE, DISCONNECTED, STARTING, LIVE, PERMISSION_REQUIRED,
            STARTING, LIVE, MAIN_REQUIRED, STARTING, LIVE, RETRYING), states)
        // The sink gets false at the start and at the end, and true, the frame, false around each
        // of the four sessions.
        assertEquals(listOf("false") + List(4) { listOf("true", "frame 1", "false") }.flatten() + "false", sink.events)
        // run is single use: calling it again after stop throws IllegalStateException.
        assertTrue(runCatching { video.run() }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun retriesWithoutFramesBackOffUpTo5sAndAFrameResetsIt() = runTest {
        val times = mutableListOf<Long>()
        val errors = mutableListOf<Exception>()
        val video = RecoveringCallVideo({ CameraAccess.READY }, {
            times += currentTime
            // The sixth attempt, at 17,000 ms, delivers a frame before failing, and that frame
            // resets the backoff.
            if (times.size == 6) it(byteArrayOf(1), 2, 2)
            throw IOException("drop")
        }, Sink(), {}, { errors += it })
        val job = launch { video.run() }
        advanceTimeBy(20_001)
        video.retry()
        runCurrent()
        // Gaps grow 1, 2 and 4 s, then hold at the 5 s cap (12,000 and 17,000). After the frame
        // they restart at 1 s (18,000) and 2 s (20,000), and retry() runs an attempt at once at
        // 20,001. All nine exceptions reach the error listener.
        assertEquals(listOf(0L, 1_000, 3_000, 7_000, 12_000, 17_000, 18_000, 20_000, 20_001), times)
        assertEquals(9, errors.size)
        video.stop()
        runCurrent()
        assertTrue(job.isCompleted)
    }

    @Test
    fun framesFromAnEndedSessionAreDropped() = runTest {
        val sink = Sink()
        val states = mutableListOf<CallVideoState>()
        val sessions = mutableListOf<(ByteArray, Int, Int) -> Unit>()
        val video = RecoveringCallVideo({ CameraAccess.READY }, { sessions += it; awaitCancellation() }, sink, { states += it })
        val job = launch { video.run() }
        runCurrent()
        // Session 0's frame 1 goes through. After disconnected(), its late frame 2 is dropped
        // while session 1's frame 3 shows, and frame 4, sent after stop, is dropped too.
        sessions[0](byteArrayOf(1), 2, 2)
        video.disconnected()
        runCurrent()
        sessions[0](byteArrayOf(2), 2, 2)
        sessions[1](byteArrayOf(3), 2, 2)
        video.stop()
        runCurrent()
        sessions[1](byteArrayOf(4), 2, 2)
        assertTrue(job.isCompleted)
        assertEquals(listOf(STARTING, LIVE, DISCONNECTED, STARTING, LIVE), states)
        // setVideoAvailable(true) comes just before a session's first delivered frame, and false
        // comes at the start and whenever a session ends.
        assertEquals(listOf("false", "true", "frame 1", "false", "true", "frame 3", "false"), sink.events)
    }

    @Test
    fun cameraFrameMustBeNewerNotFutureAndAtMost500msOld() {
        // Times are in nanoseconds: now is 1,000,000,000, and a frame may be at most 500,000,000
        // older.
        val now = 1_000_000_000L
        // Per pair: 400 ms old passes and exactly 500 ms passes; 1 ns over fails, a time not after
        // the previous frame fails, and 1 ns in the future fails.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf(600_000_000L to 0L, 500_000_000L to 0L, 499_999_999L to 0L, 600_000_000L to 600_000_000L, 600_000_000L to 700_000_000L, now + 1 to 0L)
                .map { (at, previous) -> cameraFrameFresh(at, now, previous) })
    }

    @Test
    fun frameReadRejectsForeignOrCorruptHeadersBeforeAllocating() {
        fun stream(magic: Int, version: Int, w: Int, h: Int, n: Int, ts: Long, body: ByteArray = ByteArray(0)) = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(magic); writeInt(version); writeInt(w); writeInt(h); writeInt(n); writeLong(ts); write(body) }
        }.toByteArray()
        fun read(bytes: ByteArray) = runCatching { CameraFrameProtocol.read(DataInputStream(bytes.inputStream())) }
        val frame = read(stream(0x4E564943, 1, 2, 2, 6, 7, byteArrayOf(1, 2, 3, 4, 5, 6))).getOrThrow()
        assertEquals(listOf(2, 2, 7L, listOf<Byte>(1, 2, 3, 4, 5, 6)), listOf(frame.width, frame.height, frame.timestampNs, frame.bytes.toList()))
        // Refused in order: another magic and version 2 as unsupported; then, as invalid headers,
        // a byte count of Int.MAX_VALUE, a count of 7 for 2×2, a zero timestamp, and width 1281
        // even though 3,843 = 1281 × 2 × 3 / 2. None of these streams carries a body, so the
        // header alone decides.
        assertEquals(listOf("Unsupported camera protocol", "Unsupported camera protocol") + List(4) { "Invalid camera frame header" },
            listOf(stream(0x4E564944, 1, 2, 2, 6, 7), stream(0x4E564943, 2, 2, 2, 6, 7), stream(0x4E564943, 1, 1280, 720, Int.MAX_VALUE, 7),
                stream(0x4E564943, 1, 2, 2, 7, 7), stream(0x4E564943, 1, 2, 2, 6, 0), stream(0x4E564943, 1, 1281, 2, 3_843, 7))
                .map { read(it).exceptionOrNull()?.message })
    }

    @Test
    fun firstStopCallbackDecidesTheResult() = runTest {
        val sent = mutableListOf<Int>()
        var late: ((() -> Unit)?) -> Unit = {}
        // This transport answers with a callback, then null, then keeps connected for a later
        // call; only the first answer counts.
        val sender = Stop { connected -> connected { sent += 1 }; connected(null); late = connected }
        assertTrue(dispatchMainCameraStop(sender))
        late { sent += 2 }
        // A null first answer gives false and the later callback never runs; a callback that
        // throws also gives false instead of propagating.
        assertFalse(dispatchMainCameraStop(Stop { connected -> connected(null); connected { sent += 3 } }))
        assertFalse(dispatchMainCameraStop(Stop { connected -> connected { error("dead") } }))
        assertEquals(listOf(1), sent)
        // Only 1 reached sent, and unbind ran once even though it throws, while the dispatch still
        // returned true.
        assertEquals(1, sender.unbinds)
    }

    @Test
    fun stopUnbindsOnlyAfterABindAndTimesOutWithoutAnswer() = runTest {
        val stops = listOf(Stop(bound = false) {}, Stop {}, Stop { throw SecurityException() })
        assertEquals(listOf(false, false, false), stops.map { dispatchMainCameraStop(it) })
        assertEquals(listOf(0, 1, 0), stops.map { it.unbinds })
        // Bind reporting false or throwing returns at once, with nothing to unbind; only the
        // answerless bind waits, and its 1,500 ms is all the virtual time that passes.
        assertEquals(1_500L, currentTime)
    }

    @Test
    fun pendingOfferNeedsAHelperWithoutAConnectedCallAndARingingHexId() {
        val a = "a".repeat(32)
        val b = "0123456789abcdef".repeat(2)
        fun offer(id: String?, state: String) = JSONObject().put("id", id).put("state", state)
        // A helper with a ringing call, whose offers are, in order: not an object, an uppercase
        // id, expired, without an id, and then two valid lowercase 32-character hex ids.
        val state = JSONObject().put("user", JSONObject().put("requester", false)).put("call", JSONObject().put("state", "ringing"))
            .put("offers", JSONArray().put("x").put(offer(a.uppercase(), "ringing")).put(offer(a, "expired")).put(offer(null, "ringing"))
                .put(offer(b, "ringing")).put(offer(a, "ringing")))
        // The first valid offer in array order wins, b before the later a; with false as the
        // second argument, no id is returned.
        assertEquals(listOf(b, null), listOf(true, false).map { IncomingOfferGate.pendingId(state, it) })
        // A missing requester flag, a requester, a connected call, no offers or no user each give
        // null.
        listOf(state.with("user", JSONObject()), state.with("user", JSONObject().put("requester", true)),
            state.with("call", JSONObject().put("state", "connected")), JSONObject(state.toString()).apply { remove("offers") }, JSONObject(state.toString()).apply { remove("user") })
            .forEach { assertNull("$it", IncomingOfferGate.pendingId(it, true)) }
    }
}
