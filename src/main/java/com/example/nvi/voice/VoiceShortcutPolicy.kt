package com.example.nvi.voice

object VoiceShortcutPolicy {
    fun matches(text: String, phrase: String): Boolean =
        text.filterNot {
            it.isWhitespace() || it in "，。！？,.!?"
        } == phrase

    fun retryDelay(failures: Int): Long =
        (1000L shl failures.coerceIn(0, 5)).coerceAtMost(30_000L)

    fun networkDrop(code: Int): Boolean = code == 1 || code == 2 || code == 8 || connectionLost(code)

    fun connectionLost(code: Int): Boolean = code == 11
}
