package com.example.nvihelp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * since registering after that point throws.
     */
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (intentType.value == TYPE_EMERGENCY) {
            refreshDirectNumbers()
            startCall(CallType.Emergency)
            return@registerForActivityResult
        }
        // Both location entries must be granted; a key absent from the results counts as not
        // granted.
        val missingNearbyPermissions = (results[ACCESS_FINE_LOCATION] != true) ||
            (results[ACCESS_COARSE_LOCATION] != true)
        if (missingNearbyPermissions) {
            clearNearbyPermissions()
            setStatus("请允许麦克风和精确定位，再次点击继续")
            return@registerForActivityResult
        }
        persistNearbyPermissions()
        ContextCompat.startForegroundService(
            this,
            Intent(this, NearbyHelpService::class.java).setAction(NearbyHelpService.ACTION_START),
        )
        }

    private fun missingCallPermissions(nearby: Boolean): List<String> {
        val needed = buildList {
            add(RECORD_AUDIO)
            if (nearby) addAll(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
        }
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    private fun ensureCallPermissions(nearby: Boolean): Boolean {
        val missing = missingCallPermissions(nearby)
        if (missing.isEmpty()) return true
        // The request is asynchronous, so this returns false and the user must tap again once it
        // is answered.
        permissions.launch(missing.toTypedArray())
        announce(
            if (nearby) "请允许麦克风和精确定位，再次点击继续" else "请允许通话权限，再次点击继续",
        )
        return false
    }

    private fun navigateToRequester() {
        // Only offer map apps that are actually installed
        val supported = WalkingMap.entries.filter {
            packageManager.getLaunchIntentForPackage(it.packageName) != null
        }
        if (supported.isEmpty()) {
            setStatus("请先安装高德地图或百度地图，再使用步行导航")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("步行前往求助者")
            .setItems(supported.map(WalkingMap::label).toTypedArray()) { _, selected ->
                val requester = NearbyHelpService.state.value
                // State is read when an item is picked, not when the dialog opened, so positions
                // that changed meanwhile are used.
                val target = NearbyFix.fromCall(requester.snapshot?.optJSONObject("call"), requester.responseStartedAt)
                val own = requester.ownFix
                // Monotonic clock, unaffected by wall-clock changes; the same instant checks
                // freshness and builds the route.
                val now = SystemClock.elapsedRealtime()
                if (!requester.ready || !requester.running || own == null || !own.fresh(now) || target == null || !target.fresh(now)) {
                    setStatus("位置尚未更新或已经过期，请等待新的定位")
                    return@setItems
                }
                // Index into the filtered list, which matches the order of the shown labels.
                val map = supported[selected]
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(map.route(own, target, now))).setPackage(map.packageName))
                } catch (e: ActivityNotFoundException) {
                    setStatus("无法打开${map.label}，请检查地图是否安装完整")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
