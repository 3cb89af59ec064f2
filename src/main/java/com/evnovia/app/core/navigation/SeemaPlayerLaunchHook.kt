package com.evnovia.app.core.navigation

/**
 * Hook invoked before a player launch.
 * Default pass-through invokes [proceed] immediately.
 */
fun interface SeemaPlayerLaunchHook {
    fun onBeforeLaunch(request: StreamPlaybackRequest, proceed: (StreamPlaybackRequest) -> Unit)

    companion object {
        // Forwards the request unchanged and synchronously to proceed.
        val PASS_THROUGH: SeemaPlayerLaunchHook = SeemaPlayerLaunchHook { req, proceed -> proceed(req) }
    }
}
