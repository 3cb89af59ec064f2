/*
 * Contract for fetching a remote bootstrap config by package name and platform, plus a
 * configuration check.
 */
package com.evnovia.app.core.bootstrap

interface BootstrapRemoteDataSource {
    fun isConfigured(): Boolean
    suspend fun fetchBootstrapConfig(packageName: String, platform: String): SeemaBootstrapConfig
}
