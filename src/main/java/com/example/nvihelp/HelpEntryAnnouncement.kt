/*
 * Tracks a single spoken announcement per request id. begin arms it with a deadline, takeUtterance
 * hands out the utterance id, and finish or timeout records an outcome. canContinue reports
 * whether that request may proceed, and cancel drops the request.
 */
package com.example.nvihelp

internal class HelpEntryAnnouncement {
    enum class Outcome { SPOKEN, ENGINE_FAILED, TIMED_OUT }

    private var requestId: String? = null
    private var expiresMs = 0L
    private var submitted = false
    private var outcome: Outcome? = null

    val pending get() = requestId != null && outcome == null
    val utteranceId get() = requestId?.let { "help-entry-$it" }

    fun begin(id: String, nowMs: Long) {
        // Calling begin again with the same id keeps the existing deadline, submission and
        // outcome.
        if (requestId == id) return
        requestId = id
        expiresMs = nowMs + TIMEOUT_MS
        submitted = false
        outcome = null
    }

    /**
     * Returns the id only on the first call while pending, so the announcement is submitted once.
     */
    fun takeUtterance(): String? = utteranceId?.takeIf { pending && !submitted }?.also { submitted = true }

    fun finish(id: String, result: Outcome): Boolean {
        // The id must be the prefixed utterance id, not the raw request id.
        if (!pending || id != utteranceId) return false
        outcome = result
        return true
    }

    /**
     * Example: begin at 1000 sets expiresMs to 6000, so timeout(6000) records TIMED_OUT and
     * returns true.
     */
    fun timeout(nowMs: Long): Boolean =
        pending && nowMs >= expiresMs && finish(requireNotNull(utteranceId), Outcome.TIMED_OUT)

    /**
     * True for any recorded outcome, including ENGINE_FAILED and TIMED_OUT.
     */
    fun canContinue(id: String) = requestId == id && outcome != null

    fun cancel() {
        requestId = null
        submitted = false
        outcome = null
    }

    companion object {
        const val TEXT = "正在跳转帮助"
        const val TIMEOUT_MS = 5_000L
    }
}
