package com.example.nvihelp

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.nvi.voice.ForegroundVoiceShortcut
import org.json.JSONObject

class CareActivity : ComponentActivity() {
    private var confirmation: (() -> Unit)? = null
    private lateinit var returnShortcut: ForegroundVoiceShortcut
    private var voice: FamilyVoiceConfirmation? = null
    /**
     * Registered at construction, which must happen before the activity starts. The result
     * callback is empty, so after a grant the user has to tap the action again.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    @Composable
    fun Screen() {
        val mine = data.optJSONObject("user")
        // Absent user or flag counts as not a requester.
        val requester = mine?.optBoolean("requester") == true
        val identity = mine?.optString("id").orEmpty()
        Surface(Modifier.fillMaxSize()) {
            // The safe-drawing and IME insets come before the scroll, so the scrolling area stays
            // clear of the system bars and keyboard. The padding after it insets only the content.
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
                    // Indices follow the label order above: 0 trips, 1 bookings, 2 family
                    // settings, 3 reminders.
                    when (tab) { 0 -> Trips(identity, requester); 1 -> Bookings(identity, requester, mine.optBoolean("nearby")); 2 -> FamilySettings(identity, requester); 3 -> Reminders() }
                }
            }
        }
        // The action is copied before both fields are cleared. It then runs once, and if it opens
        // a new prompt, that prompt is not wiped.
        confirmText?.let { text ->
            AlertDialog(onDismissRequest = { confirmText = null; confirmation = null }, confirmButton = { TextButton(onClick = { val action = confirmation; confirmText = null; confirmation = null; action?.invoke() }) { Text("确定") } },
                dismissButton = { TextButton(onClick = { confirmText = null; confirmation = null }) { Text("取消") } }, title = { Text("提示") }, text = { Text(text) })
        }
        // Closing the dialog also closes any running voice confirmation. Buttons are disabled
        // while busy so a decision cannot be sent twice.
        review?.let { proposal ->
            AlertDialog(onDismissRequest = { voice?.close(); review = null }, confirmButton = { TextButton(onClick = { proposalDecision(proposal, true) }, enabled = !busy) { Text("同意") } },
                dismissButton = { TextButton(onClick = { proposalDecision(proposal, false) }, enabled = !busy) { Text("拒绝") } },
                title = { Text(proposal.optString("title")) }, text = {
                    Column {
                        Text(proposalSummary(proposal))
                        TextButton(onClick = {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(this@CareActivity, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                permissions.launch(arrayOf(android.Manifest.permission.RECORD_AUDIO))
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
}
