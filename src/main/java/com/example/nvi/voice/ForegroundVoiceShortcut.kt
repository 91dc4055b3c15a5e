package com.example.nvi.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat

/**
 * Foreground-only, user-visible wake phrase. It listens only while the host is
 * resumed.
 */
class ForegroundVoiceShortcut(
    private val activity: ComponentActivity,
    private val phrase: String,
    private val allowed: () -> Boolean,
    private val onCommand: () -> Unit,
    private val onDiagnostic: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("voice_shortcuts", Context.MODE_PRIVATE)
    private var enabled by mutableStateOf(prefs.getBoolean("enabled", true))
    private var status by mutableStateOf("准备语音快捷操作")
    private var failed by mutableStateOf(false)
    private var listening by mutableStateOf(false)
    private val session = VoiceShortcutSession()
    private var resumed = false
    private var closed = false
    private var blocked = false
    private var round = 0L
    private var recognizer: SpeechRecognizer? = null
    private var answerListener: ((String, VoiceCaptureWindow) -> Boolean)? = null
    private var answerBorrowedAtMs: Long? = null
    /** True only while the embedded recognizer owns the microphone. */
    val microphoneOpen: Boolean
        get() = listening && !failed && session.phase == VoiceShortcutSession.Phase.LISTENING
    // Runs retry whether or not the permission was granted. If it was denied, the next tick shows
    // the permission status.
    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { retry() }
    // Polls every 200 ms and stops re-posting itself once paused or closed.
    private val ticker = object : Runnable {
        override fun run() {
            if (closed || !resumed) return
            tick(); handler.postDelayed(this, 200)
        }
    }

    /** Attach the ticker after a lifecycle resume. */
    fun onResume() {
        if (closed || resumed) return
        enabled = prefs.getBoolean("enabled", true)
        resumed = true
        // A resume starts fresh, with no cooldown and the failure count cleared.
        session.interrupt(SystemClock.elapsedRealtime(), cooldownMs = 0, resetFailures = true)
        failed = false
        diagnostic("resumed")
        // The ticker is removed first so repeated posting never leaves two ticker chains running.
        handler.removeCallbacks(ticker); handler.post(ticker)
    }

    /** Stop the ticker and release the recognizer on pause. */
    fun onPause() {
        resumed = false
        handler.removeCallbacks(ticker)
        stop()
        diagnostic("paused")
    }

    /** Handoff for microphone flows outside the resume/pause lifecycle. */
    fun block(value: Boolean) {
        val changed = blocked != value
        blocked = value
        // Unblocking does not restart listening directly; the next tick does.
        if (value) stop()
        if (changed) {
            diagnostic(if (value) "microphone_handoff" else "microphone_returned")
        }
    }

    /** Release the embedded recognizer without changing the user's resume state. */
    fun suspendSession() = stop()

    /**
     * Hands recognized answers to [listener] until it is cleared with null.
     * A result the listener accepts is not checked against the wake phrase.
     */
    fun lendTo(listener: ((String, VoiceCaptureWindow) -> Boolean)?) {
        // The borrow time is recorded only when a listener attaches to an empty slot. Swapping one
        // listener for another keeps the original time.
        if (listener == null) {
            answerBorrowedAtMs = null
        } else if (answerListener == null) {
            answerBorrowedAtMs = SystemClock.elapsedRealtime()
        }
        answerListener = listener
    }

    private fun permitted(): Boolean = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    // An attached answer listener keeps rounds running even when the user has turned shortcuts
    // off.
    private fun eligible(): Boolean = resumed && !closed && (enabled || answerListener != null) &&
        !blocked && permitted() && allowed()

    private fun tick() {
        if (!resumed || closed) return
        if (!eligible()) {
            stop()
            status = when {
                !enabled -> "语音快捷操作已关闭"
                !permitted() -> "需要麦克风权限，请点击开启"
                else -> "其他语音操作／通话中，快捷监听暂停"
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // For an answer round held open too long, stopListening asks the recognizer to deliver
        // what it has. If that throws, or no recognizer exists, the round ends as an error
        // instead.
        if (session.finalizeOverlongAnswerRound(round, now, answerBorrowedAtMs)) {
            listening = false
            status = "正在识别回答，随后继续聆听"
            diagnostic("answer_round_finalizing")
            recognizer?.let {
                try { it.stopListening() } catch (error: Exception) {
                    diagnostic("finalize_failed", mapOf("code" to error.javaClass.simpleName, "error" to true))
                    complete(round, null, error = true)
                }
            } ?: complete(round, null, error = true)
            return
        }
        // The watchdog ends a stuck round as an error. Execution then falls through, so a new
        // round may begin in the same tick.
        if (session.timedOut(now)) {
            diagnostic("watchdog", mapOf("error" to true))
            complete(round, null, error = true)
        }
        // Null means the session does not allow a new round yet, and this tick does nothing more.
        val token = session.begin(now) ?: return
        round = token
        listening = false
        status = "正在准备聆听"
        if (recognizer == null) {
            listening = false
            status = "正在连接手机的语音识别服务"
        }
        try {
            if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                diagnostic("provider_unavailable", mapOf("error" to true))
                complete(token, null, error = true)
                status = "手机未提供系统语音识别，稍后自动重试；也可使用按钮"
                return
            }
        } catch (e: Exception) {
            diagnostic("start_failed", mapOf("code" to e.javaClass.simpleName, "error" to true))
            complete(token, null, error = true)
            return
        }
        val sr = try {
            recognizer ?: SpeechRecognizer.createSpeechRecognizer(activity).also {
                recognizer = it
                diagnostic("provider_created")
            }
        } catch (e: Exception) {
            diagnostic("start_failed", mapOf("code" to e.javaClass.simpleName, "error" to true))
            complete(token, null, error = true)
            return
        }
        try {
            sr.setRecognitionListener(object : RecognitionListener {
                private fun ready() {
                    // Each listener captures its own token, so callbacks from a released
                    // recognizer cannot mark a newer round ready.
                    if (eligible() && session.ready(token, SystemClock.elapsedRealtime())) {
                        listening = true; failed = false
                        status = "正在监听：$phrase"
                        diagnostic("ready")
                    }
                }
                override fun onReadyForSpeech(params: Bundle?) = ready()
                override fun onBeginningOfSpeech() {
                    if (!session.speechBegan(token, SystemClock.elapsedRealtime())) return
                    ready()
                }
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() {
                    if (!session.accepts(token)) return
                    session.speechEnded(token, SystemClock.elapsedRealtime())
                    listening = false
                    status = "正在识别刚才的语音"
                }
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onError(error: Int) {
                    if (!session.accepts(token)) return
                    val drop = VoiceShortcutPolicy.networkDrop(error)
                    // Silence (NO_MATCH, SPEECH_TIMEOUT) and network drops are not reported as
                    // hard errors.
                    val hard = error != SpeechRecognizer.ERROR_NO_MATCH &&
                        error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT && !drop
                    diagnostic("error", mapOf("code" to error, "error" to hard))
                    if (VoiceShortcutPolicy.connectionLost(error)) {
                        // Release it so the next round creates a fresh recognizer.
                        releaseRecognizer()
                    }
                    complete(token, null, error = hard, networkDrop = drop)
                }
                override fun onResults(results: Bundle?) {
                    if (!session.accepts(token)) return
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    // Without a captured window, the result is dropped and the round is left
                    // unfinished here.
                    val captured = session.capturedWindow(token, SystemClock.elapsedRealtime())
                        ?: return
                    // Accepted answers become null text below, so they bypass the wake-phrase
                    // check.
                    val answered = text != null && answerListener?.invoke(text, captured) == true
                    complete(token, if (answered) null else text, error = false)
                }
            })
            sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
        } catch (e: Exception) {
            diagnostic("start_failed", mapOf("code" to e.javaClass.simpleName, "error" to true))
            complete(token, null, error = true)
        }
    }

    private fun complete(
        token: Long,
        text: String?,
        error: Boolean,
        networkDrop: Boolean = false,
    ) {
        // Computed before the session finishes the round. A result that arrives while shortcuts
        // are ineligible never fires the command, and a text consumed by the answer listener
        // arrives here as null, so it is never matched against the phrase.
        val command = eligible() && text?.let { VoiceShortcutPolicy.matches(it, phrase) } == true
        // A false return means the token is stale or the round is already finished, for example a
        // late callback after the watchdog. Nothing else changes in that case.
        if (!session.finish(
                token, SystemClock.elapsedRealtime(), error, networkDrop)
        ) return
        listening = false
        // The failed state mirrors the session's BACKOFF phase. The recognizer is released so the
        // retry starts with a fresh one.
        failed = session.phase == VoiceShortcutSession.Phase.BACKOFF
        if (failed) {
            listening = false
            status = "识别暂不可用，将自动重试；也可使用按钮"
            releaseRecognizer()
        } else status = "正在准备聆听"
        diagnostic(
            "round_finished",
            mapOf("error" to failed, "command" to command),
        )
        if (command) {
            // The 3 s cooldown stops the next round from starting immediately. The recognizer is
            // released before onCommand runs, so the microphone is already free.
            session.interrupt(SystemClock.elapsedRealtime(), cooldownMs = 3_000)
            releaseRecognizer(); onCommand()
        } else if (answerListener != null && !failed) {
            // While answers are borrowed, the next round runs after a 100 ms gap rather than
            // waiting for the 200 ms ticker.
            session.interrupt(SystemClock.elapsedRealtime(), cooldownMs = QUESTION_ROUND_GAP_MS)
            handler.postDelayed({ tick() }, QUESTION_ROUND_GAP_MS)
        }
    }

    private fun stop() {
        session.interrupt(SystemClock.elapsedRealtime())
        listening = false
        releaseRecognizer()
    }

    private fun releaseRecognizer() {
        // The field is cleared before teardown. Cancel and destroy are guarded separately, so
        // destroy still runs if cancel throws.
        val old = recognizer; recognizer = null
        runCatching { old?.cancel() }; runCatching { old?.destroy() }
    }

    internal fun retry() {
        stop(); failed = false
        session.interrupt(SystemClock.elapsedRealtime(), cooldownMs = 0, resetFailures = true)
        tick()
    }

    private fun diagnostic(event: String, details: Map<String, Any?> = emptyMap()) {
        val base = mapOf(
            "host" to activity.javaClass.simpleName,
            "phase" to session.phase.name,
            "failures" to session.failures,
        )
        val all = base + details
        Log.i("NviVoiceShortcut", "event=$event $all")
        // A throwing diagnostic callback cannot interrupt the recognition flow.
        runCatching { onDiagnostic(event, all) }
    }

    /** Render the user-facing opt-in and status card. */
    @Composable
    fun Render(modifier: Modifier = Modifier) = VoiceShortcutCard(
        phrase = phrase,
        enabled = enabled,
        permitted = permitted(),
        failed = failed,
        listening = listening,
        status = status,
        modifier = modifier,
        onToggle = { value ->
            enabled = value; prefs.edit().putBoolean("enabled", value).apply()
            if (value) retry() else tick()
        },
        onEnable = {
            enabled = true; prefs.edit().putBoolean("enabled", true).apply()
            permission.launch(Manifest.permission.RECORD_AUDIO)
        },
        onRetry = ::retry,
    )

    // Marking it closed after onPause makes any later onResume or tick a no-op.
    override fun close() { onPause(); closed = true; permission.unregister() }

    private companion object {
        /** Pause between answer rounds while an answer listener is attached. */
        const val QUESTION_ROUND_GAP_MS = 100L
    }
}
