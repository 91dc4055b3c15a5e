/*
 * Streams camera frames from a service in another package and can ask that service to stop
 * sharing. capture binds the service, sends OPEN with a reply Messenger, waits for a STREAM reply
 * carrying a socket descriptor, then reads frames with CameraFrameProtocol until stopped,
 * cancelled or failed. A watchdog and a per-frame freshness check turn stalls into
 * MainCameraUnavailable("camera_error"). stop() shares the instance's stopped flag, last remote
 * and current descriptor with capture, and closing that descriptor wakes a blocked read.
 * trustedMainCamera gates every bind, and stopMainCameraSharing uses dispatchMainCameraStop to
 * send a single STOP over its own short binding.
 */
package com.example.nvihelp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import com.example.nvi.camera.CameraBridgeContract
import com.example.nvi.camera.CameraFrameProtocol
import java.io.DataInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Nothing in this class resets stopped, so once stop() runs, every later capture on the same
 * instance returns at once without binding.
 */
internal class MainCameraVideo(context: Context) {
    private val context = context.applicationContext
    private val stopped = AtomicBoolean(false)
    /**
     * Descriptor of the stream being read, published so that stop() on another thread can shut it
     * down.
     */
    private val currentFd = AtomicReference<ParcelFileDescriptor?>()
    /**
     * Remote of the last attempt that sent OPEN. capture's teardown leaves it set, so stop() can
     * still send STOP after capture ends.
     */
    private val ownerControl = AtomicReference<Messenger?>()

    private fun closeStream() {
        currentFd.getAndSet(null)?.let { descriptor ->
            runCatching { Os.shutdown(descriptor.fileDescriptor, OsConstants.SHUT_RDWR) }
            runCatching { descriptor.close() }
        }
    }

    /**
     * The flag is set first so that a STREAM reply or connection arriving later is ignored or
     * closed. The stream is closed last, which ends the read loop through an I/O error.
     */
    fun stop() {
        stopped.set(true)
        ownerControl.getAndSet(null)?.let { owner ->
            runCatching { owner.send(Message.obtain(null, CameraBridgeContract.STOP)) }
        }
        closeStream()
    }

