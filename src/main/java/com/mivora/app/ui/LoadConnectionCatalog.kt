package com.mivora.app.ui

import android.app.Application
import android.content.Context
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.push.PushCenter

/**
 * Reads the notification consent from settings and hands it to [PushCenter]
 * before loading the saved servers.
 */
internal suspend fun AppViewModel.loadConnectionCatalog(): ConnectionCatalog {
    // A missing preference reads as false, so notifications stay off until the user turns them on.
    notificationsState.value = getApplication<Application>()
        .getSharedPreferences("mivora_settings", Context.MODE_PRIVATE)
        .getBoolean("notifications_enabled", false)
    // Consent goes to PushCenter before the servers load.
    PushCenter.noteConsent(notificationsState.value)
    return store.load()
}
