package com.evnovia.app

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Robolectric starts a new application for every test but, unlike Android, creates none of the
 * manifest's content providers. This runs the merged androidx.startup provider (the libraries'
 * initializers: supabase-kt's session settings, lifecycle, emoji) as the process start would.
 */
object AppProcess {
    fun start() {
        // AppInitializer keeps itself, with the initializers it ran and the application they were
        // given, in a static that outlives the test's application; a new process starts without it.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.evnovia.app.androidx-startup")
    }
}
