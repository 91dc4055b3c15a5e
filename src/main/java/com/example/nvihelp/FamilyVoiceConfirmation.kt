/*
 * Reads a prompt aloud in Simplified Chinese, then listens for a spoken yes or no and reports it
 * through decision. Text-to-speech initialization, utterance completion and recognition results
 * each arrive as callbacks, and the closed flag stops speaking, listening and deciding once close
 * has run. Progress and failures go to status, which also gets an empty string when speaking or
 * recognition reports an error.
 */
package com.example.nvihelp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class FamilyVoiceConfirmation(
    private val context: Context,
    private val status: (String) -> Unit,
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set only by close, and checked in the callbacks because they can still run after close was
     * called.
     */
    private var closed = false

    fun start(text: String, decision: (Boolean) -> Unit) {
        // The init callback is posted to the main looper, so the closed check and all later TTS
        // calls run there.
        tts = TextToSpeech(context) { code ->
            main.post {
                if (closed) return@post
                // A null engine counts as LANG_MISSING_DATA, and a setLanguage result below zero
                // sends the user to the buttons; nothing is spoken and decision is never called.
                if (code != TextToSpeech.SUCCESS ||
                    (tts?.setLanguage(Locale.SIMPLIFIED_CHINESE) ?: TextToSpeech.LANG_MISSING_DATA) < 0
                ) {
                    status("中文播报不可用，请使用确认／拒绝按钮")
                    return@post
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) = Unit
                    override fun onError(id: String?) { main.post { status("") } }
                    override fun onDone(id: String?) {
                        // Recognition starts only after speaking has ended, and not at all if
                        // close ran in the meantime.
                        main.post { if (!closed) listen(decision) }
                    }
                })
                tts?.speak(
                    "$text。是否接受？请说确认或取消。", TextToSpeech.QUEUE_FLUSH, null,
                    "family-review",
                )
            }
        }
    }

    private fun listen(decision: (Boolean) -> Unit) {
        // Without a recognition service the flow stops here, and decision is never called.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            status("系统语音识别不可用，请点击确认或拒绝")
            return
        }
        val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: android.os.Bundle?) {
                status("请说确认或取消")
            }
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(v: Float) = Unit
            override fun onBufferReceived(v: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onError(e: Int) { status("") }
            override fun onPartialResults(v: android.os.Bundle?) = Unit
            override fun onEvent(t: Int, p: android.os.Bundle?) = Unit
            override fun onResults(r: android.os.Bundle?) {
                if (closed) return
                // Only the top candidate is used, trimmed, and it must equal a listed word
                // exactly: ' 确定 ' gives true, while '确认吧' falls to the else branch and decision is
                // not called.
                when (r
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                ) {
                    "确认", "确定", "接受" -> decision(true)
                    "取消", "拒绝", "不要" -> decision(false)
                    else -> status("未识别到确认或取消，未作任何修改")
                }
            }
        })
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, ""),
        )
        // Stored so that close can cancel and destroy it.
        this.recognizer = recognizer
    }

    override fun close() {
        // Set first, so callbacks that are already posted see it and stop.
        closed = true
        recognizer?.cancel()
        recognizer?.destroy()
        tts?.stop()
        tts?.shutdown()
    }
}
