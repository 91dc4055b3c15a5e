package com.example.nvihelp

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.tencent.rtmp.ui.TXCloudVideoView
import kotlinx.coroutines.delay

// Labels follow helpCategoryOrder; the short forms name the accept buttons.
private val categoryLabels = mapOf("family" to "家属", "remote" to "远程志愿者", "nearby" to "附近志愿者")
private val acceptLabels = mapOf("family" to "接听（家属）", "remote" to "接听（远程）", "nearby" to "接听（附近）")

@Composable
internal fun HelpScreen(state: HelpUiState, actions: HelpUiActions, trailing: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("NVI Help", style = MaterialTheme.typography.headlineLarge)
            if (!state.loggedIn) Login(state, actions) else {
                Text(
                    listOfNotNull(state.name, when (state.requester) { true -> "求助者"; false -> "帮助者"; null -> null }).joinToString(" · "),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The status is the app's one line of feedback, so it shows logged in or not.
            Text(state.status, color = MaterialTheme.colorScheme.primary)
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.loggedIn) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(actions.care) { Text("出行关怀") }
                    TextButton(actions.logout, enabled = !state.busy) { Text("退出登录") }
                }
                if (state.requester == true && state.navigationPaused) Button(actions.resume, Modifier.fillMaxWidth()) { Text("恢复导航") }
                when {
                    state.inCall -> Call(state, actions)
                    state.requester == true -> Requester(state, actions)
                    state.requester == false -> Helper(state, actions)
                }
            }
            trailing()
        }
    }
}

@Composable
private fun Login(state: HelpUiState, actions: HelpUiActions) {
    OutlinedTextField(state.endpoint, actions.endpoint, Modifier.fillMaxWidth(), label = { Text("服务地址") }, singleLine = true)
    OutlinedTextField(state.username, actions.username, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
    OutlinedTextField(
        state.password, actions.password, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    SwitchRow("记住密码", state.rememberPassword, actions.rememberPassword)
    Button(actions.login, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("登录") }
    ConnectionDiagnosticsPanel(state.endpoint, enabled = !state.busy)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Requester(state: HelpUiState, actions: HelpUiActions) {
    Text("向谁求助", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        helpCategoryOrder.forEach { category ->
            val selected = category in state.selectedCategories
            // Several categories go to the server together only where it supports that.
            FilterChip(selected, {
                if (state.multiSupported) actions.categories(if (selected) state.selectedCategories - category else state.selectedCategories + category)
                else actions.category(category)
            }, { Text(categoryLabels.getValue(category)) }, enabled = !state.busy)
        }
    }
    Text("家属联系人", style = MaterialTheme.typography.titleMedium)
    if (state.familyAll) FilterChip(true, {}, { Text("全部家属") })
    if (state.contacts.isEmpty()) Text("尚未添加家属联系人")
    state.contacts.forEach { contact ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(!state.familyAll && state.contact == contact.id, { actions.contact(contact.id) }, { Text(contact.name) }, Modifier.weight(1f), enabled = !state.busy)
            TextButton({ actions.removeContact(contact.id) }, Modifier.semantics { contentDescription = "删除${contact.name}" }, enabled = !state.busy) { Text("删除") }
        }
    }
    var phone by remember { mutableStateOf("") }
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
    OutlinedButton({ actions.addContact(phone.trim()) { phone = "" } }, enabled = !state.busy && phone.isNotBlank()) { Text("添加联系人") }
    NumberSetting("求助半径（米，50–5000）", state.radius, "保存求助半径", !state.busy, actions.radius)
    CallNavigationPanel(state.navigationPreview, state.previewMapFix, preview = true, locationAllowed = state.locationAllowed, requestLocation = actions.requestLocation)
    Button(actions.startHelp, Modifier.fillMaxWidth().height(64.dp), enabled = !state.busy) { Text("求助", style = MaterialTheme.typography.titleLarge) }
}

@Composable
private fun Helper(state: HelpUiState, actions: HelpUiActions) {
    SwitchRow("可接听求助", state.available, actions.availability)
    SwitchRow("铃声", state.ringtone, actions.ringtone)
    SwitchRow("远程帮助", state.remote, actions.remote)
    SwitchRow("附近帮助", state.nearby, actions.nearby)
    NumberSetting("帮助半径（米，50–5000）", state.helperRadius, "保存帮助半径", !state.busy, actions.helperRadius)
    NumberSetting("通话时长上限（分钟，1–60）", state.callMinutes, "保存通话时长", !state.busy, actions.callMinutes)
    SwitchRow("后台接听", state.backgroundCalls, actions.background)
    Text(state.receivingStatus, style = MaterialTheme.typography.bodySmall)
    Text(if (state.offers.isEmpty()) "暂无求助" else "待接听的求助", style = MaterialTheme.typography.titleMedium)
    state.offers.forEach { offer ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(offer.name, style = MaterialTheme.typography.titleMedium)
                offer.location?.let { Text(it) }
                offer.navigationSummary?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // One accept per way the offer may be taken: family or remote by call, nearby on
                // site.
                val categories = listOfNotNull(remoteAcceptCategory(offer.eligibleCategories), "nearby".takeIf { it in offer.eligibleCategories })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    categories.forEach { category ->
                        Button({ actions.accept(offer.id, category) }, enabled = !state.busy) { Text(acceptLabels.getValue(category)) }
                    }
                    OutlinedButton({ actions.reject(offer.id) }, enabled = !state.busy) { Text("拒绝") }
                }
            }
        }
    }
}

