/*
 * Runs one speech-recognition round at a time as a state machine driven by a caller-supplied
 * clock. begin returns a generation token, and every later call must pass it, so accepts drops
 * callbacks from earlier rounds. A round goes from CONNECTING to LISTENING on ready, then to
 * AWAITING_RESULT on speechEnded or overlong finalization. finish ends it in IDLE or BACKOFF and
 * sets the earliest next start, while interrupt cancels it without counting a fault. The caller
 * must poll timedOut itself.
 */
package com.example.nvi.voice

class VoiceShortcutSession {
    enum class Phase { IDLE, CONNECTING, LISTENING, AWAITING_RESULT, BACKOFF }

    companion object {
        const val ANSWER_CAPTURE_LIMIT_MS = 8_000L
        const val ANSWER_FINAL_WAIT_MS = 3_000L
        const val DROPS_BEFORE_FAULT = 3
        private const val NEW_QUESTION_GRACE_MS = 1_000L
    }

    var phase = Phase.IDLE
        private set
    var failures = 0
        private set
    var nextStartAt = 0L
        private set

    private var generation = 0L
    private var deadline = 0L
    private var drops = 0
    private var roundStartedMs = 0L
    private var firstSpeechMs: Long? = null
    private var speechEndMs: Long? = null
    private var listeningStartedMs = 0L
    val active: Boolean
        get() = phase == Phase.CONNECTING || phase == Phase.LISTENING || phase == Phase.AWAITING_RESULT

    fun begin(now: Long): Long? {
        // Refuses while a round is active or before nextStartAt; the connecting phase gets an
        // 8,000 ms deadline.
        if (active || now < nextStartAt) return null
        phase = Phase.CONNECTING
        roundStartedMs = now
        listeningStartedMs = now
        firstSpeechMs = null
        speechEndMs = null
        deadline = now + 8_000L
        generation++
        return generation
    }

    fun accepts(token: Long): Boolean = token == generation && active

    fun speechBegan(token: Long, now: Long): Boolean {
        if (!accepts(token) || phase == Phase.AWAITING_RESULT) return false
        if (firstSpeechMs == null) firstSpeechMs = now.coerceAtLeast(roundStartedMs)
        return true
    }

    fun speechStartedAt(token: Long): Long? =
        firstSpeechMs?.takeIf { accepts(token) } ?: if (accepts(token)) roundStartedMs else null

    fun capturedWindow(token: Long, resultAtMs: Long): VoiceCaptureWindow? {
        val started = speechStartedAt(token) ?: return null
        val ended = speechEndMs ?: resultAtMs
        return VoiceCaptureWindow(started, ended.coerceAtLeast(started))
    }

    fun ready(token: Long, now: Long): Boolean {
        if (!accepts(token) || phase != Phase.CONNECTING) return false
        phase = Phase.LISTENING
        listeningStartedMs = now
        deadline = now + 25_000L
        return true
    }

    // Closes a listening round once both the answer limit and the grace period after borrowing have passed,
    // but never later than the current deadline.
    fun finalizeOverlongAnswerRound(token: Long, now: Long, borrowedAtMs: Long?): Boolean {
        if (!accepts(token) || phase != Phase.LISTENING || borrowedAtMs == null) return false
        val graceEndsAt = borrowedAtMs + NEW_QUESTION_GRACE_MS
        val answerLimitAt = listeningStartedMs + ANSWER_CAPTURE_LIMIT_MS
        // Listening at 0, borrowed at 9,500 and deadline 25,000 give finalizeAt = min(25,000,
        // max(8,000, 10,500)) = 10,500.
        val finalizeAt = minOf(deadline, maxOf(answerLimitAt, graceEndsAt))
        if (now < finalizeAt) return false
        phase = Phase.AWAITING_RESULT
        deadline = now + ANSWER_FINAL_WAIT_MS
        return true
    }

    fun speechEnded(token: Long, now: Long) {
        // Only the first end report counts, and a round that is already finalized keeps its 3,000
        // ms wait instead of getting 6,000 ms.
        if (!accepts(token) || speechEndMs != null) return
        speechEndMs = now.coerceAtLeast(firstSpeechMs ?: roundStartedMs)
        if (phase != Phase.AWAITING_RESULT) {
            phase = Phase.AWAITING_RESULT
            deadline = now + 6_000L
        }
    }
    fun timedOut(now: Long): Boolean = active && now >= deadline

    fun finish(token: Long, now: Long, error: Boolean, dropped: Boolean = false): Boolean {
        if (!accepts(token)) return false
        // Bumping generation first makes any late callback for this round fail accepts.
        generation++
        drops = if (dropped) (drops + 1).coerceAtMost(30) else 0
        // Three consecutive dropped finishes count as a fault, and any finish not marked dropped
        // resets the drop count to zero.
        val fault = error || drops >= DROPS_BEFORE_FAULT
        failures = if (fault) (failures + 1).coerceAtMost(30) else 0
        phase = if (fault) Phase.BACKOFF else Phase.IDLE
        // After a second consecutive fault the wait is retryDelay(2) = 4,000 ms; otherwise the
        // next round may start 250 ms later.
        nextStartAt = now + if (fault) VoiceShortcutPolicy.retryDelay(failures) else 250L
        return true
    }

    fun interrupt(now: Long, delayMs: Long = 500L, resetFailures: Boolean = false) {
        // Invalidates the current token and replaces any pending backoff with now + delayMs;
        // failures are kept unless resetFailures is set.
        generation++
        phase = Phase.IDLE
        nextStartAt = now + delayMs
        if (resetFailures) {
            failures = 0
            drops = 0
        }
    }
}
