package com.evnovia.app.core.updater

import com.evnovia.app.BuildConfig
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that release, metadata and APK URLs and the offered build pass before anything is downloaded. */
class UpdaterSecurityPolicyTest {

    @Test
    fun releaseUrlsMustBeHttpsOnAnAllowedHostAndPath() {
        val supabase = "project.supabase.co"
        listOf(
            "https://github.com/example-owner/example-repo/releases/download/v1.0.3/seema.apk",
            "https://objects.githubusercontent.com/release/seema.apk",
            "https://release-assets.githubusercontent.com/release/seema.apk",
            "https://api.github.com/repos/example-owner/example-repo/releases/latest",
            "https://GitHub.com./example-owner/seema.apk",
            "https://project.supabase.co/storage/v1/object/public/apk-releases/seema.apk",
        ).forEach { assertTrue(it, UpdaterSecurityPolicy.isAllowedReleaseUrl(it, supabase)) }
        listOf(
            "",
            "http://github.com/seema.apk",
            "https://user:secret@github.com/seema.apk",
            "https://github.com:8443/seema.apk",
            "https://140.82.112.3/seema.apk",
            "https://127.0.0.1:54331/seema.apk",
            "https://github.com.evil.example/seema.apk",
            "https://github.com/a/../seema.apk",
            "https://github.com/a/%2E%2E/seema.apk",
            "https://api.github.com/users/example-owner",
            "https://project.supabase.co/storage/v1/object/public/other-bucket/seema.apk",
            "https://project.supabase.co/storage/v1/object/public/apk-releases/",
            "https://other.supabase.co/storage/v1/object/public/apk-releases/seema.apk",
        ).forEach { assertFalse(it, UpdaterSecurityPolicy.isAllowedReleaseUrl(it, supabase)) }
        assertThrows(IOException::class.java) { UpdaterSecurityPolicy.validateReleaseUrl("https://evil.example/seema.apk", supabase) }
        // localhost on any port only with the build setting (on in the stand-ins profile, off by default).
        assertEquals(BuildConfig.UPDATER_ALLOW_LOOPBACK, UpdaterSecurityPolicy.isAllowedReleaseUrl("https://localhost:54331/seema.apk", null))
    }

    @Test
    fun onlyAPublicHttpsSupabaseUrlNamesATrustedHost() {
        assertEquals("project.supabase.co", UpdaterSecurityPolicy.configuredSupabaseHost("https://Project.Supabase.co"))
        assertEquals("project.supabase.co", UpdaterSecurityPolicy.configuredSupabaseHost("https://project.supabase.co./"))
        listOf(
            "http://project.supabase.co",
            "https://project.supabase.co:8443",
            "https://user:secret@project.supabase.co",
            "https://10.0.0.7",
            "https://localhost",
            "https://supabase",
            "https://nas.local",
            "https://unconfigured.invalid",
            "not a url",
        ).forEach { assertNull(it, UpdaterSecurityPolicy.configuredSupabaseHost(it)) }
        // By default the host is the configured project's, here the stand-in on a loopback port: not trusted.
        assertNull(UpdaterSecurityPolicy.configuredSupabaseHost())
    }

    @Test
    fun offeredBuildMustBeThisPackageAndItsFileNameStaysInTheUpdatesFolder() {
        UpdaterSecurityPolicy.validateBuildPackageName(" com.evnovia.app ", "com.evnovia.app")
        listOf("com.evnovia.app.fork", "", null).forEach { remote ->
            assertThrows(IOException::class.java) { UpdaterSecurityPolicy.validateBuildPackageName(remote, "com.evnovia.app") }
        }
        assertEquals("seema-1.0.3_beta_.._x-4.apk", UpdaterSecurityPolicy.sanitizeApkFileName("1.0.3 beta/../x", 4))
        assertEquals("seema-release-1.apk", UpdaterSecurityPolicy.sanitizeApkFileName(" ", 0))
    }
}
