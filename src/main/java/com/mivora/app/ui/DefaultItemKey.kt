/*
 * A key function that ignores its argument and always returns null.
 */
package com.mivora.app.ui

private val DefaultItemKey: (Any?) -> Any? = { null }
