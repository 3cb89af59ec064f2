// Stand-in for the CloudStream 3 extension API's plugin entry points (package
// com.elvarex.cloudstream3.plugins), which no registry serves. Only the members that the app's loader
// (core/cs3/AndroidCs3DexLoader) and its plugins call.
package com.elvarex.cloudstream3.plugins

import android.content.Context
import android.content.res.Resources
import kotlinx.serialization.Serializable

/** A plugin's entry class: built with no arguments, then [load]ed; [filename] is its plugin file. */
open class BasePlugin {
    var filename: String? = null

    /** Registers the plugin's providers and extractors. */
    open fun load() {}

    open fun beforeUnload() {}

    /** The archive's manifest.json. */
    @Serializable
    data class Manifest(
        val pluginClassName: String? = null,
        val requiresResources: Boolean = false,
        val version: Int? = null,
    )
}

/** A plugin that may carry Android resources and is loaded with the app's [Context]. */
open class Plugin : BasePlugin() {
    var resources: Resources? = null

    open fun load(context: Context) = load()
}
