package com.mivora.app.net

/** 401/403 — the source's stored token was rejected and must be re-authorized. */
class UnauthorizedException(status: Int, message: String, val loginUrl: String? = null) :
  ApiException(status, message)
