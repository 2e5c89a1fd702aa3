package com.mivora.app.push

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.mivora.app.BuildConfig
import com.mivora.app.data.ConnectionStore
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@android.annotation.SuppressLint("StaticFieldLeak") // applicationContext only; the singleton
object PushCenter {
    const val RELAY = "http://10.0.2.2:8081"

    // Key of the legacy single-source route.
    const val ROUTE = "source"

    data class RouteView(
        val routeKey: String,
        val origin: String = "",
        val mountPrefix: String = "/",
        val relay: String? = null,
        val endpoint: String? = null,
        val enabled: Boolean = false,
        val enrolled: Boolean = false,
        val adoptedLegacy: Boolean = false,
        val canReenroll: Boolean = false,
        val stream: StreamState = StreamState(),
    )

    data class State(
        val enabled: Boolean = false,
        val endpoint: String? = null,
        val relay: String? = null,
        val lastEventId: String? = null,
        val lastError: String? = null,
        val delivered: Int = 0,
        /** The selected route the endpoint and relay describe; falls back to the active route key. */
        val route: String? = null,
        val routes: Map<String, RouteView> = emptyMap(),
        val stream: StreamState = StreamState(),
    )

    enum class StreamPhase { IDLE, CONNECTING, ACTIVE, RETRYING, ERROR }

