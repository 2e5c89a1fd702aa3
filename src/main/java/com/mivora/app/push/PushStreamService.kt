/*
 * Keeps one coroutine per route reading a relay's server-sent event stream while the service runs
 * in the foreground. start() sends an intent whose route and endpoint extras become a Reader in
 * the shared registry. Each Reader's loop connects, splits events, passes message bodies to
 * PushCenter, and retries or gives up according to PushStreamPolicy's verdict. A finished reader
 * removes itself, and the service stops once the registry is empty; stop and cancelRoute cancel
 * readers directly.
 */
package com.mivora.app.push

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.mivora.app.push.PushCenter.StreamPhase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okio.BufferedSource
import org.json.JSONObject

/**
 * Foreground service holding one relay event stream per enrolled route. Each reader sends
 * `GET endpoint` with the route's device secret, parses the server-sent events and hands every
 * message to [PushCenter.handleBody]; failures are retried or reported per [PushStreamPolicy].
 */
class PushStreamService : Service() {

    /**
     * Pairs the coroutine with its current HTTP call: cancelling the job alone does not interrupt
     * a blocking read, so cancel also cancels the call.
     */
    private class Reader(val endpoint: String, val job: Job) {
        @Volatile var call: Call? = null
        fun cancel() {
            job.cancel()
            call?.cancel()
        }
    }

    /**
     * With SupervisorJob, one reader failing does not cancel the others; the IO dispatcher suits
     * readers that block on sockets.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Any bytes, pings included, reset OkHttp's read timeout: silence past it is a stall.
    private val client = PushCenter.apiClient.newBuilder()
        .readTimeout(PushStreamPolicy.STALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        PushCenter.ensureInit(this)
        instance = this
        // Called here and again in every onStartCommand, since a service started through
        // startForegroundService must enter the foreground promptly.
        goForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        val routeKey = intent?.getStringExtra(EXTRA_ROUTE)
        val endpoint = intent?.getStringExtra(EXTRA_ENDPOINT)
        if (routeKey != null && endpoint != null) {
            launchReader(routeKey, endpoint)
        } else if (readers.isEmpty()) {
            // Restarted by the system without an intent: resume every enrolled route.
            for ((enrolledEndpoint, enrolledRoute) in PushCenter.enrolledEndpoints()) launchReader(enrolledRoute, enrolledEndpoint)
        }
        // With no extras and no enrolled routes there is nothing to read, so the service stops at
        // once; START_STICKY lets the system recreate it later with a null intent, which the
        // branch above handles.
        if (readers.isEmpty()) stopSelf()
        return START_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        for (key in readers.keys.toList()) readers.remove(key)?.cancel()
        scope.cancel()
        PushCenter.noteStreamStopped(null)
        super.onDestroy()
    }

    private fun goForeground() {
        val notification = PushNotifications(this).serviceNotification("Listening for agent notifications")
        ServiceCompat.startForeground(
            this,
            PushNotifications.SERVICE_NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
        )
    }

    private fun launchReader(routeKey: String, endpoint: String) {
        val existing = readers[routeKey]
        // A live reader on the same endpoint is kept, so repeated starts do not reconnect.
        if (existing != null && existing.job.isActive && PushStreamPolicy.sameEndpoint(existing.endpoint, endpoint)) return
        lateinit var reader: Reader
        // Started lazily so the coroutine cannot run before reader is assigned and the completion
        // handler is attached.
        val job = scope.launch(start = CoroutineStart.LAZY) { read(routeKey, endpoint, reader) }
        reader = Reader(endpoint, job)
        // Registered before the old reader ends, so the registry is never empty in between.
        readers[routeKey] = reader
        existing?.cancel()
        job.invokeOnCompletion {
            // The two-argument remove drops only this reader, not a newer one that has taken its
            // key.
            readers.remove(routeKey, reader)
            if (readers.isEmpty()) stopSelf()
        }
        job.start()
    }

    private suspend fun read(routeKey: String, endpoint: String, reader: Reader) {
        if (endpoint.toHttpUrlOrNull() == null) {
            PushCenter.markNeedsReenroll(routeKey, "the stream address is not a valid URL")
            return
        }
        // Counts consecutive failures; it goes back to 0 once the relay answers with success, so
        // backoff starts over after a good connection.
        var attempt = 0
        while (true) {
            coroutineContext.ensureActive()
            PushCenter.noteStream(routeKey, StreamPhase.CONNECTING, endpoint, attempt)
            var code: Int? = null
            var error: String? = null
            try {
                val request = Request.Builder()
                    .url(endpoint)
                    .header("Authorization", "Device ${PushCenter.deviceSecret(routeKey).orEmpty()}")
                    .header("Accept", "text/event-stream")
                    .build()
                val call = client.newCall(request)
                // Stored before execute, so a cancel from another thread can abort this call.
                reader.call = call
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        code = response.code
                    } else {
                        attempt = 0
                        PushCenter.noteStream(routeKey, StreamPhase.ACTIVE, endpoint)
                        // When the relay ends the body, readEvents returns; that is recorded as an
                        // error and the policy below decides what follows.
                        readEvents(response.body!!.source(), routeKey)
                        error = "the relay closed the stream"
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general handler below does not record it as an
                // error.
                throw e
            } catch (e: Exception) {
                error = e.message ?: e::class.java.simpleName
            }
            // A cancelled reader (its call was cancelled too) reports nothing more.
            coroutineContext.ensureActive()
            // Only the HTTP code reaches the policy; network errors and ended streams leave code
            // null.
            when (val verdict = PushStreamPolicy.classify(code)) {
                is PushStreamPolicy.Verdict.Permanent -> {
                    PushCenter.markNeedsReenroll(routeKey, verdict.reason)
                    return
                }
                PushStreamPolicy.Verdict.Retry -> {
                    attempt += 1
                    PushCenter.noteStream(routeKey, StreamPhase.RETRYING, endpoint, attempt,
                        code?.let { "relay answered HTTP $it" } ?: error)
                    // The wait grows with attempt through backoffMs; delay is cancellable, so
                    // cancelling the reader ends the wait too.
                    delay(PushStreamPolicy.backoffMs(attempt))
                }
            }
        }
    }

    /**
     * Server-sent events: `field: value` lines, a blank line ends an event, `:` starts a
     * comment (a ping). Each event's data is `{"id","body"}`; the `id:` field stands in for a
     * missing id.
     */
    private suspend fun readEvents(source: BufferedSource, routeKey: String) {
        var eventId = ""
        val data = StringBuilder()
        while (true) {
            // Blocks until a line arrives; null means end of stream and ends this pass.
            val line = source.readUtf8Line() ?: return
            coroutineContext.ensureActive()
            if (line.isEmpty()) {
                // Example: the lines "id: 7", "data: {...}" and "" dispatch one event with id 7;
                // data is cleared, but eventId carries over into later events.
                if (data.isNotEmpty()) dispatch(eventId, data.toString(), routeKey)
                data.setLength(0)
                continue
            }
            if (line.startsWith(":")) continue
            val field = line.substringBefore(':')
            // Only one space after the colon is removed; a line without a colon is a field with an
            // empty value.
            val value = if (':' in line) line.substringAfter(':').removePrefix(" ") else ""
            when (field) {
                "id" -> eventId = value
                "data" -> {
                    // Several data lines in one event are joined with newlines.
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(value)
                }
            }
        }
    }

