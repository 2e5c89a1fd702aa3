/*
 * Shared JSON settings that tolerate unknown keys and omitted nulls, plus the UTF-8 JSON media
 * type.
 */
package com.mivora.app.net

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

object Wire {
  val json: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    encodeDefaults = true
  }
  val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
}
