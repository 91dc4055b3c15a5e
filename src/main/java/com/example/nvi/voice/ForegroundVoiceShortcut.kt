/*
 * Runs an on-screen wake-phrase listener that only records while its host activity is resumed, and
 * provides the card that shows its state. A 200 ms ticker on the main looper checks eligibility
 * and asks VoiceShortcutSession for a round token. Each token starts one SpeechRecognizer round,
 * and the recognizer is reused until a failure or command releases it. Recognizer callbacks and
 * the watchdog all end in complete(), which lets the session accept or reject the token, matches
 * the phrase and either fires onCommand or schedules the next round. lendTo() lets a caller take
 * recognized text first, and Render() passes the Compose-backed state to VoiceShortcutCard.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    // The ticker and the delayed answer-round ticks are posted here, so they run on the main
    // thread together with the recognizer calls and Compose state writes.
    private val handler = Handler(Looper.getMainLooper())
    // Only the "enabled" key is used, defaulting to true; onResume reads it again, and the card
    // toggle writes it.
    private val prefs = activity.getSharedPreferences("voice_shortcuts", Context.MODE_PRIVATE)
    // These four are Compose state, so any write from tick, callbacks or complete recomposes the
    // card drawn by Render.
    private var enabled by mutableStateOf(prefs.getBoolean("enabled", true))
    private var status by mutableStateOf("准备语音快捷操作")
    private var failed by mutableStateOf(false)
    private var listening by mutableStateOf(false)
    // Holds the round phase, the current token and the failure count; every start, callback and
    // finish is checked against it by token.
    private val session = VoiceShortcutSession()
    private var resumed = false
    private var closed = false
    private var blocked = false
    // Token of the most recent round begun by tick; the finalize and watchdog paths complete this
    // round, since they have no callback token of their own.
    private var round = 0L
    private var recognizer: SpeechRecognizer? = null
    private var answerListener: ((String, VoiceCaptureWindow) -> Boolean)? = null
    // Set when a listener is lent while none was attached, kept if one listener replaces another,
    // cleared on null; passed to the session's overlong-answer check.
    private var answerBorrowedAtMs: Long? = null
    /** True only while the embedded recognizer owns the microphone. */
    val microphoneOpen: Boolean
        get() = listening && !failed && session.phase == VoiceShortcutSession.Phase.LISTENING
    // Any permission result, granted or denied, calls retry, which stops, clears failures and
    // ticks at once, so the card's state refreshes immediately.
    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { retry() }
    // Reposts itself every 200 ms; once closed or not resumed it returns without reposting, which
    // ends the loop.
    private val ticker = object : Runnable {
        override fun run() {
            if (closed || !resumed) return
            tick(); handler.postDelayed(this, 200)
        }
    }

    /** Attach the ticker after a lifecycle resume. */
    fun onResume() {
        // The resumed guard keeps a second ticker chain from starting on a repeated resume.
        if (closed || resumed) return
        enabled = prefs.getBoolean("enabled", true)
        resumed = true
        // Zero delay plus reset failures lets the first tick begin a round at once, even after
        // backoff left from before the pause.
        session.interrupt(SystemClock.elapsedRealtime(), delayMs = 0, resetFailures = true)
        failed = false
        diagnostic("resumed")
        // Removing any pending ticker before posting keeps exactly one chain running.
        handler.removeCallbacks(ticker); handler.post(ticker)
    }

    /** Stop the ticker and release the recognizer on pause. */
    fun onPause() {
        // Clearing resumed first makes any ticker already queued return at its first check.
        resumed = false
        handler.removeCallbacks(ticker)
        stop()
        diagnostic("paused")
    }

    /** Handoff for microphone flows outside the resume/pause lifecycle. */
    fun block(value: Boolean) {
        // Only becoming blocked stops the recognizer; unblocking starts nothing here, and the next
        // tick begins a round once eligible() holds again.
        val changed = blocked != value
        blocked = value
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
        // Example: lend A at t=1000, then B at t=5000; the timestamp stays 1000 because a listener
        // was already attached, and lending null clears it.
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

    // Checked on every tick and before reporting ready or a command. A lent answer listener keeps
    // rounds running even when the user has switched the shortcut off.
    private fun eligible(): Boolean = resumed && !closed && (enabled || answerListener != null) &&
        !blocked && permitted() && allowed()

    // Order matters: eligibility first, then the overlong-answer finalize, then the watchdog, and
    // only then a new round, so a stuck round is completed before begin() is asked.
    private fun tick() {
        if (!resumed || closed) return
        if (!eligible()) {
            stop()
            // tick returns earlier when not resumed or closed, so the last branch covers a block()
            // handoff or the host's allowed() returning false.
            status = when {
                !enabled -> "语音快捷操作已关闭"
                !permitted() -> "需要麦克风权限，请点击开启"
                else -> "其他语音操作／通话中，快捷监听暂停"
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // stopListening asks the recognizer to end capture and deliver onResults for this round.
        // With no recognizer, or if the call throws, the round is completed as an error.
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
        // After completing the timed-out round, the tick falls through, so begin() may start a new
        // round in the same tick.
        if (session.timedOut(now)) {
            diagnostic("watchdog", mapOf("error" to true))
            complete(round, null, error = true)
        }
        // A null token means the session will not start a round now, and the tick ends there.
        val token = session.begin(now) ?: return
        round = token
        listening = false
        status = "正在准备聆听"
        if (recognizer == null) {
            listening = false
            status = "正在连接手机的语音识别服务"
        }
        try {
            // Checked every round; an unavailable service counts as an error, so the session's
            // failure handling applies, and then the status text is replaced.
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
            // Reused across rounds; it is created only after a release or on the first round.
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
            // A new listener is installed each round and captures that round's token, so callbacks
            // from an earlier round fail the session's token checks and change nothing.
            sr.setRecognitionListener(object : RecognitionListener {
                private fun ready() {
                    // Shared by both start callbacks; listening turns true only if the host is
                    // still eligible and the session takes this token into its listening phase.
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
                // ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT and network drops are not hard errors. For
                // example, NO_MATCH gives hard=false and drop=false, so the round ends without
                // counting as an error.
                override fun onError(error: Int) {
                    if (!session.accepts(token)) return
                    val drop = VoiceShortcutPolicy.networkDrop(error)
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
                    // EXTRA_MAX_RESULTS is 1, so only the first candidate is used.
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    // If the session gives no capture window for this token, the result is dropped
                    // and the round is not completed here.
                    val captured = session.capturedWindow(token, SystemClock.elapsedRealtime())
                        ?: return
                    // Text taken by the lent listener is passed on as null, so an answer can never
                    // also trigger the wake command.
                    val answered = text != null && answerListener?.invoke(text, captured) == true
                    complete(token, if (answered) null else text, error = false)
                }
            })
            // Free-form model, Mandarin, no partial results and a single candidate.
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

    // Ends a round. Every start failure, callback and watchdog path comes here with the round's
    // token.
    private fun complete(
        token: Long,
        text: String?,
        error: Boolean,
        networkDrop: Boolean = false,
    ) {
        // The command is decided before finish(), and only while still eligible; matching is left
        // entirely to VoiceShortcutPolicy.matches.
        val command = eligible() && text?.let { VoiceShortcutPolicy.matches(it, phrase) } == true
        // A false return means a stale or rejected token, and nothing else in the method runs for
        // it.
        if (!session.finish(
                token, SystemClock.elapsedRealtime(), error, networkDrop)
        ) return
        listening = false
        // Failure is shown only when the session moved to BACKOFF; the recognizer is then
        // released, so the next round creates a new one.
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
        // A command pauses listening for 3 s and frees the microphone before onCommand runs. In
        // answer mode the next round is queued after 100 ms instead of waiting for the 200 ms
        // ticker.
        if (command) {
            session.interrupt(SystemClock.elapsedRealtime(), delayMs = 3_000)
            releaseRecognizer(); onCommand()
        } else if (answerListener != null && !failed) {
            session.interrupt(SystemClock.elapsedRealtime(), delayMs = QUESTION_ROUND_GAP_MS)
            handler.postDelayed({ tick() }, QUESTION_ROUND_GAP_MS)
        }
    }

    // The session interrupt uses its default delay, and any round in progress is abandoned by
    // releasing the recognizer.
    private fun stop() {
        session.interrupt(SystemClock.elapsedRealtime())
        listening = false
        releaseRecognizer()
    }

    // The field is cleared before cancel and destroy, and each call is wrapped on its own, so a
    // throwing cancel still lets destroy run.
    private fun releaseRecognizer() {
        val old = recognizer; recognizer = null
        runCatching { old?.cancel() }; runCatching { old?.destroy() }
    }

    // Called by the permission result, the card's retry button and turning the toggle on; it ticks
    // at once rather than waiting for the ticker.
    internal fun retry() {
        stop(); failed = false
        session.interrupt(SystemClock.elapsedRealtime(), delayMs = 0, resetFailures = true)
        tick()
    }

    // The details are added after the base entries, so a details key with the same name replaces
    // the base value. Exceptions from onDiagnostic are swallowed, so logging cannot break a round.
    private fun diagnostic(event: String, details: Map<String, Any?> = emptyMap()) {
        val base = mapOf(
            "host" to activity.javaClass.simpleName,
            "phase" to session.phase.name,
            "failures" to session.failures,
        )
        val all = base + details
        Log.i("NviVoiceShortcut", "event=$event $all")
        runCatching { onDiagnostic(event, all) }
    }

    /** Render the user-facing opt-in and status card. */
    @Composable
    fun Render(modifier: Modifier = Modifier) = VoiceShortcutCard(
        phrase = phrase,
        enabled = enabled,
        permissionGranted = permitted(),
        failed = failed,
        listening = listening,
        status = status,
        modifier = modifier,
        onEnabledChange = { value ->
            enabled = value; prefs.edit().putBoolean("enabled", value).apply()
            if (value) retry() else tick()
        },
        onPermission = {
            enabled = true; prefs.edit().putBoolean("enabled", true).apply()
            permission.launch(Manifest.permission.RECORD_AUDIO)
        },
        onRetry = ::retry,
    )

    // onPause runs while closed is still false, so the session is interrupted and the recognizer
    // released. Setting closed afterwards makes any queued tick or ticker return.
    override fun close() { onPause(); closed = true; permission.unregister() }

    private companion object {
        /** Pause between answer rounds while an answer listener is attached. */
        const val QUESTION_ROUND_GAP_MS = 100L
    }
}

/**
 * 应用内语音助手卡片：提供明确的开启、关闭与权限入口。
 */
@Composable
fun VoiceShortcutCard(
    phrase: String,
    enabled: Boolean,
    permissionGranted: Boolean,
    failed: Boolean,
    listening: Boolean,
    status: String,
    modifier: Modifier = Modifier,
    onEnabledChange: (Boolean) -> Unit,
    onPermission: () -> Unit,
    onRetry: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Paused is inferred from the status text; in this file, only tick's fallback for a block or a
    // disallowed host sets a status containing this word.
    val paused = status.contains("暂停")
    // The first matching branch wins. For example, with enabled, permission granted, a paused
    // status and failed=true, the paused text is shown rather than the reconnecting one.
    val (stateText, stateGuide) = when {
        !enabled -> "已关闭" to "开启后，在前台直接说出这句话"
        !permissionGranted -> "待授权" to "允许麦克风权限后，即可使用语音操作"
        paused -> "已暂停" to "当前语音操作或通话结束后继续聆听"
        failed -> "自动重连中" to "系统识别暂未就绪，将自动恢复；也可使用页面按钮"
        // The guide line depends on the phrase being exactly this literal; any other phrase gets
        // the last branch.
        phrase == "返回导航" -> (if (listening) "聆听中" else "准备中") to "结束求助后，自动恢复导航"
        else -> (if (listening) "聆听中" else "准备中") to "按上次选择，直接联系帮助者"
    }
    // The primary colour means ready; off, unauthorized or failed use the muted colour for both
    // the icon and the state label.
    val accent = if (enabled && permissionGranted && !failed) {
        colorScheme.primary
    } else {
        colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = colorScheme.surface,
        border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(
                            colorScheme.primaryContainer.copy(alpha = 0.6f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // 麦克风图标：话筒、支架弧线、立杆与底座
                    Canvas(modifier = Modifier.size(23.dp)) {
                        // The stroke is 7.5% of the canvas width, so at 23 dp the lines are about
                        // 1.7 dp wide.
                        val strokeWidth = size.width * 0.075f
                        drawRoundRect(
                            color = accent,
                            topLeft = Offset(size.width * 0.36f, size.height * 0.08f),
                            size = Size(size.width * 0.28f, size.height * 0.5f),
                            cornerRadius = CornerRadius(size.width * 0.14f),
                            style = Stroke(strokeWidth),
                        )
                        // Starting at 0° and sweeping 180° clockwise draws the lower half of the
                        // oval, the stand's cradle under the capsule.
                        drawArc(
                            color = accent,
                            startAngle = 0f,
                            sweepAngle = 180f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.19f, size.height * 0.31f),
                            size = Size(size.width * 0.62f, size.height * 0.42f),
                            style = Stroke(strokeWidth, cap = StrokeCap.Round),
                        )
                        drawLine(
                            color = accent,
                            start = Offset(size.width * 0.5f, size.height * 0.73f),
                            end = Offset(size.width * 0.5f, size.height * 0.9f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            color = accent,
                            start = Offset(size.width * 0.34f, size.height * 0.9f),
                            end = Offset(size.width * 0.66f, size.height * 0.9f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "语音助手 · $stateText",
                        color = accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = "“$phrase”",
                        color = colorScheme.onSurface,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 30.sp,
                    )
                }
                // Without the microphone permission the toggle is replaced by the grant button,
                // which also turns the feature on.
                if (permissionGranted) {
                    Switch(
                        checked = enabled,
                        onCheckedChange = onEnabledChange,
                        modifier = Modifier.semantics { contentDescription = "语音助手开关" },
                    )
                } else {
                    FilledTonalButton(
                        onClick = onPermission,
                        modifier = Modifier.heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        Text("授权", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            Text(
                text = stateGuide,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The status line is hidden when off or unauthorized, because the state and guide
            // lines already cover those cases.
            if (enabled && permissionGranted) {
                Text(
                    text = status,
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Retry appears only while the session reports backoff; it clears failures and starts
            // a round at once.
            if (enabled && permissionGranted && failed) {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text("重试")
                }
            }
        }
    }
}
