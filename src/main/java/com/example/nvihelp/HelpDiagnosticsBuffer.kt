/*
 * Keeps the most recent diagnostic records as JSON objects in memory. It restores them from a
 * saved JSON array at construction and hands the whole array to persist after every accepted add
 * and every clear. add, report and clear are synchronized on the instance.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONObject

class HelpDiagnosticsBuffer(
    saved: String = "",
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val persist: (String) -> Unit = {}
) {
    private val records = ArrayDeque<JSONObject>()
    private var lastStateSuccessMs: Long? = null

    init {
        // Saved text longer than 80 × 1600 = 128000 characters is ignored entirely. Otherwise only
        // the last 80 array entries are loaded.
        if (saved.length <= MAX_RECORDS * 1_600) {
            runCatching {
                val array = JSONArray(saved)
                val start = maxOf(0, array.length() - MAX_RECORDS)
                for (index in start until array.length()) {
                    // Each entry is revalidated through a read/json round trip. A bad entry is
                    // skipped on its own, while an unparsable array leaves the buffer empty.
                    runCatching {
                        val json = array.getJSONObject(index)
                        records.add(HelpDiagnosticRecord.read(json).json())
                    }
                }
            }
        }
    }

    @Synchronized
    fun add(record: HelpDiagnosticRecord) {
        // A record whose json() throws is dropped silently and nothing is persisted.
        val json = runCatching(record::json).getOrNull() ?: return
        val success = record.result == HelpRequestResult.HTTP &&
            record.response?.status in 200..299
        val now = monotonicMs()
        // Successful state checks are recorded at most once every 30 seconds.
        if (record.kind == HelpRequestKind.STATE && success) {
            val last = lastStateSuccessMs
            // With last = 10000, a success at now = 39999 is dropped and one at now = 40000 is
            // kept. A negative difference is not throttled.
            if (last != null && now - last in 0..29_999) return
            lastStateSuccessMs = now
        }
        records.addLast(json)
        while (records.size > MAX_RECORDS) records.removeFirst()
        persist(JSONArray(records.toList()).toString())
    }

    @Synchronized
    fun report(): String = buildString {
        appendLine("NVIHelp network diagnostics v2")
        appendLine("UTC timestamps; only request IDs, operation types and network timings. No accounts, credentials, addresses or message content.")
        // After the two header lines, each record appears as one JSON object per line, oldest
        // first.
        records.joinTo(this, separator = "\n") { it.toString() }
    }

    @Synchronized
    fun clear() {
        records.clear()
        // Resetting the throttle means the next successful state check is recorded at once.
        lastStateSuccessMs = null
        persist("[]")
    }

    companion object {
        const val MAX_RECORDS = 80
    }
}
