/*
 * Keeps an in-memory cookie list, locked on the list itself, and exchanges cookies with OkHttp
 * only for URLs that ServerAddress.isWithinMount places under the server.
 */
package com.mivora.app.net

import com.mivora.app.data.ServerAddress
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Cookie store holding cookies only for requests under the server mount path. */
class ScopedCookieJar(
  private val server: HttpUrl,
  private val mountPath: String,
) : CookieJar {
  private val stored = mutableListOf<Cookie>()

  override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(stored) {
    if (!ServerAddress.isWithinMount(url, server)) return emptyList()
    // Expired entries are skipped here but stay stored until a later save removes them.
    stored.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
  }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    if (!ServerAddress.isWithinMount(url, server)) return
    synchronized(stored) {
      for (c in cookies) {
        // A new cookie replaces any entry with the same name, path and domain; an already expired
        // one is not added back, so it only deletes the old entry.
        stored.removeAll { it.name == c.name && it.path == c.path && it.domain == c.domain }
        if (c.expiresAt > System.currentTimeMillis()) stored.add(c)
      }
    }
  }

  fun cookie(name: String, path: String): Cookie? = synchronized(stored) {
    stored.firstOrNull { it.name == name && it.path == path }
  }

  fun all(): List<Cookie> = synchronized(stored) { stored.toList() }
}
