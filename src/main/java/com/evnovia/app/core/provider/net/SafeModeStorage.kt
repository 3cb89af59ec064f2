/*
 * Suspending read and write of a whole SafeModeState as one unit.
 */
package com.evnovia.app.core.provider.net

interface SafeModeStorage {
    suspend fun read(): SafeModeState
    suspend fun write(state: SafeModeState)
}
