/*
 * Holds the start and end times, in milliseconds, of one captured speech span.
 */
package com.example.nvi.voice

data class VoiceCaptureWindow(val startedMs: Long, val endedMs: Long)
