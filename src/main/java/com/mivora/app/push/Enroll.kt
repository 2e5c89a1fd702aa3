/*
 * Registers one route with a push relay over HTTP and stores what the relay returns. The relay
 * comes from the argument, then the route's stored relay, then the default, and is normalized
 * first. A rejected relay or a blank subscription key only records lastError and returns null.
 * Otherwise a hashed device token is posted to the relay's /v1/register path, and the endpoint,
 * device secret and stream in the reply are persisted across routeStore and store. Any failure
 * lands in PushCenter's lastError, and the function returns the stream or null.
 */
package com.mivora.app.push

import android.util.Log
import com.mivora.app.BuildConfig
import java.security.MessageDigest
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Ensures the device identity, registers with the relay, checks the returned subscription
 * endpoint, and stores the stream.
 */
suspend fun enroll(routeKey: String, relayBase: String?, vapidKey: String): String? {
    if (!PushCenter.isReady()) return null

    val preliminary = PushCenter.routeStore.ensure(routeKey)
    val target = (relayBase ?: preliminary.relay ?: PushRelay.defaultRelay())
    val relay = PushRelay.normalize(target)
    // A null from normalize means the target was rejected, so the refusal text for the
    // unnormalized target is shown.
    if (relay == null) {
        PushCenter._state.value = PushCenter._state.value.copy(
            lastError = PushRelay.refusal(target)
        )
        PushCenter.refreshState()
        return null
    }
    if (vapidKey.isBlank()) {
        PushCenter._state.value = PushCenter._state.value.copy(
            lastError = "This page did not provide a subscription key."
        )
        return null
    }

    // Device identity, kept per route.
    val device = PushCenter.identity.ensure(routeKey)

    // Token sent to the relay is SHA-256 over the identity token and the route key.
    val token = MessageDigest.getInstance("SHA-256")
        .digest("${device.deviceToken}|$routeKey".toByteArray())
        .joinToString("") { "%02x".format(it) }

    val body = JSONObject()
        .put("device_token", token)
        .put("environment", "android")
        .put("application_server_key", vapidKey)
        .toString()

    val request = Request.Builder()
        .url("${relay.trimEnd('/')}/v1/register")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

    // outcome stays null unless the block reaches its end; return@use leaves only the use block,
    // so the final refreshState still runs.
    var outcome: String? = null
    try {
        PushCenter.apiClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                PushCenter._state.value = PushCenter._state.value.copy(
                    lastError = "relay refused registration (HTTP ${response.code})"
                )
                return@use
            }

            // A body that is not JSON throws here and is reported through the catch below.
            val payload = JSONObject(rawBody)
            val endpoint = payload.optString("endpoint")
            if (endpoint.isBlank()) {
                PushCenter._state.value = PushCenter._state.value.copy(
                    lastError = "relay returned no subscription endpoint"
                )
                return@use
            }
            val deviceSecret = payload.optString("device_secret")
            // If the relay sends no stream, one is built from the relay base and the endpoint's
            // last path segment, so an endpoint ending in /abc gives base/v1/stream/abc.
            val stream = payload.optString("stream").ifBlank {
                "${relay.trimEnd('/')}/v1/stream/${endpoint.substringAfterLast('/')}"
            }

            // Store enrollment data
            val state = PushCenter.routeStore.recordEnrollment(
                id = routeKey, endpoint = stream, pushEndpoint = endpoint,
                deviceSecret = deviceSecret, relay = relay, vapidKey = vapidKey
            )
            PushCenter.store.setEnabled(routeKey, true)
            PushCenter.store.setRegistration(routeKey, stream)
            // The route's entry in streams is removed only after the new registration is stored.
            PushCenter.streams.remove(routeKey)
            PushCenter.refreshState()

            if (BuildConfig.DEBUG) {
                // Only the first 8 characters of the route id and stream segment are logged, and
                // only in debug builds.
                Log.i("", "push: enrolled ${state.id.take(8)} endpoint=${stream.substringAfterLast('/').take(8)}")
            }
            outcome = stream
        }
    } catch (e: Exception) {
        // Network, HTTP and JSON exceptions all end here, falling back to fixed text when the
        // exception has no message.
        PushCenter._state.value = PushCenter._state.value.copy(
            lastError = e.message ?: "registration failed"
        )
    }
    PushCenter.refreshState()
    return outcome
}