    private fun dispatch(eventId: String, data: String, routeKey: String) {
        val message = runCatching { JSONObject(data) }.getOrNull() ?: return
        // optString gives "" for a missing id, so the stream's id field is used instead.
        val id = message.optString("id").ifBlank { eventId }
        val body = message.optString("body")
        if (body.isBlank()) return
        // One undecodable message must not end the stream.
        runCatching { PushCenter.handleBody(id, body, routeKey) }
    }

    companion object {
        private const val EXTRA_ROUTE = "push.stream.route"
        private const val EXTRA_ENDPOINT = "push.stream.endpoint"

        // Readers by route key, shared with [cancelRoute], which has no Context.
        private val readers = ConcurrentHashMap<String, Reader>()

        @SuppressLint("StaticFieldLeak") // the running service itself, cleared in onDestroy
        @Volatile
        private var instance: PushStreamService? = null

        /** Start (or keep) the reader of [routeKey] on [endpoint]. */
        fun start(context: Context, endpoint: String, routeKey: String) {
            // The same check as launchReader, made here so an already running reader costs no
            // intent and no foreground restart.
            val running = readers[routeKey]
            if (running != null && running.job.isActive && PushStreamPolicy.sameEndpoint(running.endpoint, endpoint)) return
            val intent = Intent(context, PushStreamService::class.java)
                .putExtra(EXTRA_ROUTE, routeKey)
                .putExtra(EXTRA_ENDPOINT, endpoint)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: IllegalStateException) {
                // Includes ForegroundServiceStartNotAllowedException (Android 12+).
                PushCenter.noteStartFailure(e.message)
            }
        }

        /** Stop every reader and the service. */
        fun stop(context: Context) {
            for (key in readers.keys.toList()) readers.remove(key)?.cancel()
            context.stopService(Intent(context, PushStreamService::class.java))
        }

        /** Stop one route's reader; the service stops when none remain. */
        fun cancelRoute(routeKey: String) {
            readers.remove(routeKey)?.cancel()
            // instance is null when no service is running, and then nothing is stopped.
            if (readers.isEmpty()) instance?.stopSelf()
        }
    }
}