    /**
     * Suspends for the life of one stream and calls onFrame on an IO thread with the bytes, width
     * and height. Failures come out as MainCameraUnavailable or IOException, and a stop() seen
     * between frames ends it normally.
     */
    suspend fun capture(onFrame: (ByteArray, Int, Int) -> Unit) {
        withContext(Dispatchers.IO) {
            if (!trustedMainCamera(context)) throw MainCameraUnavailable("owner_unavailable")
            if (stopped.get()) return@withContext
            coroutineScope {
                val ready = CompletableDeferred<ParcelFileDescriptor>()
                val closed = AtomicBoolean(false)
                val attemptFd = AtomicReference<ParcelFileDescriptor?>()
                val attemptRemote = AtomicReference<Messenger?>()
                val failure = AtomicReference<MainCameraUnavailable?>()
                // Starts at the attempt's start, so the watchdog allows 5 s for the first fresh
                // frame.
                val lastValidNs = AtomicLong(SystemClock.elapsedRealtimeNanos())
                val streamingObserved = AtomicBoolean(false)
                // Replies are matched against this uid. If the package is missing, the lookup
                // throws before anything is bound.
                val mainUid = context.packageManager
                    .getApplicationInfo(CameraBridgeContract.MAIN_PACKAGE, 0).uid

                // getAndSet makes repeat calls harmless. compareAndSet clears currentFd only while
                // it still holds this attempt's descriptor.
                fun closeAttempt() {
                    attemptFd.getAndSet(null)?.let { descriptor ->
                        currentFd.compareAndSet(descriptor, null)
                        runCatching { Os.shutdown(descriptor.fileDescriptor, OsConstants.SHUT_RDWR) }
                        runCatching { descriptor.close() }
                    }
                }
                // Once teardown has set closed, this does nothing. Otherwise it records the
                // reason, fails a pending wait for the stream and closes the descriptor, so the
                // reader's IOException is replaced by this reason in the catch below.
                fun unavailable(reason: String) {
                    if (closed.get()) return
                    val error = MainCameraUnavailable(reason)
                    failure.set(error)
                    ready.completeExceptionally(error)
                    closeAttempt()
                }

                // Replies are only accepted from the dashboard app's uid.
                val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
                    if (message.sendingUid != mainUid) return@Handler true
                    when (message.what) {
                        CameraBridgeContract.STREAM -> {
                            // The Bundle needs this class loader to unparcel the
                            // ParcelFileDescriptor.
                            message.data.classLoader =
                                ParcelFileDescriptor::class.java.classLoader
                            val descriptor = message.data.getParcelable<ParcelFileDescriptor>(
                                CameraBridgeContract.KEY_STREAM
                            )
                            // Only the first STREAM reply before teardown or stop is kept. For
                            // example, a second STREAM makes ready.complete return false, and that
                            // descriptor is closed rather than leaked.
                            if (descriptor != null &&
                                (closed.get() || stopped.get() ||
                                        !ready.complete(descriptor))
                            ) descriptor.close()
                        }
                        CameraBridgeContract.STATUS -> {
                            // Only these status strings end the attempt; any other status, or
                            // none, is ignored.
                            when (val status = message.data.getString(CameraBridgeContract.KEY_STATUS)) {
                                "permission_required",
                                "handoff_required",
                                "camera_error",
                                "waiting_usb",
                                "camera_disconnected" -> unavailable(status)
                            }
                        }
                    }
                    // Messages from other uids are also reported as handled, so they are dropped
                    // silently.
                    true
                })
                val connection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        if (closed.get() || stopped.get()) return
                        val expected = ComponentName(
                            CameraBridgeContract.MAIN_PACKAGE,
                            CameraBridgeContract.MAIN_SERVICE
                        )
                        // The component name and the package signer are checked again when the
                        // connection arrives.
                        if (name != expected || !trustedMainCamera(context)) {
                            unavailable("owner_unavailable")
                            return
                        }
                        val remote = Messenger(binder)
                        if (closed.get() || stopped.get()) return
                        attemptRemote.set(remote)
                        // Published for stop(), which may run on another thread before the stream
                        // arrives.
                        ownerControl.set(remote)
                        try {
                            // replyTo routes the service's STREAM and STATUS replies to the
                            // handler above.
                            remote.send(
                                Message.obtain(null, CameraBridgeContract.OPEN).apply {
                                    replyTo = replies
                                }
                            )
                        } catch (_: Throwable) {
                            unavailable("owner_unavailable")
                        }
                    }

                    // Losing the binding ends the attempt: before the stream arrives it fails the
                    // wait, and afterwards it closes the descriptor under the read loop.
                    override fun onServiceDisconnected(name: ComponentName) {
                        unavailable("owner_unavailable")
                    }

                    override fun onBindingDied(name: ComponentName) {
                        unavailable("owner_unavailable")
                    }