    /** Health of one route's event stream. */
    data class StreamState(
        val phase: StreamPhase = StreamPhase.IDLE,
        val routeKey: String? = null,
        val endpoint: String? = null,
        val attempts: Int = 0,
        val lastError: String? = null,
        /** The route must be re-enrolled before it can deliver again. */
        val permanent: Boolean = false,
    ) {
        val running: Boolean get() = phase == StreamPhase.ACTIVE || phase == StreamPhase.CONNECTING || phase == StreamPhase.RETRYING
        val active: Boolean get() = phase == StreamPhase.ACTIVE
    }

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    // Single daemon thread for background init; init itself is idempotent and synchronized.
    private val initLock = Any()
    private val initExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "push-init").apply { isDaemon = true }
    }

    @Volatile
    internal var initialized = false

    /** Becomes `true` once [init] has wired the collaborators. */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready

    fun noteConsent(enabled: Boolean) {
        masterConsent.set(if (enabled) Consent.ENABLED else Consent.DISABLED)
    }

    fun transportEnabled(): Boolean =
        masterConsent.get() == Consent.ENABLED

    fun init(context: Context) {
        if (initialized) return
        synchronized(initLock) {
            if (initialized) return
            val app = context.applicationContext
            identity = PushIdentity(app)
            store = PushDeliveryStore(File(app.filesDir, "push/delivery.json"))
            routeStore = PushRouteStore(File(app.filesDir, "push/routes.json"))
            val pushNotifications = PushNotifications(app)
            pushNotifications.ensureChannels()
            notifications = pushNotifications
            appContext = app
            // Seed consent from the saved setting unless noteConsent already decided it.
            masterConsent.compareAndSet(
                Consent.UNKNOWN,
                if (app.getSharedPreferences("mivora_settings", Context.MODE_PRIVATE)
                        .getBoolean("notifications_enabled", false)
                ) Consent.ENABLED else Consent.DISABLED,
            )
            migrateLegacy()
            initialized = true
            _ready.value = true
            refreshState()
        }
    }

    /** Kick off [init] on the background executor, or — if already initialized — make sure
     * [ready] is `true` without re-running init. Non-blocking: screens watch [ready]/[state]
     * instead of blocking on initialization. */
    fun initAsync(context: Context) {
        if (initialized) {
            // A prior init already finished; make sure ready is observably true without work.
            if (!_ready.value) _ready.value = true
            return
        }
        // A failure to queue is ignored; a failure during init is published as the last error.
        runCatching {
            initExecutor.execute {
                runCatching { init(context) }.onFailure { e ->
                    _state.value = _state.value.copy(lastError = e.message ?: "push could not start")
                }
            }
        }
    }

    /** Suspends on the IO dispatcher until [init] has completed, initializing if needed. */
    suspend fun awaitReady(context: Context): Boolean = withContext(kotlinx.coroutines.Dispatchers.IO) {
        if (isReady()) return@withContext true
        ensureInit(context)
        isReady()
    }

    /** Initialize synchronously unless already initialized. */
    fun ensureInit(context: Context) {
        if (!initialized) init(context)
    }

    /** Whether [init] has already wired every collaborator on this process. */
    fun isInitialized(): Boolean = initialized

    /** The single readiness check every entry point uses. */
    internal fun isReady(): Boolean = initialized

    /** The context the singleton holds — the caller's `applicationContext`, never an Activity. */
    fun context(): Context = appContext

    @SuppressLint("StaticFieldLeak") // holds only the application context, assigned in init()
    private lateinit var appContext: Context

    internal lateinit var identity: PushIdentity
    internal lateinit var store: PushDeliveryStore
    internal lateinit var routeStore: PushRouteStore
    private lateinit var notifications: PushNotifications

    @Volatile
    private var activeRouteKey: String? = null

    @Volatile
    private var appVisible = false

    internal val apiClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Volatile per-route stream health, keyed by route.
    internal val streams = ConcurrentHashMap<String, StreamState>()

    /** Explicit user consent. Android 13 owns notification PERMISSION; this owns DELIVERY. */
    private enum class Consent { UNKNOWN, ENABLED, DISABLED }

    private val masterConsent = AtomicReference(Consent.UNKNOWN)
    private val leases = ConcurrentHashMap<String, Long>()

    private fun migrateLegacy() {
        val legacy = identity.load()
        // Legacy single-route enrollment data belongs to the source route.
        routeStore.migrateLegacy(
            store.route(ROUTE).enabled,
            legacy.endpoint,
            legacy.pushEndpoint,
            legacy.relay,
            legacy.deviceSecret,
        )
        // Give a migrated endpoint a registration record when it has none yet.
        val migrated = routeStore.route(ROUTE)
        val endpoint = migrated?.endpoint
        if (endpoint != null) {
            if (store.registration(ROUTE) == null) {
                store.setRegistration(ROUTE, endpoint)
            }
        }
        if (migrated != null) debug { "push: migrated the legacy single-route enrollment" }
    }

    /** Project durable facts plus volatile stream health onto a request-independent snapshot. */
    internal fun refreshState() {
        // Nothing to project before init has wired the stores.
        if (!isReady()) return
        val routes = routeStore.routes().mapValues { (key, route) ->
            val delivery = store.route(key)
            RouteView(key, route.origin, route.mountPrefix, route.relay, route.endpoint,
                delivery.enabled, route.enrolled && route.endpoint != null, route.adoptedLegacy,
                // Re-enrollment needs a stored VAPID key.
                canReenroll = !route.vapidKey.isNullOrBlank(),
                stream = streams[key] ?: StreamState(routeKey = key, endpoint = route.endpoint))
        }
        val selected = activeRouteKey?.let { routes[it] }
            ?: routes.values.firstOrNull { it.enabled && it.enrolled }
            ?: routes.values.firstOrNull { it.enabled }
            ?: routes.values.firstOrNull()
        val stream = selected?.stream?.takeIf { it.phase != StreamPhase.IDLE }
            ?: routes.values.map { it.stream }.firstOrNull { it.running }
            ?: routes.values.map { it.stream }.firstOrNull { it.phase != StreamPhase.IDLE }
            ?: StreamState()
        _state.value = _state.value.copy(
            routes = routes,
            enabled = routes.values.any { it.enabled },
            endpoint = selected?.endpoint,
            relay = selected?.relay,
            route = selected?.routeKey ?: activeRouteKey,
            stream = stream,
        )
    }

    /** Attach a source object without enrolling it. Returns true when a changed origin retired
     * the route's enrollment. */
    fun attachRoute(routeKey: String, origin: String, mountPrefix: String): Boolean {
        if (!isReady() || routeKey.isBlank() || origin.isBlank()) return false
        val update = routeStore.attach(routeKey, origin, mountPrefix)
        activeRouteKey = routeKey
        val reset = update.originChanged.also { if (it) retireRoute(routeKey) }
        adoptLegacyIfUnambiguous(routeKey, origin, mountPrefix)
        refreshState()
        return reset
    }

    private fun adoptLegacyIfUnambiguous(routeKey: String, origin: String, mountPrefix: String) {
        // The connection count lets the route store adopt the legacy enrollment only when its
        // owner is unambiguous.
        val connectionCount = runCatching { ConnectionStore(appContext).load().connections.size }.getOrDefault(0)
        val adopted = routeStore.adoptLegacy(connectionCount, routeKey, origin, mountPrefix)
            ?: return
        identity.adoptSecret(ROUTE, routeKey)
        store.setEnabled(routeKey, true)
        store.setRegistration(routeKey, adopted.endpoint)
        store.retire(ROUTE)
        store.setRegistration(ROUTE, null, true)
        debug { "push: adopted the legacy subscription" }
    }

    /** Resolve a route by origin, then by the scope key, then fall back to the active route. */
    fun routeKeyForScope(scope: String, origin: String = ""): String {
        if (!isReady()) return ROUTE
        if (origin.isNotBlank()) routeStore.routeForOrigin(origin)?.let { return it.id }
        if (scope.isNotBlank()) routeStore.route(scope)?.let { return it.id }
        return activeRoute()
    }

    /** The route a delivery without an explicit route belongs to: the active route, then the
     * first enabled and enrolled route, then the first enabled one, then the source route. */
    private fun deliveryRoute(): String {
        val routes = routeStore.routes()
        val active = activeRouteKey
        if (active != null && routes.containsKey(active)) return active
        routes.entries.firstOrNull { (key, route) ->
            store.route(key).enabled && route.enrolled
        }?.key?.let { return it }
        return routes.entries.firstOrNull { store.route(it.key).enabled }?.key ?: ROUTE
    }

    /** Read the active-route selector used by every single-source command and render. */
    fun activeRoute(): String {
        val active = activeRouteKey?.takeIf { isReady() && routeStore.route(it) != null }
        return active ?: if (isReady()) deliveryRoute() else ROUTE
    }

    /** Select the active route; a blank key is ignored. */
    fun setActiveRoute(routeKey: String?) {
        if (routeKey.isNullOrBlank()) return
        activeRouteKey = routeKey
        if (isReady()) refreshState()
    }

    /** The route persisted for exactly this origin. */
    fun routeKeyForOrigin(origin: String): String? =
        if (isReady()) routeStore.routeForOrigin(origin)?.id else null

    /** The route registered with exactly this endpoint. */
    fun routeKeyForEndpoint(endpoint: String): String? =
        if (isReady()) routeStore.routeForEndpoint(endpoint)?.id else null

    /** Register the route with its relay; returns the stream URL, or null with lastError set. */
    suspend fun enroll(routeKey: String = ROUTE, vapidKey: String?, relayBase: String? = null): String? =
        withContext(Dispatchers.IO) {
            if (!isReady()) throw IllegalStateException("push is not ready")
            try {
                routeStore.route(routeKey)
                    ?: throw IllegalArgumentException("push route is not attached")
                // The top-level enroll (Enroll.kt) takes the relay before the key.
                com.mivora.app.push.enroll(routeKey, relayBase, vapidKey.orEmpty())
            } catch (e: Exception) {
                _state.value = _state.value.copy(lastError = e.message ?: "push registration failed")
                refreshState()
                throw e
            }
        }

    /** Enroll a route again with its stored VAPID key. */
    suspend fun reenroll(routeKey: String, relayBase: String? = null): String? =
        withContext(Dispatchers.IO) {
            if (!isReady()) throw IllegalStateException("push is not ready")
            val route = routeStore.route(routeKey)
                ?: throw IllegalArgumentException("push route is not attached")
            val vapidKey = route.vapidKey
            if (vapidKey.isNullOrBlank()) return@withContext "no current VAPID key"
            enroll(routeKey, vapidKey, relayBase ?: route.relay)
        }

    /** The route's push subscription as JSON, or null if not enrolled. */
    fun subscription(routeKey: String = ROUTE): JSONObject? {
        if (!isReady()) return null
        // A route that needs re-enrollment reports no subscription.
        val enabled = store.route(routeKey).enabled
        val stream = streams[routeKey]
        if (!enabled || stream?.permanent == true) return null
        val route = routeStore.route(routeKey) ?: return null
        val endpoint = route.pushEndpoint
        if (endpoint.isNullOrBlank()) return null
        val record = identity.load()
        val secret = identity.authSecret(routeKey, record) ?: return null
        return JSONObject()
            .put("endpoint", endpoint)
            .put("client_kind", "app")
            .put("keys", JSONObject()
                .put("p256dh", record.publicKey)
                .put("auth", PushCrypto.base64Url(secret)))
    }

    /** Retire every route. */
    fun disable() {
        if (!isReady()) return
        for (routeKey in routeStore.routes().keys.toList()) retireRoute(routeKey)
        refreshState()
    }

    fun disable(routeKey: String) {
        if (!isReady()) return
        retireRoute(routeKey)
        refreshState()
    }

    fun disableAndForget(routeKey: String = ROUTE) {
        disable(routeKey)
    }

    fun forgetRoute(routeKey: String = ROUTE) {
        disable(routeKey)
    }

    /** Change the relay for one route, retiring its enrollment when it was registered elsewhere. */
    fun setRelayBase(routeKey: String, relay: String?): Boolean {
        if (!isReady()) return false
        val saved = if (relay == null) null else PushRelay.normalize(relay)
        if (relay != null && saved == null) {
            _state.value = _state.value.copy(lastError = PushRelay.refusal(relay))
            refreshState()
            return false
        }
        val route = routeStore.route(routeKey) ?: routeStore.ensure(routeKey)
        if (route.relay == saved) return true
        if (route.endpoint != null) retireRoute(routeKey)
        routeStore.setRelay(routeKey, saved)
        refreshState()
        return true
    }

    fun setRelayForSource(routeKey: String, relay: String?): Boolean =
        setRelayBase(routeKey, relay)

    private fun retireRoute(routeKey: String) {
        PushStreamService.cancelRoute(routeKey)
        val route = routeStore.route(routeKey)
        routeStore.clearEnrollment(routeKey)
        store.retire(routeKey)
        store.setRegistration(routeKey, null, routeKey == ROUTE)
        streams.remove(routeKey)
        val endpoint = route?.endpoint
        val relay = route?.relay
        val secret = route?.deviceSecret ?: ""
        if (endpoint != null && relay != null && secret.isNotBlank()) {
            val token = endpoint.substringAfterLast('/')
            // Best effort removal of the relay registration; failures are ignored.
            runCatching {
                apiClient.newCall(
                    Request.Builder()
                        .url(relay.trimEnd('/') + "/v1/register/" + token)
                        .header("Authorization", "Device $secret")
                        .delete()
                        .build()
                ).execute().close()
            }
        }
        if (routeKey == ROUTE) identity.forgetSecret(routeKey)
    }

    /** Decrypt and surface one delivered push. Returns the notification id when a notification
     * was posted, otherwise null. Every message that reaches a known route is acknowledged. */
    fun handleBody(messageId: String, bodyBase64: String, routeKey: String? = null): Int? {
        if (!isReady() || !transportEnabled()) return null
        val preferred = routeKey?.takeIf { it.isNotBlank() } ?: deliveryRoute()
        if (routeStore.route(preferred) == null) return null
        val record = identity.load()
        val secrets = LinkedHashMap<String, ByteArray>()
        identity.authSecret(preferred, record)?.let { secrets[preferred] = it }
        if (secrets.isEmpty()) {
            debug { "push: no auth secret is enrolled" }
            ack(messageId, preferred)
            return null
        }
        val decoded = try {
            PushMessageDecoder.decodeForRoutes(
                PushCrypto.base64UrlDecode(bodyBase64),
                identity.privateKey(),
                PushCrypto.base64UrlDecode(record.publicKey),
                secrets,
            )
        } catch (e: Exception) {
            debug { "push: decode failed (${e::class.java.simpleName})" }
            ack(messageId, preferred)
            return null
        }
        val matched = decoded.routeKey?.takeIf { it.isNotBlank() } ?: preferred
        val payload = decoded.payload
        val route = routeStore.route(matched)
        if (route == null) {
            ack(messageId, matched)
            return null
        }
        if (!store.route(matched).enabled) {
            debug { "push: route is not enabled" }
            ack(messageId, matched)
            return null
        }

        // A route with an origin only accepts links inside its mount.
        val url = if (route.origin.isBlank()) null
            else PushMessageDecoder.resolve(payload, route.origin, route.mountPrefix)
        if (route.origin.isNotBlank() && url == null) {
            debug { "push: refused a url outside this route's mount" }
            ack(messageId, matched)
            return null
        }
        if (store.seen(matched, payload.eventId)) {
            ack(messageId, matched)
            return null
        }
        // Without an event id the message id identifies the notification.
        val slot = PushRouting.notificationId(matched, payload.eventId ?: messageId)
        val suppressed = leaseActive(matched, route.origin, payload.sessionId)
        val allowed = notifications.allowed()
        if (!suppressed && allowed) notifications.notify(payload, url, matched, slot)
        store.record(matched, payload.eventId, payload.createdAt)
        _state.value = _state.value.copy(
            lastEventId = payload.eventId,
            delivered = _state.value.delivered + if (!suppressed && allowed) 1 else 0,
            lastError = when {
                suppressed || allowed -> _state.value.lastError
                else -> "Android is blocking notifications for this app"
            },
        )
        ack(messageId, matched)
        return if (suppressed || !allowed) null else slot
    }

    // Acknowledge a message to the route's relay; failures are ignored.
    private fun ack(messageId: String, routeKey: String) {
        val route = routeStore.route(routeKey) ?: return
        val relay = route.relay ?: return
        val secret = route.deviceSecret
        if (!secret.isBlank() && !messageId.isBlank()) {
            runCatching {
                apiClient.newCall(
                    Request.Builder()
                        .url(relay.trimEnd('/') + "/v1/ack/" + messageId)
                        .post("{}".toRequestBody("application/json".toMediaType()))
                        .header("Authorization", "Device $secret")
                        .build()
                ).execute().close()
            }
        }
    }

    fun enabledForRoute(routeKey: String): Boolean = isReady() && store.route(routeKey).enabled

    /** A terminal enrollment failure must be visible rather than presented as a transient
     * transport retry. */
    fun markNeedsReenroll(routeKey: String, reason: String) {
        val previous = streams[routeKey]
        streams[routeKey] = StreamState(StreamPhase.ERROR, routeKey, previous?.endpoint, previous?.attempts ?: 0, reason, true)
        refreshState()
    }

    fun windowId(): String = if (::identity.isInitialized) identity.windowId else "native_unknown"

    private var documentIdValue: String = ""

    fun documentId(): String = documentIdValue

    fun setDocumentId(value: String) { documentIdValue = value }

    /** The route's device secret, or null when none is stored. */
    fun deviceSecret(routeKey: String): String? {
        if (!isReady()) return null
        return routeStore.route(routeKey)?.deviceSecret?.takeIf { it.isNotBlank() }
    }

    fun noteAppVisibility(visible: Boolean) {
        appVisible = visible
        if (!visible) leases.clear()
    }

    /** Record presence for the route that owns this source origin. */
    fun recordPresence(source: String, sessionId: String, documentId: String, active: Boolean, expiresAt: String) {
        val routeKey = routeKeyForOrigin(source) ?: return
        recordPresence(routeKey, source, sessionId, documentId, active, expiresAt)
    }

    /** Hold or drop the notification-suppression lease of one session while the app is visible. */
    fun recordPresence(
        routeKey: String, source: String, sessionId: String, documentId: String,
        active: Boolean, expiresAt: String,
    ) {
        if (!isReady()) return
        if (routeStore.route(routeKey) == null) return
        val id = leaseKey(routeKey, sessionId)
        if (!active || !appVisible) {
            leases.remove(id)
            return
        }
        val rendererExpiry = runCatching { Instant.parse(expiresAt).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() + 30_000 }
        // Never trust the renderer's expiry beyond a minute from now.
        val deviceBound = System.currentTimeMillis() + 60_000
        leases[id] = minOf(rendererExpiry, deviceBound)
    }

    private fun leaseKey(routeKey: String, sessionId: String) = "$routeKey|$sessionId"

    private fun leaseActive(route: String, origin: String, sessionId: String?): Boolean {
        if (!appVisible) return false
        val now = System.currentTimeMillis()
        leases.entries.removeIf { it.value < now }
        return leases.containsKey(leaseKey(route, sessionId.orEmpty())) ||
            leases.containsKey(leaseKey(route, ""))
    }

    /** Every enabled, enrolled route as (endpoint, route key). */
    fun enrolledEndpoints(): List<Pair<String, String>> {
        if (!isReady()) return emptyList()
        return runCatching {
            routeStore.enrolledRoutes { store.route(it).enabled }.mapNotNull { route ->
                route.endpoint?.let { it to route.id }
            }
        }.getOrDefault(emptyList())
    }

    fun startStreams(context: Context) {
        val endpoints = enrolledEndpoints()
        if (endpoints.isEmpty()) return
        for ((endpoint, routeKey) in endpoints) {
            PushStreamService.start(context, endpoint, routeKey)
        }
    }

    fun stopStreams(context: Context) {
        PushStreamService.stop(context)
    }

    /** The stream state of one route, or of the published snapshot when no route is given. */
    fun streamState(routeKey: String? = null): StreamState =
        if (routeKey == null) _state.value.stream else streams[routeKey] ?: StreamState(routeKey = routeKey)

    fun noteStream(routeKey: String, phase: StreamPhase, endpoint: String? = null, attempts: Int = 0,
                   error: String? = null, permanent: Boolean = false) {
        val old = streams[routeKey]
        streams[routeKey] = StreamState(phase, routeKey, endpoint ?: old?.endpoint, attempts, error, permanent)
        refreshState()
    }

    fun noteStreamStopped(reason: String?) {
        // A plain stop keeps an existing ERROR so its message is not replaced.
        for (routeKey in streams.keys.toList()) {
            val old = streams[routeKey]
            if (reason == null && old?.phase == StreamPhase.ERROR) continue
            val nextPhase = if (reason == null) StreamPhase.IDLE else StreamPhase.ERROR
            streams[routeKey] = StreamState(
                phase = nextPhase,
                routeKey = routeKey,
                endpoint = old?.endpoint,
                attempts = old?.attempts ?: 0,
                lastError = reason ?: old?.lastError,
                permanent = old?.permanent ?: false,
            )
        }
        refreshState()
    }

    // A refused stream start is reported as an error on the active route.
    fun noteStartFailure(message: String?) {
        val route = activeRoute()
        noteStream(route, StreamPhase.ERROR,
            error = message ?: "Android refused to start the notification stream")
    }

    fun notificationsAllowed(): Boolean {
        if (!isReady()) return false
        return notifications.allowed()
    }

    /** Whether the notification runtime permission is granted. */
    fun permissionGranted(): Boolean =
        isReady() && PushNotifications.permissionGranted(appContext)

    /** Whether the alerts notification channel is enabled. */
    fun alertsChannelEnabled(): Boolean =
        isReady() && notifications.alertsChannelEnabled()

    /** App-wide notification permission and the alerts channel state, read together. */
    fun channelPermissions(): Pair<Boolean, Boolean> {
        if (!isReady()) return false to false
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.areNotificationsEnabled() to alertsChannelEnabled()
    }

    // Set by the UI to prompt the user for the notification permission.
    @Volatile var permissionRequester: (suspend () -> Boolean)? = null

    /** Ask for the notification permission through [permissionRequester]; false when no
     * requester is set or the request fails. */
    suspend fun requestNotificationsPermission(): Boolean {
        if (permissionGranted()) return true
        val requester = permissionRequester ?: return false
        return runCatching { requester() }.getOrDefault(false)
    }

    private fun debug(message: () -> String) {
        if (BuildConfig.DEBUG) Log.i("", message())
    }

    // Legacy single-route entry point: attaches the source route and makes it active.
    fun setRoute(origin: String, mountPrefix: String) {
        if (!isReady()) return
        routeStore.attach(ROUTE, origin, mountPrefix)
        activeRouteKey = ROUTE
        refreshState()
    }

    fun originFor(routeKey: String): String {
        if (!isReady()) return ""
        return routeStore.route(routeKey)?.origin ?: ""
    }

    fun mountPrefixFor(routeKey: String): String {
        if (!isReady()) return "/"
        return routeStore.route(routeKey)?.mountPrefix ?: "/"
    }
}
