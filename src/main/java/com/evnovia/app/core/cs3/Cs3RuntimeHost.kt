package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.utils.extractorApis
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The CloudStream runtime that plugins load into: brings up the shared registries ([APIHolder] and
 * [extractorApis]) once, before the first plugin, and reports the result as a [Cs3RuntimeStatus].
 * A failed start is retried on the next [initialize].
 */
@Singleton
class Cs3RuntimeHost @Inject constructor() {

    private val lock = Any()

    @Volatile
    private var status = Cs3RuntimeStatus()

    fun initialize(): Cs3RuntimeStatus {
        status.takeIf { it.initialized }?.let { return it }
        return synchronized(lock) {
            if (!status.initialized) {
                status = try {
                    synchronized(APIHolder.allProviders) { APIHolder.allProviders.size }
                    // Extractors registered by no plugin are the runtime's own.
                    val builtin = synchronized(extractorApis) { extractorApis.count { it.sourcePlugin == null } }
                    Cs3RuntimeStatus(initialized = true, builtinExtractorCount = builtin)
                } catch (t: Throwable) {
                    Cs3RuntimeStatus(lastError = t.message ?: t.javaClass.simpleName)
                }
            }
            status
        }
    }

    /** Starts [initialize] in the background (at app start). */
    fun initializeAsync() {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { initialize() }
    }
}
