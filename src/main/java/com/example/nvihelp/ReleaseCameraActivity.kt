/*
 * Lets the package named by CameraBridgeContract.MAIN_PACKAGE end the nearby-help session and free
 * the camera, then reports back through the activity result. It ends NearbyHelpService, waits for
 * it to stop, releases the media holder, and resets navigation flags, all within 15 seconds.
 */
package com.example.nvihelp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.nvi.camera.CameraBridgeContract
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// 仅接受受信任主应用的调用：结束求助会话并释放摄像头，再通过 result 回报是否完成
internal class ReleaseCameraActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The calling package and trustedMainCamera must both pass, otherwise the caller gets
        // RESULT_CANCELED at once.
        if (callingPackage != CameraBridgeContract.MAIN_PACKAGE || !trustedMainCamera(this)) {
            setResult(RESULT_CANCELED)
            return finish()
        }
        lifecycleScope.launch {
            val stable = withTimeoutOrNull(15000L) {
                // 等待求助服务完全停止后再释放摄像头；超时视为失败
                NearbyHelpService.end(this@ReleaseCameraActivity)
                // Checks every 50 ms; if the service never stops, the timeout yields null and the
                // result is RESULT_CANCELED.
                while (NearbyHelpService.state.value.running) delay(50)
                val media = HelpCameraOwner.activity?.get()
                media?.releaseForNavigation()
                // 媒体层未自行返回导航时，清除导航暂停标记
                if (media == null || !media.isReturningToNavigation) {
                    // commit() writes before returning, so the flags are stored before the result
                    // is set.
                    getSharedPreferences("help_settings", MODE_PRIVATE)
                        .edit()
                        .putBoolean("navigation_paused", false)
                        .putBoolean("voice_navigation_stopped", false)
                        .commit()
                }
                true
            }
            setResult(if (stable == true) RESULT_OK else RESULT_CANCELED)
            finish()
        }
    }
}
