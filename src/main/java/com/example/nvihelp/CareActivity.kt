package com.example.nvihelp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CareActivity : ComponentActivity() {

    private var location: Location? = null
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val listener = LocationListener { location = it }

    private val api by lazy { careApi(this) }
    private val prefs by lazy { getSharedPreferences("care", MODE_PRIVATE) }

    private var data by mutableStateOf(JSONObject())
    private var note by mutableStateOf("正在连接…")
    private var actionError by mutableStateOf("")
    private var busy by mutableStateOf(false)

    private var tab by mutableStateOf(0)
    private var selectedFamily by mutableStateOf<Set<String>>(emptySet())
    private var relative by mutableStateOf("")
    private var catalog by mutableStateOf(JSONArray())
    private var form by mutableStateOf<String?>(null)
    private var editing by mutableStateOf<JSONObject?>(null)

    private var review by mutableStateOf<JSONObject?>(null)
    private var confirmText by mutableStateOf<String?>(null)
    private lateinit var returnShortcut: ForegroundVoiceShortcut

    private var poll: Job? = null
    private var voice: FamilyVoiceConfirmation? = null

    // 申请结果本身不看：回来后重新定位，再继续之前等待的操作。
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        locate()
        // The pending block runs once whether or not the permissions were granted.
        afterPermission?.invoke()
        afterPermission = null
    }
    private var afterPermission: (() -> Unit)? = null
    private var confirmation: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 语音“返回导航”：没有待确认内容、不忙且附近求助未运行时才可用。
        returnShortcut = ForegroundVoiceShortcut(
            this, "返回导航",
            { review == null && !busy && !NearbyHelpService.state.value.running }
        ) {
            runCatching {
                val ticket = NavigationReturnRequests.inbox.offer(SystemClock.elapsedRealtime())
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("com.example.nvihelp.internal.navigation_return_ticket", ticket)
                )
                // This runs only after startActivity succeeds. Any failure inside runCatching
                // keeps this screen and shows the note.
                finish()
            }.onFailure { note = "无法返回导航，请返回 Help 主页后重试" }
        }
        setContent { HelpTheme { Screen() } }
    }

    override fun onResume() {
        super.onResume()
        returnShortcut.onResume()
    }

    override fun onPause() {
        returnShortcut.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        returnShortcut.close()
        super.onDestroy()
    }

    // 未登录时只提示；否则每 4 秒刷新一次，忙时跳过本轮。
    override fun onStart() {
        super.onStart()
        locate()
        poll = lifecycleScope.launch {
            // The token is read once per start, so a later login only takes effect after the next
            // onStart.
            if (api.token.isBlank()) { note = "请先返回 Help 主页登录"; return@launch }
            while (isActive) {
                // Non-Exception throwables are wrapped because careError takes an Exception. A
                // busy cycle is skipped, not retried sooner.
                if (!busy) runCatching { refresh() }.onFailure { note = careError(it as? Exception ?: Exception(it)) }
                delay(4000)
            }
        }
    }

    override fun onStop() {
        poll?.cancel()
        voice?.close()
        voice = null
        manager.removeUpdates(listener)
        super.onStop()
    }

    @Suppress("MissingPermission") // 上面已先检查精确定位权限。
    private fun locate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Updates arrive at most every 3000 ms with no distance filter, delivered on the main
            // looper like every other read of location. runCatching keeps a missing or disabled
            // provider from stopping the loop.
            runCatching { manager.requestLocationUpdates(p, 3000, 0f, listener, Looper.getMainLooper()) }
            // This seeds location from the last known fix so here() can answer before the first
            // update. The network fix, if non-null, overwrites the GPS one, and either may still
            // be rejected by here() for age.
            runCatching { manager.getLastKnownLocation(p) }.getOrNull()?.let { location = it }
        }
    }

    /** 30 秒内的坐标；更旧的当作取不到，不拿很旧的位置撒谎。 */
    private fun here(): Pair<Double, Double>? {
        val l = location ?: return null
        val age = SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos
        // The age is in nanoseconds, so 30_000_000_000 is 30 s. A negative age (a fix stamped
        // after the current clock) is also treated as unavailable.
        return if (age in 0..30_000_000_000L) l.latitude to l.longitude else null
    }

    // 缺任一权限时先申请，申请结束后再执行 block；都已授予则直接执行。
    private fun ensurePermissions(needLocation: Boolean = true, block: () -> Unit) {
        val wanted = mutableListOf<String>()
        if (needLocation) {
            wanted += listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS only exists from API 33.
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        if (wanted.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            afterPermission = block
            permissions.launch(wanted.toTypedArray())
        } else {
            block()
        }
    }

}
