/*
 * Lists three server roles, UNKNOWN, DIRECT_NODE and HUB, in that declared order.
 */
package com.mivora.app.model

enum class ServerRole {
    UNKNOWN,
    DIRECT_NODE,
    HUB,
}
