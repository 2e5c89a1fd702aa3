/*
 * Wraps one OkHttpClient for a single server: get, post, patch and delete turn a mount-relative
 * path into a full URL through urlFor. All of them go through execute, which adds Accept, client
 * and bearer headers, returns the body on 2xx and turns other statuses into exceptions. The client
 * shares the scoped cookie jar, so seedCookie entries are sent on later requests under the mount.
 */
package com.mivora.app.net

import com.mivora.app.data.ServerAddress
import com.mivora.app.model.ApiErrorBody
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * HTTP bound to one source: absolute URLs derived from the source's server address and mount
 * prefix, a scoped cookie jar, redirects disabled, and the API origin on mutating requests.
 */
class SourceHttp(
  val server: HttpUrl,
  private val token: String?,
  private val onUnauthorized: () -> Unit,
) {
  val mountPath: String = ServerAddress.mountPath(server)
  val origin: String = ServerAddress.origin(server)
  val cookieJar = ScopedCookieJar(server, mountPath)

  /**
   * With redirects off, any 3xx response reaches execute and becomes an ApiException instead of
   * being followed.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .writeTimeout(25, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .cookieJar(cookieJar)
    .build()

  /** Store a cookie in the jar as if the server had set it. */
  fun seedCookie(cookie: Cookie) {
    cookieJar.saveFromResponse(server, listOf(cookie))
  }

  /** Resolve a relative endpoint path (no mount prefix) against the source. */
  fun urlFor(relative: String): HttpUrl {
    // The trailing slash makes resolve append a segment rather than replace the last one: mount
    // "/app" gives base "/app/", and "/v1/chat" becomes "v1/chat", which resolves to
    // "/app/v1/chat"; any query on the server URL is dropped.
    val base = server.newBuilder().encodedPath(
      if (mountPath.isEmpty()) "/" else "$mountPath/",
    ).query(null).build()
    val rel = relative.removePrefix("/")
    // A path that resolve cannot parse falls back to the base URL itself.
    return base.resolve(rel) ?: base
  }

  /** Resolve an absolute server path that already includes the mount prefix. */
  fun urlForAbsolute(pathWithMount: String): HttpUrl? = ServerAddress.absolute(server, pathWithMount)

  fun get(relative: String, query: String? = null): String = execute(
    Request.Builder().url(urlFor(relative).let { if (query.isNullOrEmpty()) it else it.newBuilder().encodedQuery(query).build() }).get().build(),
  )

  fun post(relative: String, body: String? = null, headers: Map<String, String> = emptyMap()): String {
    // A missing body is sent as an empty JSON object.
    val payload = (body ?: "{}").toRequestBody(Wire.JSON_MEDIA)
    val b = request(relative, payload, "POST").newBuilder()
    for ((k, v) in headers) b.header(k, v)
    return execute(b.build())
  }

  fun patch(relative: String, body: String): String =
    execute(request(relative, body.toRequestBody(Wire.JSON_MEDIA), "PATCH"))

  fun delete(relative: String): String =
    execute(request(relative, "{}".toRequestBody(Wire.JSON_MEDIA), "DELETE"))

  /**
   * Only post, patch and delete build requests through here, so mutating requests carry the Origin
   * header and get does not.
   */
  private fun request(relative: String, body: RequestBody, method: String): Request =
    Request.Builder()
      .url(urlFor(relative))
      .method(method, body)
      .header("Origin", origin)
      .build()

  private fun execute(request: Request): String {
    val b = request.newBuilder()
      .header("Accept", "application/json")
      .header("X-Term-LLM-Client", "term-llm-android")
    if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")

    // The body is read before the status check so that error responses can supply their own
    // message; use closes the response on every path.
    client.newCall(b.build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      when (response.code) {
        in 200..299 -> return text
        401, 403 -> {
          // The callback runs before the throw, so its side effect happens even if the caller
          // catches the exception.
          onUnauthorized()
          throw UnauthorizedException(response.code, errorMessage(response.code, text), response.header("X-Term-LLM-Login-URL"))
        }
        in 300..399 -> throw ApiException(
          response.code,
          "The server redirected this request. Enter the final server address, including its path prefix. Request following is disabled.",
        )
        else -> throw ApiException(response.code, errorMessage(response.code, text))
      }
    }
  }

  private fun errorMessage(status: Int, body: String): String {
    val parsed = try {
      Wire.json.decodeFromString(ApiErrorBody.serializer(), body)
    } catch (e: Exception) {
      null
    }
    (parsed?.message ?: parsed?.error)?.takeIf { it.isNotBlank() }?.let { return it }
    return when (status) {
      401, 403 -> "The server rejected this connection (HTTP $status). Sign in again for this source."
      404 -> "The server has no such endpoint (HTTP 404). Check the address and path prefix."
      else -> "The server returned HTTP $status."
    }
  }
}
