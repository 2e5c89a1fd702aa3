/*
 * Discovery works out a server's role from one request to the public health endpoint under the
 * address the user entered. detect builds that health URL and makes the call on the IO dispatcher
 * with a client that does not follow redirects. Each failure becomes a DiscoveryException with a
 * message ready to show. Network errors are sorted by exception type, non-200 statuses go through
 * httpMessage, and classify decodes the JSON body to pick the role.
 */
package com.mivora.app.net

import com.mivora.app.model.HealthResponse
import com.mivora.app.model.ServerRole
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Identifies whether `server` is a Hub or a Direct Node via the public
 * `<mount>/healthz` endpoint.
 */
object Discovery {
    /**
     * Applies to the connect, read and whole-call timeouts, and is quoted in the timeout message.
     */
    const val TIMEOUT_SECONDS = 15L

    // No redirects: the health check must be answered by exactly the URL
    // that was entered.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    suspend fun detect(server: HttpUrl): ServerRole = withContext(Dispatchers.IO) {
        val mount = server.encodedPath.trimEnd('/')
        val health = server.newBuilder()
            .encodedPath("$mount/healthz")
            .query(null)
            .build()
        val request = Request.Builder()
            .url(health)
            .header("Accept", "application/json")
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                // A response served for any other URL is refused rather
                // than classified.
                if (response.request.url != health) throw DiscoveryException(unrecognized())
                if (response.code != 200) throw DiscoveryException(httpMessage(response.code))
                // A missing body becomes an empty string and goes through the same decode check in
                // classify.
                classify(response.body?.string().orEmpty())
            }
        } catch (error: DiscoveryException) {
            // Messages from the status and body checks pass through unchanged.
            throw error
        } catch (_: UnknownHostException) {
            throw DiscoveryException("Could not resolve the server name. Check the address and this device's network connection.")
        } catch (_: SocketTimeoutException) {
            throw DiscoveryException("The server did not respond within $TIMEOUT_SECONDS seconds. Check that the server is online and reachable from this device.")
        } catch (_: SSLException) {
            // Covers both handshake failures and hostname mismatches.
            throw DiscoveryException("Could not establish a trusted HTTPS connection. Use the hostname covered by the server certificate, not its IP address.")
        } catch (_: IOException) {
            // The three exceptions above are subclasses of IOException, so they must be caught
            // first; this case covers any other I/O failure.
            throw DiscoveryException("Could not reach the server. Check the server address and your network connection.")
        }
    }

    fun classify(body: String): ServerRole {
        val health = try {
            Wire.json.decodeFromString(HealthResponse.serializer(), body)
        } catch (_: Exception) {
            throw DiscoveryException(unrecognized())
        }
        // The body needs both status "ok" and no error field; anything else counts as
        // unrecognized.
        if (health.status != "ok" || health.error != null) throw DiscoveryException(unrecognized())
        return when (health.role) {
            "hub" -> ServerRole.HUB
            // A health reply with no role field counts as a Direct Node.
            null, "node" -> ServerRole.DIRECT_NODE
            else -> throw DiscoveryException(unrecognized())
        }
    }

    private fun unrecognized() =
        "Could not identify this server. Check that the address points to a term-llm Hub or Direct Node and includes its path prefix."

    private fun httpMessage(status: Int): String = when (status) {
        // Because the client never follows redirects, a 3xx status such as 301 ends up here and
        // gets the redirect message.
        401, 403 -> "The health check requires access (HTTP $status). Allow the public /healthz check at the configured mount so the app can identify the server before sign-in."
        in 300..399 -> "The health check redirected (HTTP $status). Enter the final HTTPS server address, including its path prefix. Discovery does not follow redirects."
        else -> "The health check returned HTTP $status. Check the server address, path prefix and reverse-proxy configuration."
    }
}
