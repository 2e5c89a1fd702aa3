package com.mivora.app.net

import java.io.IOException

/** An API error carrying its status code and message. */
open class ApiException(val status: Int, override val message: String) : IOException(message)
