/*
 * Helpers for matching a recognized phrase, computing retry backoff and classifying speech
 * recognizer error codes.
 */
package com.example.nvi.voice

import android.speech.SpeechRecognizer

object VoiceShortcutPolicy {
    fun matches(text: String, phrase: String): Boolean =
        text.filterNot {
            it.isWhitespace() || it in "，。！？,.!?"
        } == phrase

    fun retryDelay(failures: Int): Long =
        (1000L shl failures.coerceIn(0, 5)).coerceAtMost(30_000L)

    fun networkDrop(code: Int): Boolean = code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ||
        code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || connectionLost(code)

    fun connectionLost(code: Int): Boolean = code == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
}
