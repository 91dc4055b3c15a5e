/*
 * Submits a help request for MainActivity and re-checks at each suspension point that the request
 * is still wanted. It refreshes state with heartbeat and confirms the help target before gathering
 * navigation, position and fallback fix data on the IO dispatcher. The request body is finished
 * inside the callback passed to api.request.
 */
package com.example.nvihelp

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.submitRequest(
    key: String,
    consent: ConfirmedHelpRequest?,
    target: HelpRequestTarget,
) {
    try {
        // Freshness uses elapsedRealtime, a monotonic clock, and is re-checked after each
        // suspension because time passes there.
        helpRequestFreshnessProblem(key, consent, SystemClock.elapsedRealtime())?.let {
            throw ApiException(it)
        }
        state = heartbeat()
        // A silent return happens when the activity left the foreground or a newer key replaced
        // this one.
        if (!foreground || requestKey != key) return
        confirmedHelpProblem(state)?.let { throw ApiException(it) }
        // Rejects the request when the refreshed state yields a different target than the one
        // confirmed.
        if (HelpRequestTarget.from(state) != target) throw ApiException("help_preferences_changed")
        helpRequestFreshnessProblem(key, consent, SystemClock.elapsedRealtime())?.let {
            throw ApiException(it)
        }
        val navigation = withContext(Dispatchers.IO) { SubmitRequestNavigation(this@submitRequest)() }
        val preparedAt = SystemClock.elapsedRealtime()
        val positionBody = withContext(Dispatchers.IO) { SubmitRequestPositionBody(this@submitRequest)() }
        // The main fix is fetched only when the position body lacks map_position, and serves as
        // the fallback position.
        val mainFix = if (positionBody.optJSONObject("map_position") == null) {
            withContext(Dispatchers.IO) { SubmitRequestMainFix(this@submitRequest)() }
        } else null
        val body = JSONObject().put("request_key", key)
        if (supportsMultiHelp(state)) target.expectedSelection(body)
        navigation?.let { body.put("navigation", it.json(consent?.reason ?: "manual_request")) }
        if (!foreground || requestKey != key) return
        helpRequestFreshnessProblem(key, consent, SystemClock.elapsedRealtime())?.let {
            throw ApiException(it)
        }
        val created = api.request("/v1/calls", onLocalPayloadReady = {
            val now = SystemClock.elapsedRealtime()
            if (!foreground || requestKey != key) {
                // The first catch rethrows this, so cancellation is never announced as an error.
                throw CancellationException("Help request cancelled")
            }
            helpRequestFreshnessProblem(key, consent, now)?.let {
                throw ApiException(it)
            }
            val refreshed = refreshPreparedLocation(positionBody, preparedAt, now)
            val initialMapPosition = callMapPosition(refreshed) ?: mainFix?.callPosition(now)
            initialMapPosition?.let {
                body.put("map_position", it)
            }
            body
        })
        if (foreground && requestKey == key) {
            announce("正在呼叫")
            state.put("call", created)
            state = heartbeat()
        } else {
            // The request is no longer current: end the call that was just created.
            created.optString("id").takeIf { it.isNotBlank() }?.let {
                api.request("/v1/calls/$it/end")
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        releasePreparedCamera()
        announce(errorText(exception) + "。可按恢复导航返回")
    } finally {
        requestSubmitting = false
        // Fields are cleared only while they still hold this key, so a newer request keeps its
        // own.
        if (requestKey == key) {
            requestKey = null
            requestTarget = null
            requestConsent = null
        }
        busy = false
    }
}
