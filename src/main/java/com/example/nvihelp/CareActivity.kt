/*
 * Runs the care screen: trips shared with family, reservations, family proposals and background
 * reminders, all drawn from one JSON state that the server returns. onStart starts location
 * updates and a coroutine that loads /v1/care/state into data every 4 seconds, and Compose redraws
 * the tabs from it. onStop cancels that loop, closes any voice confirmation and stops the location
 * updates. User actions usually pass through ask, which shows a confirmation dialog, and then act,
 * which sets busy, runs the request, refreshes on success and shows the failure text otherwise.
 * Steps that need permissions wait in afterPermission until the permission result comes back.
 */
package com.example.nvihelp

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.nvi.voice.ForegroundVoiceShortcut
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields declared with mutableStateOf are Compose state, so assigning them from coroutines or
 * callbacks redraws Screen; busy, form and editing are internal because the top-level composables
 * and the booking card read them.
 */
class CareActivity : ComponentActivity() {

    /**
     * Latest fix from either provider, or from getLastKnownLocation; here() decides whether it is
     * fresh enough to use.
     */
    private var location: Location? = null
    /**
     * Lazy, because an Activity cannot hand out system services before onCreate.
     */
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Every update simply replaces the stored fix, with no accuracy or provider filtering.
     */
    private val listener = LocationListener { location = it }

    private val api by lazy { careApi(this) }
    /**
     * Private "care" preferences hold the tracked trip (trip, owner, destination, cancel_epoch)
     * and the notifications switch.
     */
    private val prefs by lazy { getSharedPreferences("care", MODE_PRIVATE) }

    /**
     * Starts empty, so Screen finds no "user" and shows the login hint until the first refresh
     * succeeds.
     */
    private var data by mutableStateOf(JSONObject())
    private var note by mutableStateOf("正在连接…")
    /**
     * Text of the last failed act; cleared each time a new act starts.
     */
    private var actionError by mutableStateOf("")
    internal var busy by mutableStateOf(false)

    /**
     * Index into the four tab labels in Screen, 0 to 3.
     */
    private var tab by mutableStateOf(0)
    /**
     * Contact ids ticked in the Trips card; sent as the family list when a trip starts.
     */
    private var selectedFamily by mutableStateOf<Set<String>>(emptySet())
    /**
     * Relative id that proposals are addressed to; refresh fills it from the first relative while
     * it is blank.
     */
    private var relative by mutableStateOf("")
    private var catalog by mutableStateOf(JSONArray())
    /**
     * Open form kind: "booking", "favorite", "destination", "draft", or null for none.
     */
    internal var form by mutableStateOf<String?>(null)
    /**
     * Item being edited; for a booking, saveBooking uses its id and revision.
     */
    internal var editing by mutableStateOf<JSONObject?>(null)

    /**
     * Proposal shown in the review dialog; while it is set, the voice shortcut's availability
     * check returns false.
     */
    private var review by mutableStateOf<JSONObject?>(null)
    /**
     * Text of the pending confirmation dialog; it is set together with confirmation by ask.
     */
    private var confirmText by mutableStateOf<String?>(null)
    /**
     * Assigned in onCreate, which runs before the lifecycle callbacks that use it.
     */
    private lateinit var returnShortcut: ForegroundVoiceShortcut

    private var poll: Job? = null
    /**
     * Only one voice confirmation is kept; each new one closes the old one first.
     */
    private var voice: FamilyVoiceConfirmation? = null

