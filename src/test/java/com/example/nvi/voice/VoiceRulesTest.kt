/*
 * Unit tests that drive VoiceShortcutSession through begin, ready, speech events, finish and
 * interrupt with explicit millisecond clocks, and check its deadlines, capture window and failure
 * backoff, plus VoiceShortcutPolicy's matching and retry rules. Each round is named by the token
 * that begin returns.
 */
package com.example.nvi.voice

import com.example.nvi.voice.VoiceShortcutSession.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceRulesTest {
    @Test
    fun deadlinesFollowThePhase() {
        val s = VoiceShortcutSession()
        val t = s.begin(0)!!
        // A second begin while a round is open returns null.
        assertNull(s.begin(0))
        // Before ready, the round times out 8,000 ms after begin.
        assertEquals(listOf(false, true), listOf(s.timedOut(7_999), s.timedOut(8_000)))
        assertTrue(s.ready(t, 1_000))
        assertFalse(s.ready(t, 1_000))
        // Only the first ready call returns true; ready at 1,000 moves the deadline to 26,000,
        // 25,000 ms later.
        assertEquals(listOf(false, true), listOf(s.timedOut(25_999), s.timedOut(26_000)))
        s.speechEnded(t, 4_000)
        assertEquals(Phase.AWAITING_RESULT, s.phase)
        // After speech ends at 4,000, the wait for a result lasts until 10,000.
        assertEquals(listOf(false, true), listOf(s.timedOut(9_999), s.timedOut(10_000)))
        s.finish(t, 10_000, error = false)
        assertFalse(s.timedOut(99_999))
    }

    @Test
    fun overlongAnswerClosesAfterLimitAndGraceButNeverPastTheDeadline() {
        val s = VoiceShortcutSession()
        val t = s.begin(0)!!
        assertFalse(s.finalizeOverlongAnswerRound(t, 30_000, 0))
        s.ready(t, 0)
        assertFalse(s.finalizeOverlongAnswerRound(t, 30_000, null))
        assertFalse(s.finalizeOverlongAnswerRound(t, 8_499, 7_500))
        // Before ready, or with a null limit time, the round is not closed; a limit reached at
        // 7,500 closes it at 8,500, 1,000 ms later, and it then times out at 11,500.
        assertTrue(s.finalizeOverlongAnswerRound(t, 8_500, 7_500))
        assertEquals(listOf(false, true), listOf(s.timedOut(11_499), s.timedOut(11_500)))
        val late = VoiceShortcutSession()
        val u = late.begin(0)!!
        late.ready(u, 1_000)
        assertFalse(late.finalizeOverlongAnswerRound(u, 25_999, 30_000))
        // With ready at 1,000 the deadline is 26,000, so a limit at 30,000 still closes the round
        // at 26,000.
        assertTrue(late.finalizeOverlongAnswerRound(u, 26_000, 30_000))
    }

    @Test
    fun captureWindowStaysInsideTheRoundFromFirstSpeechToFirstEnd() {
        val s = VoiceShortcutSession()
        val t = s.begin(1_000)!!
        // With no speech yet, the window runs from begin to the query time.
        assertEquals(VoiceCaptureWindow(1_000, 5_000), s.capturedWindow(t, 5_000))
        assertTrue(s.speechBegan(t, 500))
        s.speechBegan(t, 3_000)
        // Speech reported at 500, before begin, starts the window at 1,000; the later start at
        // 3,000 is ignored, and a query time of 900 is raised to the start.
        assertEquals(VoiceCaptureWindow(1_000, 1_000), s.capturedWindow(t, 900))
        s.speechEnded(t, 4_000)
        s.speechEnded(t, 6_000)
        assertFalse(s.speechBegan(t, 7_000))
        // The first speech end, 4,000, bounds the window, and speech after it returns false.
        assertEquals(VoiceCaptureWindow(1_000, 4_000), s.capturedWindow(t, 9_000))
        s.finish(t, 9_000, error = false)
        assertNull(s.capturedWindow(t, 9_000))
        val u = s.begin(9_250)!!
        s.speechBegan(u, 10_000)
        s.speechEnded(u, 9_500)
        // An end at 9,500, before the 10,000 start, gives an empty window at the start.
        assertEquals(VoiceCaptureWindow(10_000, 10_000), s.capturedWindow(u, 12_000))
    }

    @Test
    fun thirdDropInARowIsAFaultAndFaultsBackOffUpTo30s() {
        val s = VoiceShortcutSession()
        fun round(now: Long, error: Boolean = false, dropped: Boolean = false) = s.finish(s.begin(now)!!, now, error, dropped)
        round(0, dropped = true)
        round(250, dropped = true)
        round(500)
        round(750, dropped = true)
        round(1_000, dropped = true)
        // The success at 500 reset the drop streak, so two drops leave the session idle with only
        // the 250 ms restart gap.
        assertEquals(listOf(Phase.IDLE, 0, 1_250L), listOf(s.phase, s.failures, s.nextStartAt))
        assertNull(s.begin(1_249))
        round(1_250, dropped = true)
        // The third drop in a row counts as a failure, with a backoff of 2,000 ms from 1,250; the
        // next error doubles it to 4,000.
        assertEquals(listOf(Phase.BACKOFF, 1, 3_250L), listOf(s.phase, s.failures, s.nextStartAt))
        round(3_250, error = true)
        assertEquals(7_250L, s.nextStartAt)
        repeat(4) { round(s.nextStartAt, error = true) }
        assertEquals(6, s.failures)
        val at = s.nextStartAt
        val t = s.begin(at)!!
        s.finish(t, at + 100, error = true)
        // The delay stops at 30,000, and finishing the same token twice returns false.
        assertEquals(at + 30_100, s.nextStartAt)
        assertFalse(s.finish(t, at + 200, error = false))
        round(s.nextStartAt)
        assertEquals(listOf(Phase.IDLE, 0), listOf(s.phase, s.failures))
    }

    @Test
    fun interruptDropsTheTokenWithoutCountingAFailure() {
        val s = VoiceShortcutSession()
        s.finish(s.begin(0)!!, 0, error = true)
        val t = s.begin(2_000)!!
        s.interrupt(2_100)
        assertFalse(s.finish(t, 2_200, error = true))
        // An interrupt at 2,100 abandons the token without adding a failure and sets the next
        // start 500 ms later.
        assertEquals(listOf(Phase.IDLE, 1, 2_600L), listOf(s.phase, s.failures, s.nextStartAt))
        s.interrupt(3_000, delayMs = 0, resetFailures = true)
        assertEquals(0, s.failures)
    }

    @Test
    fun policyIgnoresSpacesAndPunctuationAndCapsRetryDelay() {
        assertEquals(listOf(true, true, false), listOf(" 返回，导航！", "返回 导航?", "返回导航吧").map { VoiceShortcutPolicy.matches(it, "返回导航") })
        // The delay is 1,000 ms doubled per failure, with negative counts treated as zero and a
        // 30,000 cap.
        assertEquals(listOf(1_000L, 2_000L, 16_000L, 30_000L, 30_000L), listOf(-2, 1, 4, 5, 40).map(VoiceShortcutPolicy::retryDelay))
        assertEquals(listOf(1, 2, 8, 11), (0..12).filter(VoiceShortcutPolicy::networkDrop))
        // Of codes 0–12, only 1, 2, 8 and 11 count as drops, and only 11 as a lost connection.
        assertEquals(listOf(11), (0..12).filter(VoiceShortcutPolicy::connectionLost))
    }
}
