/*
 * Turns server calls into JSON results and turns failures into Chinese user messages. Api reads
 * `base` and `token` on each call and resolves `base` to an origin through `HelpEndpointResolver`.
 * It sends the request on the I/O dispatcher and parses the reply with `parseReply`. On an
 * IOException, `request` tags login, state and health paths with an operation through
 * `operationFailure`. `prepareLoginConnection` probes `/health` and uses
 * `retryableLoginHealthFailure` to decide whether to try again. `errorText` and `endText` map
 * error codes and end reasons to display text.
 */
package com.example.nvihelp

import java.io.IOException
import java.net.ProtocolException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Wraps only when an operation is known and the error is a HelpTransportProblem. For example, a
 * transport failure on login becomes HelpOperationProblem(LOGIN, error); every other case is
 * rethrown unchanged.
 */
internal fun operationFailure(operation: HelpRequestOperation?, error: IOException): IOException =
    if (operation != null && error is HelpTransportProblem)
        HelpOperationProblem(operation, error)
    else error

// Only 5xx gateway and edge/CDN failures count as transient. TLS and protocol failures are never
// retried.
internal fun retryableLoginHealthFailure(error: IOException): Boolean {
    // Every failure that failureChain returns for this error is checked, so a TLS failure buried
    // as a cause still blocks the retry.
    val failures = failureChain(error)

    if (failures.any {
            it is CertificateException || it is CertPathValidatorException ||
                it is SSLPeerUnverifiedException || it is ProtocolException
        }
    ) return false

    // Only the first UnexpectedReply in the chain supplies the status. When there is none, status
    // stays null and the failure is treated as transient.
    val status = failures.filterIsInstance<UnexpectedReply>().firstOrNull()?.status
    // For example, 503 or 522 is retried, while 500 or 404 returns false here.
    if (status != null && status !in 502..504 && status !in 520..530) return false    // not a transient server status

    return true
}
fun apiHttpClient(): OkHttpClient = helpHttpClient()

/**
 * Precedence is: an ApiException code first, then connection text for the current network state,
 * then a message containing Chinese characters, then a generic text naming the exception class.
 */
fun errorText(error: Throwable): String {
    (error as? ApiException)?.code?.let { code -> return when (code) {
        "login_required" -> "请检查账号密码或重新登录"
        "select_family_contact" -> "请先添加或选择家属联系人"
        "invalid_login" -> "请检查账号密码或重新登录"
        "login_expired" -> "请检查账号密码或重新登录"
        "rtc_not_configured" -> "音视频服务尚未配置，请联系管理员"
        "login_rate_limited" -> "登录尝试过多，请五分钟后再试"
        "state_conflict_retry" -> "这条求助已失效或已由其他人接听"
        "contact_not_found" -> "未找到这个手机号对应的用户"
        "offer_expired" -> "这条求助已失效或已由其他人接听"
        "not_invited", "helper_unavailable" -> "这条求助已失效或已由其他人接听"
        "help_selection_changed" -> "求助方式或家属联系人已改变，请确认后重新求助"
        "help_preferences_changed" -> "求助方式或家属联系人已改变，请确认后重新求助"
        "help_preferences_unavailable" -> "未能读取上次求助方式，请先在 Help 中选择"
        "select_help_category" -> "请至少选择一类帮助者"
        "multi_category_unsupported" -> "服务器尚未支持多选求助，请先更新 Help 后端"
        "help_selection_confirmation_required" ->
            "请更新 Help App 并刷新求助选择，确认后重新求助"
        "category_not_offered", "accepted_category_changed" -> "接听方式已变化，请刷新求助状态后重试"
        "requester_required" -> "请使用求助者账号发起求助"
        "no_available_helper" -> "所选求助方式目前没有可接听的人"
        "fresh_location_required" -> "尚未获得准确位置，请稍后重试附近求助"
        "arrival_required" -> "请先由志愿者确认已到达"
        "already_in_call" -> "已有一通求助正在进行"
        "voice_help_expired" -> "语音求助确认已超时，请重新确认"
        "server_error" -> "服务器内部错误，请查看服务器日志"
        else -> "服务器拒绝了请求（${code.take(40)}）"
    } }
    connectionText(error, HelpNetwork.state())?.let { return it }
    // A message containing any CJK ideograph is shown as-is, cut to 180 characters.
    error.message?.takeIf { text -> text.any { it.code in 0x4E00..0x9FFF } }
        ?.let { return it.take(180) }
    return "操作失败（${error::class.java.simpleName}），请重试"
}

fun endText(reason: String) = when (reason) {
    "completed" -> "现场帮助已完成，位置共享已结束"
    "cancelled" -> "求助已取消"
    "rejected" -> "对方暂时无法接听"
    "no_answer" -> "无人接听"
    "connection_lost" -> "网络连接中断，求助已结束"
    "time_limit" -> "本次求助已达到设置的时长上限"
    else -> "通话已结束"
}

/**
 * `base` and `token` are mutable and are read fresh by each request.
 */
class Api {
    var base = ""
    var token = ""
    private val resolver = HelpEndpointResolver()
    private val client = apiHttpClient()

    // The payload callback runs on the I/O thread right before sending, so it sees the latest
    // location.
    suspend fun request(
        path: String,
        method: String = "POST",
        body: JSONObject? = null,
        onLocalPayloadReady: (() -> JSONObject)? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Captured once, so resolving and invalidating use the same configured value even if
        // `base` changes mid-request.
        val configured = base
        val origin = resolver.resolve(configured)
        // GET and DELETE send no body. Otherwise the callback's JSON wins over `body`, and an
        // empty object is sent when both are null.
        val payload = if (method == "GET" || method == "DELETE") null else
            (onLocalPayloadReady?.invoke() ?: body ?: JSONObject()).toString()
                .toRequestBody("application/json".toMediaType()).oneShotHelpBody()
        val request = Request.Builder()
            .url(origin.resolve(path) ?: throw EndpointProblem())
            .method(method, payload)
            .header("Accept", "application/json")
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
            .build()
        try {
            client.executeHelpRequest(request) { response ->
                parseReply(response.code, response.body?.string().orEmpty())
            }
        } catch (error: IOException) {
            // Only transport problems reach resolver.invalidate, with the configured base and
            // origin this call used.
            if (error is HelpTransportProblem) resolver.invalidate(configured, origin)
            // Only these exact paths get an operation. Any other path passes null, so the error is
            // rethrown unwrapped.
            throw operationFailure(
                when (path) {
                    "/v1/login" -> HelpRequestOperation.LOGIN
                    "/v1/state", "/v1/heartbeat" -> HelpRequestOperation.STATE_REFRESH
                    "/health" -> HelpRequestOperation.CONNECTION_CHECK
                    else -> null
                },
                error,
            )
        }
    }

    // A gateway or tunnel that is still starting gets a few more tries before login gives up.
    suspend fun prepareLoginConnection() {
        // Trace: attempt 1 fails and waits 500 ms, attempt 2 fails and waits 1000 ms, and attempt
        // 3 fails and throws. That is at most three tries.
        var attempt = 1
        while (true) {
            try {
                request("/health", "GET")
                return
            } catch (error: IOException) {
                // A non-transient failure throws at once, whatever the attempt count.
                if (attempt >= 3 || !retryableLoginHealthFailure(error)) throw error
                delay(500L * attempt++)
            }
        }
    }
}
