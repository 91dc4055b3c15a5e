/*
 * Turns HTTP replies into JSON or typed failures, and turns a failure plus the phone's network
 * state into a message for the user. parseReply throws UnexpectedReply, an IOException, for bodies
 * it cannot use, and ApiException for JSON error replies. connectionText flattens the failure with
 * failureChain and checks the flattened list in a fixed order of cases; the first match wins. It
 * returns null when nothing in the chain is an IOException, so failures such as a lone
 * ApiException are left to the caller.
 */
package com.example.nvihelp

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.Locale
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject

/**
 * A blank 2xx body yields an empty object. A blank or non-JSON body otherwise throws
 * UnexpectedReply with the status. For example, 500 with {"detail":"x"} throws ApiException("x"),
 * and 200 with HTML throws UnexpectedReply(200).
 */
@Throws(ApiException::class, UnexpectedReply::class)
fun parseReply(status: Int, body: String): JSONObject {
    val success = status in 200..299
    if (body.isBlank()) {
        if (success) return JSONObject()
        throw UnexpectedReply(status)
    }
    val root = runCatching { JSONObject(body) }.getOrNull() ?: throw UnexpectedReply(status)
    if (!success) throw ApiException(root.optString("detail", "server_error"))
    return root
}

private const val NO_ROUTE_TEXT = "当前网络无法连接服务器，请检查网络和服务地址"

/**
 * The 502..504 and 520..530 ranges are checked before 500..599, so 503 gets the offline message
 * rather than the internal-error one. The 2xx case only arises here when the body was not JSON.
 */
private fun replyText(status: Int): String = when {
    status in 502..504 || status in 520..530 ->
        "服务器电脑离线或隧道已断开（HTTP $status），请检查电脑和隧道"
    status == 404 -> "这个地址没有 Help 服务（HTTP 404），请核对服务地址"
    status in 300..399 -> "请求被重定向（HTTP $status）：当前网络可能要先登录，或地址有误"
    status in 200..299 -> "收到的不是 Help 服务的回复：当前网络可能要先登录，或地址有误"
    status in 500..599 -> "服务器内部错误（HTTP $status），请查看服务器日志"
    else -> "服务器返回异常（HTTP $status）"
}

// The error itself followed by its causes and suppressed errors, at most five levels deep.
fun failureChain(error: Throwable, depth: Int = 0): List<Throwable> =
    if (depth == 5) listOf(error) else {
        // Causes come before suppressed errors, each expanded depth-first. A node at depth 5 is
        // kept but not expanded, so a cyclic cause chain still ends; a throwable reachable twice
        // appears twice.
        listOf(error) + (listOfNotNull(error.cause) + error.suppressed).flatMap { failureChain(it, depth + 1) }
    }

/**
 * Negative values clamp to zero, and Locale.ROOT fixes the decimal point: 1234 gives "1.2".
 */
private fun seconds(milliseconds: Long): String =
    String.format(Locale.ROOT, "%.1f", milliseconds.coerceAtLeast(0L) / 1000.0)