                    override fun onNullBinding(name: ComponentName) {
                        unavailable("owner_unavailable")
                    }
                }

                // Started undispatched so the try block is entered at once. When the scope is
                // cancelled, the finally block closes the descriptor from this coroutine, which
                // unblocks a read that cannot see cancellation.
                val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        closed.set(true)
                        closeAttempt()
                    }
                }
                // Covers the case where no frame arrives at all. It checks every 250 ms. For
                // example, once streaming has started with the last fresh frame at 10.0 s, a check
                // at 11.75 s sees 1.75 s > 1.5 s and fails with camera_error.
                val watchdog = launch {
                    while (isActive) {
                        delay(250L)
                        val timeout = if (streamingObserved.get()) 1_500_000_000L else 5_000_000_000L
                        if (SystemClock.elapsedRealtimeNanos() - lastValidNs.get() > timeout) {
                            unavailable("camera_error")
                            return@launch
                        }
                    }
                }
                // Tracked so that unbindService is called only after bindService returned true.
                var bound = false
                try {
                    bound = context.bindService(
                        Intent().setComponent(ComponentName(
                            CameraBridgeContract.MAIN_PACKAGE,
                            CameraBridgeContract.MAIN_SERVICE
                        )),
                        connection,
                        Context.BIND_AUTO_CREATE
                    )
                    if (!bound) throw MainCameraUnavailable("owner_unavailable")
                    // If nothing arrives within 5 s, a TimeoutCancellationException leaves
                    // capture. A failure recorded first makes await throw that
                    // MainCameraUnavailable instead.
                    val descriptor = withTimeout(5_000L) { ready.await() }
                    attemptFd.set(descriptor)
                    currentFd.set(descriptor)
                    // These checks catch cancellation, a failure or a stop that arrived between
                    // the STREAM reply and publishing the descriptor.
                    ensureActive()
                    failure.get()?.let { throw it }
                    if (closed.get() || stopped.get()) return@coroutineScope
                    // The reader gets this scope's job and a per-call timeout in milliseconds that
                    // drops from 5_000 to 1_500 once a fresh frame has been accepted.
                    val jpegCancellation = coroutineContext.job
                    val jpegInput = DataInputStream(
                        CameraSocketInput(descriptor, jpegCancellation) {
                            if (streamingObserved.get()) 1_500L
                            else 5_000L
                        }
                    )
                    jpegInput.use { input ->
                        var previous = 0L
                        while (isActive && !stopped.get() && !closed.get()) {
                            val frame = CameraFrameProtocol.read(input)
                            ensureActive()
                            val now = SystemClock.elapsedRealtimeNanos()
                            // Stale or out-of-order frames are skipped, but more than 1.5 s
                            // without a fresh one fails at once, even before the first frame. For
                            // example, if every frame arrives 600 ms old, capture fails just after
                            // 1.5 s.
                            if (!cameraFrameFresh(frame.timestampNs, now, previous)) {
                                if (now - lastValidNs.get() > 1_500_000_000L) {
                                    throw MainCameraUnavailable("camera_error")
                                }
                                continue
                            }
                            // Each accepted timestamp must be strictly later than the one before
                            // it.
                            previous = frame.timestampNs
                            lastValidNs.set(now)
                            streamingObserved.set(true)
                            if (!closed.get() && !stopped.get()) {
                                onFrame(frame.bytes, frame.width, frame.height)
                            }
                        }
                    }
                } catch (error: IOException) {
                    // A recorded owner failure explains the broken stream better than the I/O error.
                    throw failure.get() ?: error
                } finally {
                    // Set first so that late replies, connection callbacks and unavailable()
                    // become no-ops during teardown.
                    closed.set(true)
                    // NonCancellable lets the joins and cleanup finish even when the scope is
                    // being cancelled.
                    withContext(NonCancellable) {
                        cancellation.cancelAndJoin()
                        watchdog.cancelAndJoin()
                        closeAttempt()
                        // CLOSE goes only to this attempt's remote; ownerControl stays for stop().
                        attemptRemote.getAndSet(null)?.let { remote ->
                            runCatching {
                                remote.send(
                                    Message.obtain(null, CameraBridgeContract.CLOSE).apply {
                                        replyTo = replies
                                    }
                                )
                            }
                        }
                        if (bound) runCatching { context.unbindService(connection) }
                        // Closes the received descriptor even if it never reached attemptFd, for
                        // example when cancellation struck right after await. A second close is
                        // wrapped.
                        if (ready.isCompleted && !ready.isCancelled) {
                            runCatching { ready.await().close() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * True only when the fixed package has exactly one signer whose SHA-256, as lower-case hex, equals
 * the constant. Several signers give null through singleOrNull, and any exception gives false.
 */
internal fun trustedMainCamera(context: Context) = runCatching {
    @Suppress("PackageManagerGetSignatures")
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.packageManager.getPackageInfo(
            "com.example.nvidashboard",
            PackageManager.GET_SIGNING_CERTIFICATES
        ).signingInfo?.apkContentsSigners
    } else {
        context.packageManager.getPackageInfo(
            "com.example.nvidashboard",
            PackageManager.GET_SIGNATURES
        ).signatures
    }?.singleOrNull()
    // "%02x" formats each byte, negative ones included, as two unsigned hex digits, so a 32-byte
    // digest becomes 64 characters.
    val digest = signature?.let { certificate ->
        MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    digest == "73394a2b581531d016e0c09349c7788dd604c94c739d97a73b2da2ff0742de35"
}.getOrDefault(false)

/**
 * A frame is fresh when it is strictly after the previous one, not later than now, and at most 500
 * ms old. For example, with now = 10.0 s and previous = 9.9 s, 9.95 s passes and 9.6 s fails.
 * capture passes elapsedRealtimeNanos as now, so sender timestamps need that time base.
 */
fun cameraFrameFresh(timestampNs: Long, nowNs: Long, previousNs: Long) =
    timestampNs > previousNs && timestampNs <= nowNs &&
        nowNs - timestampNs <= 500_000_000L

/**
 * Only the first connection callback counts, and true means its send ran without throwing. Bind
 * failure, a null send, a timeout or an exception other than cancellation return false. Callbacks
 * after return are ignored, and unbind runs whenever bind returned true.
 */
internal suspend fun dispatchMainCameraStop(
    transport: MainCameraStopTransport,
    timeoutMillis: Long = 1_500
): Boolean {
    val lock = Any()
    var eligible = true
    val result = CompletableDeferred<Boolean>()
    var started = false
    return try {
        started = transport.bind { send ->
            synchronized(lock) {
                if (eligible) {
                    eligible = false
                    result.complete(send != null && runCatching { send() }.isSuccess)
                }
            }
        }
        started && (withTimeoutOrNull(timeoutMillis) { result.await() } ?: false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    } finally {
        synchronized(lock) { eligible = false }
        if (started) runCatching { transport.unbind() }
    }
}

/**
 * Runs on the main thread, where the connection callbacks also arrive. It returns false without
 * binding if the signer check fails.
 */
internal suspend fun stopMainCameraSharing(context: Context) =
    withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        if (!trustedMainCamera(app)) return@withContext false
        val target = ComponentName(
            CameraBridgeContract.MAIN_PACKAGE,
            CameraBridgeContract.MAIN_SERVICE
        )
        val transport = object : MainCameraStopTransport {
            private var current: ServiceConnection? = null
            override fun bind(connected: ((() -> Unit)?) -> Unit): Boolean {
                val candidate = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        // A wrong component or signer completes the dispatch with false.
                        if (name != target || !trustedMainCamera(app)) connected(null)
                        else {
                            val messenger = Messenger(binder)
                            // This runs under dispatchMainCameraStop's lock, and a send that
                            // throws is reported as false.
                            connected {
                                messenger.send(Message.obtain(null, CameraBridgeContract.STOP))
                            }
                        }
                    }
                    // Callbacks after the first one are ignored by dispatchMainCameraStop.
                    override fun onServiceDisconnected(name: ComponentName) = connected(null)
                    override fun onBindingDied(name: ComponentName) = connected(null)
                    override fun onNullBinding(name: ComponentName) = connected(null)
                }
                current = candidate
                // Flags 0 do not create the service, so if it is not already running no connection
                // arrives and the dispatch times out with false.
                return app.bindService(
                    Intent().setComponent(target),
                    candidate,
                    0
                )
            }

            override fun unbind() {
                current?.let(app::unbindService)
                // Cleared so that a second unbind does nothing.
                current = null
            }
        }
        dispatchMainCameraStop(transport)
    }
