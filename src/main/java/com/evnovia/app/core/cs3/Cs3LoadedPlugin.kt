/*
 * Holds what loading one plugin file produced: its source and name, version, file path, plugin
 * instance if any, registered APIs and extractor count.
 */
package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.plugins.BasePlugin

data class Cs3LoadedPlugin(
    val sourceId: String,
    val internalName: String,
    val version: Int,
    val filePath: String,
    val pluginInstance: BasePlugin?,
    val registeredApis: List<MainAPI>,
    val registeredExtractorCount: Int,
)
