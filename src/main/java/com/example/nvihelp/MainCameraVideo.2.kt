package com.example.nvihelp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Any failure, such as the package not being installed, yields false. Exactly one signer is
 * required: zero or several signers give null, and null never matches the digest.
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
    val digest = signature?.let { certificate ->
        MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    // The digest is lowercase hex with no separators, so the constant must use the same form.
    digest == "73394a2b581531d016e0c09349c7788dd604c94c739d97a73b2da2ff0742de35"
}.getOrDefault(false)

/**
 * A frame must be strictly newer than the previous one, not later than now, and at most 500 ms
 * old. With now = 1_000_000_000, a timestamp of 600_000_000 passes (400 ms) and 400_000_000 fails
 * (600 ms). A repeated timestamp is rejected.
 */
fun cameraFrameFresh(timestampNs: Long, nowNs: Long, previousNs: Long) =
    timestampNs > previousNs && timestampNs <= nowNs &&
        nowNs - timestampNs <= 500_000_000L

internal suspend fun dispatchMainCameraStop(
    transport: MainCameraStopTransport,
    timeoutMillis: Long = 1_500
): Boolean {
    val lock = Any()
    // Only the first callback completes the result. Later connects, disconnects or calls after the
    // finally block are ignored.
    var eligible = true
    val result = CompletableDeferred<Boolean>()
    var started = false
    return try {
        started = transport.bind { send ->
            synchronized(lock) {
                if (eligible) {
                    eligible = false
                    // A null sender or a send that throws counts as failure.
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
        // Unbind only after a successful bind. Errors during unbind cannot change the result.
        if (started) runCatching { transport.unbind() }
    }
}

internal suspend fun stopMainCameraSharing(context: Context) =
    withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        if (!trustedMainCamera(app)) return@withContext false
        val target = ComponentName(
            "com.example.nvidashboard",
            "com.example.nvidashboard.HelpCameraService"
        )
        val transport = object : MainCameraStopTransport {
            private var current: ServiceConnection? = null
            override fun bind(connected: ((() -> Unit)?) -> Unit): Boolean {
                val candidate = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        // The signer is checked again at connect time, so a package replaced after
                        // the first check is still refused.
                        if (name != target || !trustedMainCamera(app)) connected(null)
                        else {
                            val messenger = Messenger(binder)
                            connected {
                                messenger.send(Message.obtain(null, 3))
                            }
                        }
                    }
                    override fun onServiceDisconnected(name: ComponentName) = connected(null)
                    override fun onBindingDied(name: ComponentName) = connected(null)
                    override fun onNullBinding(name: ComponentName) = connected(null)
                }
                current = candidate
                // Flags 0 do not create the service. If it is not running, no connection arrives
                // and the call times out as false.
                return app.bindService(
                    Intent().setComponent(target),
                    candidate,
                    0
                )
            }

            override fun unbind() {
                // Clearing current makes a second unbind call do nothing.
                current?.let(app::unbindService)
                current = null
            }
        }
        dispatchMainCameraStop(transport)
    }
