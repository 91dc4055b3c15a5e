/*
 * Checks whether the help service answers and returns the results as a multi-line text report. Two
 * clients are built from one shared builder: the first resolves the endpoint, and the second adds
 * ProbeFamilyDns for the chosen mode and sends the four requests. Family-only modes are skipped
 * when the endpoint is an IP literal of the other family or when a proxy would carry the traffic.
 * A failed request adds its own line and the loop goes on, while a resolve failure adds one line
 * and ends the checks; both private pools are emptied on exit.
 */
package com.example.nvihelp

import java.net.Proxy
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Runs two GET and two POST checks against the resolved help endpoint and returns a readable report. */
suspend fun runConnectionProbe(
    configured: String,
    mode: HelpProbeMode,
    baseClient: OkHttpClient = helpHttpClient()
): String {
    return withContext(Dispatchers.IO) {
        // Retries are off so each report line reflects a single attempt.
        val probeBuilder = baseClient.newBuilder()
            .retryOnConnectionFailure(false)
            .also { builder ->
                if (mode == HelpProbeMode.HTTP1) {
                    builder.protocols(listOf(Protocol.HTTP_1_1))
                }
            }
        // This client is built before dns() is set on the shared builder, so resolution uses the
        // base client's DNS. Each client gets a fresh pool, so no pooled connection from the base
        // client is reused.
        val directoryClient = probeBuilder
            .connectionPool(ConnectionPool())
            .build()
        val uploadClient = probeBuilder
            .dns(ProbeFamilyDns(baseClient.dns, mode))
            .connectionPool(ConnectionPool())
            .build()
        val report = mutableListOf(
            mode.title,
            "每次只测首条可用地址，失败后不切换备用地址；正常登录保留备用地址机制。"
        )
        try {
            val endpoint = HelpEndpointResolver(directoryClient).resolve(configured)
            val literalMode = when {
                endpoint.host.contains(':') -> HelpProbeMode.IPV6_ONLY
                endpoint.host.all { it in '0'..'9' || it == '.' } -> HelpProbeMode.IPV4_ONLY
                else -> null
            }
            if ((mode == HelpProbeMode.IPV4_ONLY || mode == HelpProbeMode.IPV6_ONLY) &&
                literalMode != null && literalMode != mode
            ) {
                report += "服务地址本身为另一类 IP 地址，无法进行此对照；本项未测试。"
                return@withContext report.joinToString("\n")
            }
            // An explicitly set proxy wins; otherwise the selector's list for this URI is checked.
            val proxies = uploadClient.proxy?.let { listOf(it) }
                ?: uploadClient.proxySelector.select(endpoint.toUri())
            if ((mode == HelpProbeMode.IPV4_ONLY || mode == HelpProbeMode.IPV6_ONLY) &&
                proxies.any { it.type() != Proxy.Type.DIRECT }
            ) {
                report += "当前配置了网络代理，不能隔离手机到服务器的 IPv4／IPv6 路径；本项未测试。"
                return@withContext report.joinToString("\n")
            }
            val origin = endpoint.toString().trimEnd('/')
            val methods = listOf("GET", "GET", "POST", "POST")
            for ((index, method) in methods.withIndex()) {
                // Stops between requests once the coroutine is cancelled.
                coroutineContext.ensureActive()
                // Each request gets a fresh value, and the POST reply must echo it, so a reply to
                // another request fails the check.
                val nonce = UUID.randomUUID().toString()
                val probeRequest = Request.Builder()
                    .url(if (method == "GET") "$origin/health" else "$origin/v1/connection-check")
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .apply {
                        if (method == "GET") {
                            get()
                        } else {
                            val body = JSONObject().put("nonce", nonce).toString()
                                .toRequestBody("application/json".toMediaType())
                            post(body.oneShotHelpBody())
                        }
                    }
                    .build()
                try {
                    uploadClient.executeHelpRequest(probeRequest) { response ->
                        if (response.code != 200) throw UnexpectedReply(response.code)
                        val payload = response.body?.string().orEmpty()
                        val json = parseReply(response.code, payload)
                        if (json.optString("service") != "nvi-help" ||
                            json.optString("status") != "ok" ||
                            (method == "POST" && json.optString("nonce") != nonce)
                        ) {
                            throw UnexpectedReply(200)
                        }
                    }
                    report += "${index + 1}. $method 成功"
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation propagates instead of becoming a report line.
                    throw cancelled
                } catch (error: Exception) {
                    // The missing-family error counts whether it is thrown directly or wrapped as
                    // the cause.
                    val missing = error as? MissingProbeFamily
                        ?: error.cause as? MissingProbeFamily
                    val cause = if (missing != null) {
                        "系统 DNS 未返回该类地址；本项未测试。"
                    } else {
                        connectionText(error, PhoneNetwork.UNKNOWN)
                            ?: "检测失败（${error.javaClass.simpleName}）"
                    }
                    report += "${index + 1}. $method：$cause"
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Reached when resolving or proxy lookup fails; adds one line in place of the numbered
            // results.
            report += connectionText(error, PhoneNetwork.UNKNOWN)
                ?: "检测失败（${error.javaClass.simpleName}）"
        } finally {
            // Runs on every exit path, including the early returns, so probe connections do not
            // outlive the check.
            uploadClient.connectionPool.evictAll()
            directoryClient.connectionPool.evictAll()
        }
        report += "检测不登录、不发起通话，不修改正常连接配置。成功仅代表这次检测；不证明所有网络均稳定。"
        report.joinToString("\n")
    }
}
