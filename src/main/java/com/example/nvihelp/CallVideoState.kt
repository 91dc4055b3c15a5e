/*
 * Call video states, each carrying a Chinese status message; every message says voice stays
 * connected.
 */
package com.example.nvihelp

enum class CallVideoState(val message: String) {
    STARTING("语音保持连接，正在接收 NVI main 的画面"),
    LIVE("视频已连接，语音保持连接"),
    DISCONNECTED("D455 未连接，语音保持连接；接回后由 NVI main 恢复画面"),
    PERMISSION_REQUIRED("NVI main 需要相机授权，语音保持连接；请点重试视频"),
    MAIN_REQUIRED("相机共享未开启，语音保持连接；请点重试视频打开 NVI main"),
    RETRYING("D455 视频暂时中断，语音保持连接，正在重试")
}
