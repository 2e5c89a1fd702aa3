package com.mivora.app.push

/**
 * Pure-Kotlin model of whether push notifications can actually reach the user.
 *
 * Push reaches the phone only when ALL of these hold:
 *  - the push preference is on,
 *  - the Android runtime notification permission is granted (Android 13+;
 *    not required on older releases, so it never blocks there),
 *  - the "Agent alerts" notification channel is not silenced.
 */
object PushPermissionPolicy {

    /** SDK level from which the runtime notification permission applies. */
    const val RUNTIME_PERMISSION_SDK = 33

    /** Observable state needed to decide delivery and what the user should do. */
    data class View(
        val preference: Boolean,
        val permission: Permission,
        val alertsChannel: Boolean,
    ) {
        /**
         * A DENIED state blocks delivery even when the preference and the channel are on.
         */
        val canDeliver: Boolean
            get() = preference && alertsChannel &&
                (permission == Permission.GRANTED || permission == Permission.NOT_REQUIRED)

        /** A system dialog can still be requested for this app. */
        val canAsk: Boolean
            get() = permission == Permission.DENIED_CAN_ASK

        /** System dialog won't appear; user must open the OS app-settings screen. */
        val needsAppSettings: Boolean
            get() = permission == Permission.DENIED_PERMANENT

        /**
         * This is true only when the permission is not blocking. For example, a silenced channel
         * with DENIED_CAN_ASK gives false, so the permission gets fixed before the channel.
         */
        val needsChannelSettings: Boolean
            get() = !alertsChannel && (permission == Permission.GRANTED || permission == Permission.NOT_REQUIRED)

        /** Human label for the runtime permission state. */
        val permissionLabel: String
            get() = when (permission) {
                Permission.NOT_REQUIRED -> "not needed (Android 12 or older)"
                Permission.GRANTED -> "allowed"
                Permission.DENIED_CAN_ASK -> "not granted"
                Permission.DENIED_PERMANENT -> "blocked in system settings"
            }

        /** What the toggle should do when switched on from this state. */
        val toggleAction: ToggleAction
            get() = when (permission) {
                Permission.NOT_REQUIRED, Permission.GRANTED -> ToggleAction.ENABLE
                Permission.DENIED_CAN_ASK -> ToggleAction.REQUEST_PERMISSION
                Permission.DENIED_PERMANENT -> ToggleAction.OPEN_APP_SETTINGS
            }

        /** One-line user-facing description of the current delivery state. */
        val summary: String
            get() = when {
                // The order follows canDeliver's checks. The preference comes first, then the
                // permission, then the channel, so only the first blocking cause is shown.
                !preference -> "Off for this device."
                permission == Permission.DENIED_PERMANENT ->
                    "Android is blocking notifications for this app, so alerts cannot appear. Allow them in system settings."
                permission == Permission.DENIED_CAN_ASK ->
                    "Android has not granted the notification permission yet."
                !alertsChannel ->
                    "The Agent alerts channel is off, so alerts are silenced. Turn it on in the channel settings."
                else -> "On: alerts arrive while the relay stream is running."
            }
    }

    /**
     * Several when expressions here have no else branch, so adding a constant requires updating
     * each label and action.
     */
    enum class Permission {
        /** API < 33: no runtime check, so nothing blocks here. */
        NOT_REQUIRED,
        GRANTED,
        /** Denied; a system dialog can still be shown. */
        DENIED_CAN_ASK,
        /** Denied permanently; only app-settings can fix it. */
        DENIED_PERMANENT,
    }

    enum class ToggleAction { ENABLE, REQUEST_PERMISSION, OPEN_APP_SETTINGS }

    /**
     * Resolve the permission state and build the view.
     * @param sdk             the device SDK level
     * @param granted         whether the runtime permission is granted
     * @param canAskAgain     whether the permission can still be requested
     * @param alertsChannelOn whether the Agent alerts channel is enabled
     * @param preference      the push preference
     */
    fun classify(
        sdk: Int,
        granted: Boolean,
        canAskAgain: Boolean,
        alertsChannelOn: Boolean,
        preference: Boolean,
    ): View {
        // Branch order matters. Below SDK 33 the state is always NOT_REQUIRED, even when granted
        // is false, so older releases are never reported as denied. The granted flag is checked
        // before canAskAgain, so canAskAgain only decides between the two denied states.
        val permission = when {
            sdk < RUNTIME_PERMISSION_SDK -> Permission.NOT_REQUIRED
            granted -> Permission.GRANTED
            canAskAgain -> Permission.DENIED_CAN_ASK
            else -> Permission.DENIED_PERMANENT
        }
        // The preference is passed through unchanged, so it can be on while canDeliver is false.
        return View(
            preference = preference,
            permission = permission,
            alertsChannel = alertsChannelOn,
        )
    }
}
