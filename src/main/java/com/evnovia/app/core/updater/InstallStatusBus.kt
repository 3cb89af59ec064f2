/*
 * Carries install outcomes from the receiver that learns them to any collectors of events, and
 * deletes downloaded files kept in the cache's updates directory.
 */
package com.evnovia.app.core.updater

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object InstallStatusBus {
    private val _events = MutableSharedFlow<InstallStatusEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<InstallStatusEvent> = _events.asSharedFlow()

    fun emit(event: InstallStatusEvent) {
        // tryEmit never suspends: with no active collector the event is dropped, since there is no
        // replay, and it is also lost once the eight-slot buffer is full.
        _events.tryEmit(event)
    }

    fun cleanupUpdatesDir(context: Context) {
        val updatesDir = File(context.cacheDir, "updates")
        if (updatesDir.exists() && updatesDir.isDirectory) {
            // Only direct children are removed, and runCatching keeps one failing delete from
            // stopping the rest.
            updatesDir.listFiles()?.forEach { file ->
                runCatching { file.delete() }
            }
        }
    }
}
