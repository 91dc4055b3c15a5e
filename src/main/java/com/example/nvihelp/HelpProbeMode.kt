/*
 * Lists the probe modes, each with a display title.
 */
package com.example.nvihelp

enum class HelpProbeMode(val title: String) {
    STANDARD("标准检测（当前地址顺序）"),
    HTTP1("HTTP/1.1 对照检测"),
    IPV4_ONLY("仅 IPv4 检测"),
    IPV6_ONLY("仅 IPv6 检测")
}