    // 申请结果本身不看：回来后重新定位，再继续之前等待的操作。
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        locate()
        // Runs even if the user refused, so the waiting block has to cope with missing location
        // (here() returns null).
        afterPermission?.invoke()
        afterPermission = null
    }
    /**
     * Holds a single pending block; a second request made before the result arrives replaces the
     * first.
     */
    private var afterPermission: (() -> Unit)? = null
    /**
     * Action to run when the confirmation dialog is accepted.
     */
    private var confirmation: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 语音“返回导航”：没有待确认内容、不忙且附近求助未运行时才可用。
        returnShortcut = ForegroundVoiceShortcut(
            this, "返回导航",
            { review == null && !busy && !NearbyHelpService.state.value.running },
        // onCommand is named: a trailing lambda would be taken for onDiagnostic.
        onCommand = {
            runCatching {
                // The ticket returned by the inbox travels to MainActivity as an extra; anything
                // thrown here or below is reported in note.
                val ticket = NavigationReturnRequests.inbox.offer(SystemClock.elapsedRealtime())
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
                // stacking a new one.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(NavigationReturnRequests.INTERNAL_TICKET, ticket)
                )
                // Closes this screen only after the start call has returned without throwing.
                finish()
            }.onFailure { note = "无法返回导航，请返回 Help 主页后重试" }
        })
        setContent { HelpTheme { Screen() } }
    }

    override fun onResume() {
        super.onResume()
        // The shortcut follows the activity's resume and pause so it listens only while the screen
        // is in front.
        returnShortcut.onResume()
    }

    override fun onPause() {
        returnShortcut.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Released when the activity is destroyed, after onPause has already stopped it.
        returnShortcut.close()
        super.onDestroy()
    }

    // 未登录时只提示；否则每 4 秒刷新一次，忙时跳过本轮。
    override fun onStart() {
        super.onStart()
        // Registers for updates again each time the screen becomes visible, because onStop removed
        // them.
        locate()
        poll = lifecycleScope.launch {
            // With no token the loop ends at once; logging in later is only noticed at the next
            // onStart.
            if (api.token.isBlank()) { note = "请先返回 Help 主页登录"; return@launch }
            while (isActive) {
                // A failed refresh puts its message in note and the loop keeps going; a
                // non-Exception throwable is wrapped so careError can take it.
                if (!busy) runCatching { refresh() }.onFailure { note = careError(it as? Exception ?: Exception(it)) }
                delay(4000)
            }
        }
    }

    override fun onStop() {
        // Stops polling and voice and removes GPS listening while the screen is hidden.
        poll?.cancel()
        voice?.close()
        voice = null
        manager.removeUpdates(listener)
        super.onStop()
    }

    @Suppress("MissingPermission") // 上面已先检查精确定位权限。
    private fun locate() {
        // Only fine location is checked, so a coarse-only grant starts no updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return
        // Both providers feed the same listener, so the stored fix is whichever reported last.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Minimum 3000 ms between updates and no distance threshold; a missing provider
            // throws, and runCatching lets the other one still be tried.
            runCatching { manager.requestLocationUpdates(p, 3000, 0f, listener, Looper.getMainLooper()) }
            // The cached fix may be old; here() rejects it by age.
            runCatching { manager.getLastKnownLocation(p) }.getOrNull()?.let { location = it }
        }
    }

    /** 30 秒内的坐标；更旧的当作取不到，不拿很旧的位置撒谎。 */
    private fun here(): Pair<Double, Double>? {
        val l = location ?: return null
        // Both timestamps count from boot, so the age is unaffected by wall-clock changes; for
        // example, a fix taken 12 s ago gives 12_000_000_000 ns.
        val age = SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos
        // Anything over 30 s old, or with a negative age, counts as no location.
        return if (age in 0..30_000_000_000L) l.latitude to l.longitude else null
    }

    // 缺任一权限时先申请，申请结束后再执行 block；都已授予则直接执行。
    private fun ensurePermissions(needLocation: Boolean = true, block: () -> Unit) {
        val wanted = mutableListOf<String>()
        if (needLocation) {
            wanted += listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        // If any permission is missing, the whole list is requested; ones already granted come
        // back granted.
        if (wanted.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            afterPermission = block
            permissions.launch(wanted.toTypedArray())
        } else {
            block()
        }
    }

    /**
     * Ignores new actions while one is running, so a double tap sends one request.
     */
    private fun act(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        actionError = ""
        lifecycleScope.launch {
            // A successful action is followed by a refresh, so the screen shows the server's new
            // state.
            runCatching { block() }
                .onSuccess { refresh() }
                .onFailure { actionError = careError(it as? Exception ?: Exception(it)) }
            // Cleared after both success and failure.
            busy = false
        }
    }

    private suspend fun refresh() {
        data = api.request("/v1/care/state", "GET")
        // Picks the first relative's id as the default proposal target.
        if (relative.isBlank()) relative = data.optJSONArray("relatives")?.optJSONObject(0)?.optString("id").orEmpty()
        // Users who are not requesters only read the state.
        if (data.optJSONObject("user")?.optBoolean("requester") != true) {
            note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
            return
        }
        // Requesters also push the main app's favourite destinations.
        val snapshot = runCatching { mainSnapshot(this) }.getOrNull() ?: run {
            note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
            return
        }
        val items = snapshot.optJSONArray("favorites") ?: JSONArray()
        // The whole favourites list is sent with PUT on every successful poll, about every 4 s.
        api.request("/v1/care/favorites", "PUT", JSONObject().put("items", items))
        note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
    }

    internal fun ask(text: String, action: () -> Unit) {
        // Screen shows the dialog while confirmText is set; the action runs only when the user
        // confirms.
        confirmText = text
        confirmation = action
    }

    private fun startTrip() = ensurePermissions { act {
        // A stale or missing fix throws here, and act shows the message in actionError.
        val coordinate = here() ?: error("请先获取新鲜定位，再开始同行")
        // relativeId falls back to the first relative in the user object; the destination sent is
        // the current fresh position.
        val result = api.request("/v1/care/trips", body = JSONObject()
            .put("relativeId", relative.ifBlank { data.optJSONObject("user")?.optJSONArray("relatives")?.optJSONObject(0)?.optString("id").orEmpty() })
            .put("family", JSONArray(selectedFamily.toList()))
            .put("customDestination", JSONObject().put("name", "当前目的地").put("lat", coordinate.first).put("lon", coordinate.second)))
        // CareService shares the trip from these settings. The companion app's current cancel epoch
        // is kept, so only a later cancel there ends the trip.
        prefs.edit().putString("trip", result.getString("id"))
            .putString("owner", data.optJSONObject("user")?.optString("id"))
            .putString("destination", result.optString("destination"))
            .putLong("cancel_epoch", runCatching { mainSnapshot(this) }.getOrNull()?.optLong("cancel_epoch") ?: 0)
            .commit()
        // Called after commit() has written the trip synchronously, so the settings exist before
        // the service starts.
        CareService.start(this, true)
        // Checked after the trip is created and the service started.
        val qr = result.optJSONObject("qr") ?: error("服务器未返回二维码")
        // The copied text is "QR:" followed by the server's payload.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText("NVI Help 出行二维码", "QR:" + qr.optString("payload")))
        Toast.makeText(this, "二维码已复制，也可在出行卡继续显示", Toast.LENGTH_LONG).show()
    } }

    internal fun endTrip(t: JSONObject, state: String) = act {
        // A trip tracked on this device is ended through the service's queue.
        if (prefs.getString("trip", "") == t.getString("id")) {
            CareService.queueEnd(this, state)
            CareService.flushEnds(this, api)
        } else api.request("/v1/care/trips/${t.getString("id")}/end", body = JSONObject().put("state", state))
    }

    internal fun bookingAction(b: JSONObject, action: String) = act {
        // action becomes the last path segment; the revision is the booking's current one from the
        // state.
        api.request("/v1/care/reservations/${b.getString("id")}/$action", body = JSONObject().put("revision", b.getInt("revision")))
    }

    internal fun navigate(lat: Double, lon: Double) {
        val origin = here()
        if (origin == null) {
            note = "请先获取新鲜定位，再打开步行地图"
            // The empty block only triggers the permission request, whose callback calls locate
            // again.
            ensurePermissions {}
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The origin carries the fix's accuracy, and the destination a nominal 1 m, both stamped
        // with the same time.
        val from = NearbyFix(origin.first, origin.second, (location?.accuracy ?: 10f).toDouble(), now)
        val to = NearbyFix(lat, lon, 1.0, now)
        // Uses the first WalkingMap entry whose package is installed; getPackageInfo throws for a
        // missing package.
        val map = WalkingMap.entries.firstOrNull { runCatching { packageManager.getPackageInfo(it.packageName, 0) }.isSuccess }
        if (map == null) {
            note = "请安装高德或百度地图后再试"
            return
        }
        runCatching {
            // setPackage makes the route URI open in the chosen map app.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(map.route(from, to, now))).setPackage(map.packageName))
        }.onFailure { note = "无法打开地图，请检查地图 App" }
    }

    private fun proposalDecision(p: JSONObject, accept: Boolean) {
        // The voice session and dialog close first, so the dialog goes away even if act skips
        // because busy is set.
        voice?.close()
        voice = null
        review = null
        act {
            val result = api.request("/v1/care/proposals/${p.getString("id")}", body = JSONObject().put("action", if (accept) "approve" else "reject"))
            // Only an approval that the server reports as "approved" is applied locally and then
            // reported back as "applied".
            if (accept && result.optString("state") == "approved") {
                applyFamilySetting(this, result)
                api.request("/v1/care/proposals/${p.getString("id")}", body = JSONObject().put("action", "applied"))
            }
        }
    }

    private fun proposalSummary(p: JSONObject): String {
        val payload = p.getJSONObject("payload")
        // Kinds other than reservation and favorite, such as destination, get the next-destination
        // text.
        return when (p.getString("kind")) {
            "reservation" -> "预约草稿：${bookingText(payload)}"
            "favorite" -> "常用目的地：${payload.optString("name")}，${payload.optString("system")}，${payload.optDouble("lat")}，${payload.optDouble("lon")}"
            else -> "下一次目的地：${payload.optString("name")}，确认后仍需在主 App 点击应用；当前导航保持不变"
        }
    }


    @Composable
    fun Screen() {
        // Until a refresh returns a "user" object, only the login hint is shown instead of the
        // tabs.
        val mine = data.optJSONObject("user")
        val requester = mine?.optBoolean("requester") == true
        val identity = mine?.optString("id").orEmpty()
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("出行关怀", style = MaterialTheme.typography.headlineLarge)
                Text("独立出行，让家人少一份牵挂", style = MaterialTheme.typography.bodyLarge)
                returnShortcut.Render()
                Text(note, color = MaterialTheme.colorScheme.primary)
                if (actionError.isNotBlank()) Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { Text(actionError, Modifier.padding(14.dp)) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                TextButton(onClick = { startActivity(Intent(this@CareActivity, MainActivity::class.java)); finish() }) { Text("返回") }
                if (mine == null) Text("请先登录 NVI Help，或检查电脑后端是否运行") else {
                    TabRow(tab, tabs = { listOf("行程", "预约", "亲情设置", "提醒").forEachIndexed { index, label -> Tab(tab == index, { tab = index }, text = { Text(label) }) } })
                    // Only requesters get the start card and the review buttons; the booking tab
                    // also gets the user's nearby flag.
                    when (tab) { 0 -> Trips(identity, requester); 1 -> Bookings(identity, requester, mine.optBoolean("nearby")); 2 -> FamilySettings(identity, requester); 3 -> Reminders() }
                }
            }
        }
        // The confirm button copies the action before clearing both fields, then runs it after the
        // dialog state is reset.
        confirmText?.let { text ->
            AlertDialog(onDismissRequest = { confirmText = null; confirmation = null }, confirmButton = { TextButton(onClick = { val action = confirmation; confirmText = null; confirmation = null; action?.invoke() }) { Text("确定") } },
                dismissButton = { TextButton(onClick = { confirmText = null; confirmation = null }) { Text("取消") } }, title = { Text("提示") }, text = { Text(text) })
        }
        review?.let { proposal ->
            AlertDialog(onDismissRequest = { voice?.close(); review = null }, confirmButton = { TextButton(onClick = { proposalDecision(proposal, true) }, enabled = !busy) { Text("同意") } },
                dismissButton = { TextButton(onClick = { proposalDecision(proposal, false) }, enabled = !busy) { Text("拒绝") } },
                title = { Text(proposal.optString("title")) }, text = {
                    Column {
                        Text(proposalSummary(proposal))
                        TextButton(onClick = {
                            if (ContextCompat.checkSelfPermission(this@CareActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                // After the grant, the user taps again; the permission callback
                                // itself only relocates.
                                permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                                return@TextButton
                            }
                            returnShortcut.suspendSession()
                            voice?.close()
                            val confirmation = FamilyVoiceConfirmation(this@CareActivity) { note = it }
                            confirmation.start(proposalSummary(proposal)) { accept -> proposalDecision(proposal, accept) }
                            voice = confirmation
                        }) { Text("语音确认") }
                    }
                })
        }
    }

// The Trips composable lists the family contacts who can receive a shared trip, the sharing
// switch for each contact, the start-trip button, and the shared trips that are already listed.
    @Composable
    private fun Trips(mine: String, requester: Boolean) {
        // Trips come from the latest state, including trips that others share with this user.
        val trips = data.optJSONArray("trips")?.let { it.objects() } ?: emptyList()
        // The start card appears only for a requester who does not have an active trip of their
        // own.
        if (requester && trips.none { it.optString("owner") == mine && it.optString("state") == "active" }) {
            CareCard("本次分享给家属") {
                Text("默认关闭。只共享本次行程，不开启相机或麦克风。")
                val contacts = data.optJSONArray("contacts")?.let { it.objects() } ?: emptyList()
                if (contacts.isEmpty()) Text("请先在求助主页添加家属联系人")
                contacts.forEach { contact ->
                    val id = contact.getString("id")
                    Row {
                        Checkbox(
                            checked = selectedFamily.contains(id),
                            onCheckedChange = {
                                selectedFamily = if (it) selectedFamily + id else selectedFamily - id
                            },
                            modifier = Modifier.semantics { contentDescription = "分享给${contact.getString("name")}" }
                        )
                        Text(contact.getString("name"), modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // Enabled only when nothing is running and at least one contact is ticked;
                // startTrip runs after the user confirms.
                Button(
                    onClick = { ask("开始向所选家属分享当前位置、目的地和实际导航路线？") { startTrip() } },
                    modifier = Modifier.fillMaxWidth().height(58.dp),
                    enabled = !busy && selectedFamily.isNotEmpty()
                ) { Text("开始分享本次行程") }
            }
        }
        trips.forEach { trip ->
            CareCard("${trip.optString("name")} · ${trip.optString("destination")}") {
                tripDetails(trip,mine,this@CareActivity)
            }
        }
        // Helpers see this hint only when no trip is listed.
        if (trips.isEmpty() && !requester) Text("家属主动分享后，行程会显示在这里")
    }

    // Shows the booking form while one is being edited, otherwise the request
    // button for requesters, then the nearby area form and the list of bookings.
    @Composable
    private fun Bookings(mine: String, requester: Boolean, nearby: Boolean) {
        if (form == "booking") {
            // Keyed on the edited booking's id, so switching to another booking rebuilds the
            // form's internal state.
            key(editing?.optString("id")) {
                BookingForm(
                    editing?.optJSONObject("details"),
                    ::here,
                    { d ->
                        ask(bookingText(d)) {
                            // The booking text is confirmed first, then saved through act.
                            act { saveBooking(d) }
                        }
                    },
                    {
                        form = null
                        editing = null
                    }
                )
            }
        } else if (requester) {
            // Opens an empty form and asks for location early, so here() can supply a position in
            // the form.
            Button(
                onClick = {
                    form = "booking"
                    editing = null
                    ensurePermissions {}
                },
                modifier = Modifier.fillMaxWidth().height(58.dp)
            ) {
                Text("Nova rezervacija")
            }
        }
        if (nearby) {
            AreaForm()
        }
        // Each booking card gets its state and whether this user is its owner or its helper.
        data.optJSONArray("bookings")?.objects().orEmpty().forEach { b ->
            val state = b.optString("state")
            val owner = b.optString("owner") == mine
            val helper = b.optString("helper") == mine
            CareCard(bookingStatus(state) + " · " + b.optString("owner_name")) {
                with(CareBookingCard(b, mine, owner, helper, state, this@CareActivity)) { Content() }
            }
        }
    }

    // Form for the fixed service area; field states reset whenever the stored area changes.
    @Composable
    private fun AreaForm() {
        val area = data.optJSONObject("area")
        // Each field is keyed on the stored area's JSON, so a changed area from a refresh replaces
        // local edits, while an unchanged poll keeps them.
        var enabled by remember(area?.toString()) { mutableStateOf(area?.optBoolean("enabled") ?: false) }
        var lat by remember(area?.toString()) { mutableStateOf(area?.let { "${it.optDouble("lat")}" } ?: "") }
        var lon by remember(area?.toString()) { mutableStateOf(area?.let { "${it.optDouble("lon")}" } ?: "") }
        // Without any area the radius starts at "1000"; an area without a radius field shows "0".
        var radius by remember(area?.toString()) { mutableStateOf(area?.optInt("radius")?.toString() ?: "1000") }
        CareCard("预约服务区域") {
            Row(verticalAlignment = Alignment.Top) {
                Switch(enabled, { enabled = it }, Modifier.semantics { contentDescription = "接收区域内的未来预约" })
                Text("接收区域内的未来预约", Modifier.padding(12.dp))
            }
            Text("按此固定区域匹配预约，不依赖你现在是否在附近。")
            OutlinedButton(
                {
                    ensurePermissions {
                        // When permission had to be requested first, this runs after the result,
                        // often before a fresh fix, so the note asks the user to retry.
                        val p = here()
                        if (p != null) {
                            lat = "${p.first}"
                            lon = "${p.second}"
                        } else {
                            note = "等待 GPS 定位，请稍后重试"
                        }
                    }
                }
            ) { Text("使用当前位置") }
            CareField("中心 GPS 纬度 WGS84", lat) { lat = it }
            CareField("中心 GPS 经度 WGS84", lon) { lon = it }
            CareField("服务半径（米，50–50000）", radius) { radius = it }
            // Values are parsed and checked inside act, so bad input shows as actionError.
            Button({ act { saveArea(enabled, lat, lon, radius) } }, enabled = !busy) {
                Text("保存区域")
            }
        }
    }

    @Composable
    private fun FamilySettings(mine: String, requester: Boolean) {
        // Only users who are not requesters can suggest settings to a relative.
        if (!requester) {
            val relatives = data.optJSONArray("relatives")?.objects().orEmpty()
            CareCard("协助家属设置", {
                for (r in relatives) {
                    val areas = r.opt("areas") as? JSONObject
                    // A positive area_count shows the count; otherwise an "areas" object marks the
                    // older format; otherwise the relative has none.
                    val label = if (r.optInt("area_count", 0) > 0) "已设置（${r.optInt("area_count")}）"
                    else if (areas != null) "已设置（旧版，即将升级）" else "未设置"
                    val title = r.optString("requester_name") + " 的联系方式和安全区域：" + label
                    Text(
                        if (r.optBoolean("ready")) title else "$title。请在上方登录家属账号完成设置。",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Nothing else opens the forms below; a proposal goes to the chosen relative.
                if (form == null && relative.isNotBlank()) listOf("favorite" to "建议常用目的地", "destination" to "建议下一次目的地", "draft" to "起草预约").forEach { (kind, label) ->
                    OutlinedButton({ form = kind; editing = null }, Modifier.fillMaxWidth()) { Text(label) }
                }
            })
            // The place form restarts whenever the form kind or the edited item changes.
            if (form in listOf("favorite", "destination")) {
                key(form, editing?.toString()) {
                    // The kind is read again when the form is submitted.
                    FamilyPlaceForm(editing, form!!, { p -> submitProposal(form!!, p) }, { form = null; editing = null })
                }
            }
            // A draft booking is sent as a proposal of kind "reservation" after confirmation.
            if (form == "draft") BookingForm(null, ::here, { p ->
                ask("将以下草稿提交给家属确认？\n" + bookingText(p)) { submitProposal("reservation", p) }
            }, { form = null })
        }
        for (p in data.optJSONArray("proposals")?.objects().orEmpty()) {
            // Maps each proposal state to its label.
            val statuses = mapOf("pending" to "待确认", "approved" to "待应用到主 App", "applied" to "已应用", "rejected" to "已拒绝")
            CareCard(p.optString("sender_name") + " · " + statuses[p.optString("state")].toString()) {
                Text(proposalSummary(p))
                // The review button appears only for the requester who owns the proposal while it
                // still waits for approval or for local application.
                if (requester && p.optString("owner") == mine &&
                    listOf("pending", "approved").contains(p.optString("state"))
                ) Button({ review = p }, enabled = !busy) { Text("查看改动和打开主程序") }
            }
        }
    }

    private fun submitProposal(kind: String, payload: JSONObject) = act {
        // A blank relative fails here, and act shows the message.
        require(relative.isNotBlank()) { "请选择家属" }
        api.request("/v1/care/proposals", body = JSONObject()
            .put("request_key", UUID.randomUUID().toString()).put("owner", relative)
            .put("kind", kind).put("payload", payload))
        // Closes the form only after the request succeeded.
        form = null; editing = null
    }


    @Composable
    private fun Reminders() {
        // Initial value comes from the saved preference; changes are saved below.
        var on by remember { mutableStateOf(prefs.getBoolean("notifications", false)) }
        val status by CareService.status.collectAsState()
        CareCard("后台行程与预约提醒") {
            Row(verticalAlignment = Alignment.Top) {
                Switch(on, {
                    // Only the notification permission is asked for here, not location.
                    ensurePermissions(false) {
                        act {
                            // Turning on checks whether notifications may be shown; turning off
                            // always stores false.
                            val ok = if (it) AlertHelper.authorize() else true
                            on = if (it) ok else false
                            if (it && !ok) toast("通知权限未开启")
                            // Saved before the start, so the service reads the new value.
                            prefs.edit().putBoolean("notifications", on).apply()
                            // Receives ok, which is true when switching off.
                            CareService.start(this@CareActivity, ok)
                        }
                    }
                }, Modifier.semantics { contentDescription = "保持后台提醒服务" })
                Text("保持后台提醒服务", Modifier.padding(12.dp))
            }
            // Uses the service's status text, or a running/stopped line when that text is blank.
            Text(status.ifBlank { if (CareService.running) "服务运行中" else "服务未启动" })
            Text("预约前 30 分钟、10 分钟提醒；位置 120 秒未更新及恢复时提醒。通知为静默提醒。系统清理后的厂商推送仍待配置、验证。")
            Text("服务必须由您在前台开启。电脑关机、休眠或网络断开会影响更新和提醒。")
        }
        // Each event in the state gets its own reminder card.
        data.optJSONArray("events")?.objects()?.forEach { item -> CareCard("提醒") { ReminderEntry(item, this@CareActivity) } }
    }

    // POST_NOTIFICATIONS (API 33+) was already asked for by ensurePermissions(false) around the
    // switch, so this only reads whether notifications may be shown now.
    private val AlertHelper = object {
        // Both must hold: notifications enabled for the app and, on API 33+, the runtime
        // permission granted.
        fun authorize() = NotificationManagerCompat.from(this@CareActivity).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this@CareActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // BookingForm has checked the details. An edited booking becomes a change that the other side
    // confirms; its revision lets the server refuse an edit of an outdated booking.
    private suspend fun saveBooking(details: JSONObject) {
        // Reads editing once at the start, so the choice between create and change is fixed for
        // this call.
        val edited = editing
        // A new booking is created; an edited one is sent as a change carrying its revision.
        if (edited == null) api.request("/v1/care/reservations", body = JSONObject().put("details", details))
        else api.request("/v1/care/reservations/${edited.getString("id")}/change", body = JSONObject()
            .put("revision", edited.getInt("revision")).put("details", details))
        // Closes the form only after the request succeeded.
        form = null; editing = null
    }

    private suspend fun saveArea(enabled: Boolean, lat: String, lon: String, radius: String) {
        // Unparseable text becomes null and fails the check below.
        val la = lat.toDoubleOrNull(); val lo = lon.toDoubleOrNull(); val r = radius.toIntOrNull()
        // NaN fails the range checks too.
        require(la != null && la in -90.0..90.0 && lo != null && lo in -180.0..180.0 && r != null && r in 50..50000) {
            "请填写有效的中心坐标及 50–50000 米的服务半径"
        }
        // For example, lat "31.2", lon "121.5" and radius "800" pass; radius "30" is rejected
        // before any request.
        api.request("/v1/care/area", "PUT", JSONObject().put("enabled", enabled).put("lat", la).put("lon", lo).put("radius", r))
    }
}

// A trip card's content; only the trip's owner may end the sharing.
@Composable
private fun tripDetails(trip: JSONObject, mine: String, activity: CareActivity) {
    // Only the trip's owner sees the end button and "我" as the sharer.
    val owner = trip.optString("owner") == mine
    val states = mapOf("active" to "分享中", "ended" to "已结束", "cancelled" to "导航已取消，分享已结束")
    Text("分享人：" + if (owner) "我" else trip.optString("name"))
    // Recipient names are joined with "、".
    trip.optJSONArray("family_names")?.let { names -> Text("分享给：" + List(names.length()) { names.optString(it) }.joinToString("、")) }
    // Unknown states are shown as their raw value.
    Text("目的地：${trip.optString("destination")} · ${states[trip.optString("state")] ?: trip.optString("state")}")
    val position = trip.optJSONObject("position")
    // Age is shown in whole seconds; age_ms 65400 gives 65.
    Text(if (position == null) "尚未收到位置" else "最后位置：${position.optDouble("lat")}, ${position.optDouble("lon")}（${position.optLong("age_ms") / 1000} 秒前，精度 ${position.optInt("accuracy")} 米）")
    RouteOverview(trip.optJSONArray("route") ?: JSONArray())
    // The end button appears only for an active trip, goes through the confirmation dialog, and is
    // disabled while busy.
    if (owner && trip.optString("state") == "active") Button(
        { activity.ask("结束本次行程分享？家属将不再看到你的位置。") { activity.endTrip(trip, "ended") } },
        enabled = !activity.busy,
    ) { Text("结束分享") }
}

// One event of the care state: its text and when it happened.
@Composable
private fun ReminderEntry(item: JSONObject, activity: CareActivity) {
    Text(item.optString("text"))
    // The event's time is read as a double and formatted by travelDate.
    Text(travelDate(item.optDouble("time")), style = MaterialTheme.typography.bodySmall)
}

/**
 * Draws the server route as a polyline scaled to fit the canvas, with the first point blue and the
 * last red; fewer than two points shows a text line instead.
 */
@Composable
private fun RouteOverview(route: JSONArray) {
    if (route.length() < 2) { Text("尚未收到云端实际路线"); return }
    // Points are stored as (lon, lat), so first is x and second is y.
    val points = route.objects().map { it.getDouble("lon") to it.getDouble("lat") }
    val minLon = points.minOf { it.first }
    val maxLon = points.maxOf { it.first }
    val minLat = points.minOf { it.second }
    val maxLat = points.maxOf { it.second }
    Text("云端实际规划路线 · GCJ-02\n路线示意，非实时障碍物地图；蓝点起点，红点终点")
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        val pad = 24f
        // One scale for both axes keeps the shape; the smaller fit wins. With a 1000×500 canvas
        // and spans of 0.01 lon and 0.005 lat, 976/0.01 = 97600 and 476/0.005 = 95200 give 95200.
        // A floor of 0.00001 prevents division by zero when all points share a coordinate.
        val scale = minOf((size.width - pad) / (maxLon - minLon).coerceAtLeast(0.00001), (size.height - pad) / (maxLat - minLat).coerceAtLeast(0.00001))
        // Maps lon/lat to canvas coordinates; latitude grows upwards
        fun p(value: Pair<Double, Double>) = Offset(
            (12 + (value.first - minLon) * scale).toFloat(), (size.height - 12 - (value.second - minLat) * scale).toFloat()
        )
        // Consecutive points are joined, so the drawn path follows the route's order.
        points.zipWithNext().forEach { (a, b) -> drawLine(Color(0xFF246C78), p(a), p(b), strokeWidth = 5f) }
        drawCircle(Color.Blue, 7f, p(points.first()))
        drawCircle(Color.Red, 7f, p(points.last()))
    }
}