fun connectionText(error: Throwable, network: PhoneNetwork): String? {
    val chain = failureChain(error)
    // This is checked before the IOException test because UnexpectedReply is itself an
    // IOException.
    chain.filterIsInstance<UnexpectedReply>().firstOrNull()?.let { return replyText(it.status) }
    if (chain.any { it is EndpointProblem }) return "服务地址无效，应以 https:// 开头，请核对地址"
    if (chain.none { it is IOException }) return null
    // The phone's own offline or no-internet state outranks any specific exception below it.
    if (network == PhoneNetwork.OFFLINE) return "手机没有联网，请打开移动数据或连接 Wi-Fi"
    if (network == PhoneNetwork.NO_INTERNET)
        return "手机网络未通过系统联网检测，可能无法上网，请换一个网络"
    chain.filterIsInstance<DiscoveryProblem>().firstOrNull()?.let { problem ->
        when (problem.failure) {
            DiscoveryFailure.OFFLINE -> return "固定入口暂未登记在线的 Help 服务器，请在电脑启动服务后重试"
            DiscoveryFailure.INVALID_REPLY -> return "固定入口返回的服务器信息无效或已过期，请检查电脑端固定入口配置"
            DiscoveryFailure.HTTP -> return "无法查询固定入口（HTTP ${problem.status}），请核对服务地址"
            // CONNECTION falls through to the transport and generic checks below.
            DiscoveryFailure.CONNECTION -> {}
        }
    }
    // Stage-level detail is used only when no certificate failure is present and an
    // InterruptedIOException, such as SocketTimeoutException, is in the chain; otherwise the
    // generic cases apply.
    chain.filterIsInstance<HelpTransportProblem>().firstOrNull()?.takeIf {
        chain.none { cause ->
            cause is SSLPeerUnverifiedException ||
                cause is CertificateException ||
                cause is CertPathValidatorException
        }
    }?.let { transport ->
        if (chain.any { it is InterruptedIOException }) {
            val target = if (chain.any { it is DiscoveryProblem }) "固定入口" else "Help 服务器"
            val stage = when (transport.snapshot.stage) {
                HelpNetworkStage.STARTING -> "发起请求"
                HelpNetworkStage.DNS -> "解析地址"
                HelpNetworkStage.CONNECT -> "建立连接"
                HelpNetworkStage.TLS -> "建立加密连接"
                HelpNetworkStage.SENDING -> "发送请求"
                HelpNetworkStage.WAITING_RESPONSE -> "等待响应"
                HelpNetworkStage.READING_RESPONSE -> "接收响应"
            }
            val attempt = transport.snapshot.let { snapshot ->
                val operation = chain.filterIsInstance<HelpOperationProblem>().firstOrNull()?.operation
                val action = when (operation) {
                    null -> ""
                    HelpRequestOperation.LOGIN -> "登录验证："
                    HelpRequestOperation.STATE_REFRESH -> "状态同步："
                    HelpRequestOperation.CONNECTION_CHECK -> "连接检查："
                }
                // An unrecognised protocol maps to null and is dropped by listOfNotNull.
                val protocolName = when (snapshot.protocol) {
                    "http/1.1" -> "HTTP/1.1"
                    "h2" -> "HTTP/2"
                    else -> null
                }
                val connection = if (snapshot.connectionReused) "复用连接"
                else "尝试 ${snapshot.connectAttempts} 条连接"
                // With stageElapsedMs 2500, elapsedMs 10000, "h2" and a reused connection, this
                // gives "本阶段 2.5 秒，总计 10.0 秒，HTTP/2，复用连接".
                val details = listOfNotNull(
                    "本阶段 ${seconds(snapshot.stageElapsedMs)} 秒",
                    "总计 ${seconds(snapshot.elapsedMs)} 秒",
                    protocolName,
                    connection,
                ).joinToString("，")
                "$action$target${stage}超时，请重试（$details）"
            }
            return attempt
        }
    }
    // The joined messages are only searched for "refused" in the ConnectException case.
    val text = chain.joinToString(separator = " ") { it.message.orEmpty() }
    return when {
        chain.any { it is UnknownHostException } ->
            "找不到服务器：服务地址已失效或输入有误，请核对地址"
        // SSLPeerUnverifiedException is tested before SSLException, its superclass, so it keeps
        // its own message.
        chain.any { it is SSLPeerUnverifiedException } ->
            "服务器证书与地址不符，请核对服务地址"
        chain.any {
            it is CertificateException ||
                it is CertPathValidatorException
        } -> "服务器证书无效或已过期，请检查服务器证书"
        chain.any { it is SSLException } ->
            "安全连接被中断：服务地址可能已失效，或当前网络拦截了连接"
        chain.any { it is NoRouteToHostException } -> NO_ROUTE_TEXT
        chain.any { it is ConnectException } ->
            if (text.contains("refused", ignoreCase = true))
                "服务器拒绝连接：Help 服务未运行，或地址端口有误"
            else NO_ROUTE_TEXT
        // Only socket timeouts whose message mentions "connect" land here; other interrupted reads
        // fall to the next case.
        chain.any { it is SocketTimeoutException && it.message.orEmpty().contains("connect", ignoreCase = true) } ->
            "连接服务器超时：当前网络连不到服务器，请换网络或稍后重试"
        chain.any { it is InterruptedIOException } ->
            "服务器响应超时：未在时限内收到回复，请稍后重试"
        else -> "连接中途断开：网络不稳定，请重试"
    }
}

// A reply the server gave on purpose; not an IOException, so it is never retried as transport.
class ApiException(val code: String) : Exception(code)

class UnexpectedReply(val status: Int) : IOException("Unexpected reply: HTTP $status")

/**
 * The stage in the snapshot goes into the message, and the original IOException stays reachable
 * through cause for failureChain.
 */
class HelpTransportProblem(
    val snapshot: HelpNetworkSnapshot,
    cause: IOException,
) : IOException("Help transport failed at ${snapshot.stage}", cause)