@Composable
private fun Call(state: HelpUiState, actions: HelpUiActions) {
    Text(if (state.ringing) "正在呼叫…" else "通话中", style = MaterialTheme.typography.headlineSmall)
    if (state.ringing && state.ringingCategories.isNotEmpty()) {
        Text("正在联系：" + helpCategoryOrder.filter { it in state.ringingCategories }.joinToString("、") { categoryLabels.getValue(it) })
    }
    if (!state.ringing) Text((if (state.mediaActive) "语音已连接" else "正在连接语音…") + " · 通话上限 ${state.activeMinutes} 分钟")
    state.callNavigation?.let { CallNavigationPanel(it.context, it.mapFix, it.gpsFix) }
    // A helper on a remote call watches the requester's camera; the requester sends it instead.
    if (state.requester == false && !state.nearbyCall) {
        AndroidView({ TXCloudVideoView(it).also(actions.video) }, Modifier.fillMaxWidth().height(240.dp))
        if (!state.remoteVideoReady) Text("等待对方画面…")
    }
    if (state.requester == true) state.videoState?.let { video ->
        Text(video.message)
        if (video != CallVideoState.LIVE) OutlinedButton(actions.retryVideo, enabled = !state.busy) { Text("重试视频") }
    }
    if (state.nearbyCall && !state.ringing) {
        // Re-reads the clock every second so a fix that goes stale drops the direction.
        val now by produceState(SystemClock.elapsedRealtime()) { while (true) { delay(1_000); value = SystemClock.elapsedRealtime() } }
        Text(nearbyDirection(state.nearbyOrigin, state.nearbyTarget, now) ?: if (state.nearbyReady) "位置尚未更新或已经过期，请等待新的定位" else "正在共享位置，等待双方定位…")
        Text("进度：" + when (state.progress) { "arrived" -> "已到达"; "completed" -> "已完成"; else -> "前往中" })
        if (state.requester == false) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(actions.navigate) { Text("步行导航") }
            OutlinedButton(actions.arrived, enabled = !state.busy) { Text("已到达") }
            OutlinedButton(actions.complete, enabled = !state.busy) { Text("完成帮助") }
        }
    }
    Button(actions.endCall, Modifier.fillMaxWidth()) { Text("结束通话") }
}

// The whole row toggles, so the switch is found and clicked by its label.
@Composable
private fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = change).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

// The field keeps the user's text until the saved value changes; the action checks the range.
@Composable
private fun NumberSetting(label: String, value: Int, button: String, enabled: Boolean, save: (String) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    OutlinedButton({ save(text.trim()) }, enabled = enabled) { Text(button) }
}
