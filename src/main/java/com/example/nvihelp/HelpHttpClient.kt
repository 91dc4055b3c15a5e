/*
 * Builds the OkHttp client for help calls and runs each call through executeHelpRequest. That
 * function tags the request with a fresh HelpRequestTrace and an X-NVI-Request-ID header, and the
 * client's listener factory picks up the tag, so events are traced per call. Plain IOExceptions
 * are wrapped in HelpTransportProblem with the trace snapshot and logged, while the known
 * application exceptions pass through unchanged. A diagnostic record is then attempted for every
 * outcome.
 */
package com.example.nvihelp

import android.util.Log
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.EventListener
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Redirects are not followed, so 3xx responses reach the consumer as they are. callTimeout caps
 * the whole call at 12 seconds, including any retries.
 */
internal fun helpHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .dns(HelpDns())
    .connectTimeout(3, TimeUnit.SECONDS)
    .readTimeout(8, TimeUnit.SECONDS)
    .callTimeout(12, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(true)
    .eventListenerFactory { call -> call.request().tag(HelpRequestTrace::class.java) ?: EventListener.NONE }
    .build()

/**
 * A one-shot body is not retransmitted by OkHttp, even though the client enables
 * retryOnConnectionFailure.
 */
internal fun RequestBody.oneShotHelpBody(): RequestBody {
    val original = this
    return object : RequestBody() {
        override fun contentType(): MediaType? = original.contentType()
        override fun contentLength(): Long = original.contentLength()
        override fun isOneShot(): Boolean = true
        override fun writeTo(sink: BufferedSink) = original.writeTo(sink)
    }
}

// Runs the request with a per-call trace and records a diagnostic entry whatever the outcome.
internal fun <T> OkHttpClient.executeHelpRequest(
    request: Request,
    consume: (Response) -> T,
): T {
    val trace = HelpRequestTrace()
    val requestId = UUID.randomUUID().toString()
    val startedUtc = Instant.now().toString()
    val kind = helpRequestKind(request.url.encodedPath)
    // Verbs outside HelpRequestMethod give null here, which skips recording in finally.
    val method = runCatching { HelpRequestMethod.valueOf(request.method) }.getOrNull()
    val observedRequest = request.newBuilder()
        .header("X-NVI-Request-ID", requestId)
        .tag(HelpRequestTrace::class.java, trace)
        .build()
    var response: HelpResponseMetadata? = null
    // Stays HTTP when consume returns normally, whatever the status code.
    var result = HelpRequestResult.HTTP
    var exception: String? = null
    try {
        // Metadata is captured before consume runs, so a failure inside consume still records the
        // status and headers.
        return newCall(observedRequest).execute().use { httpResponse ->
            response = helpResponseMetadata(
                httpResponse.code,
                httpResponse.headers,
                requestId,
            )
            consume(httpResponse)
        }
    } catch (error: IOException) {
        exception = error::class.java.simpleName
        result = when (error) {
            is DiscoveryProblem,
            is UnexpectedReply,
            is HelpTransportProblem,
            -> if (error is HelpTransportProblem) {
                HelpRequestResult.TRANSPORT_ERROR
            } else {
                HelpRequestResult.APPLICATION_ERROR
            }
            else -> {
                result = HelpRequestResult.TRANSPORT_ERROR
                val failure = HelpTransportProblem(trace.snapshot(), error)
                Log.w(
                    "NviHelpNetwork",
                    "id=$requestId ${failure.snapshot.summary()} error=${error::class.java.simpleName}",
                )
                // Thrown from inside this catch, so the Exception handler below does not see it
                // and the result stays TRANSPORT_ERROR.
                throw failure
            }
        }
        throw error
    } catch (error: Exception) {
        // Reached for non-IO failures, such as those thrown by consume.
        result = HelpRequestResult.APPLICATION_ERROR
        exception = error::class.java.simpleName
        throw error
    } finally {
        if (kind != null && method != null) {
            // Errors from recording are swallowed so they cannot replace the call's own result or
            // exception.
            runCatching {
                HelpNetworkDiagnostics.record(
                    HelpDiagnosticRecord(
                        utc = startedUtc,
                        requestId = requestId,
                        kind = kind,
                        method = method,
                        result = result,
                        snapshot = trace.snapshot(),
                        response = response,
                        exceptionClass = exception,
                    ),
                )
            }
        }
    }
}
