package com.evnovia.app

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Robolectric starts a new application for every test but, unlike Android, creates none of the
 * manifest's content providers. This runs the merged androidx.startup provider (the libraries'
 * initializers: supabase-kt's session settings, lifecycle, emoji) as the process start would.
 */
object AppProcess {
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.evnovia.app.androidx-startup")
    }
}
