/*
 * Validates a plugin archive, opens it with a class loader whose parent is the host loader, and
 * creates the entry class named in its manifest. That instance then registers providers and
 * extractors into shared global lists. Each entry is credited to an archive by matching its
 * sourcePlugin against the archive's absolute path, and the same match drives unloading and
 * rollback. Load, unload and rollback all take REGISTRY_LOCK first and then each list's own
 * monitor, in the same order. A failed load removes whatever the archive registered, unless the
 * error is a LinkageError that came after at least one provider appeared; then the partial result
 * is kept.
 */
package com.evnovia.app.core.cs3

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.plugins.BasePlugin
import com.elvarex.cloudstream3.plugins.Plugin
import com.elvarex.cloudstream3.utils.extractorApis
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import dagger.hilt.android.qualifiers.ApplicationContext
import dalvik.system.PathClassLoader
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.ZipFile
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Loads CloudStream 3 (`.cs3`) plugin archives into the host runtime and unloads them again.
 *
 * The plugin entry point comes from the archive's **`manifest.json`** ([BasePlugin.Manifest]).
 * The [PathClassLoader] parent is the host application [Context.classLoader] so plugin bytecode
 * sees the host's CloudStream classes and registry.
 *
 * Plugin [Resources] come from [PackageManager] APK inspection with a reflective [AssetManager]
 * fallback.
 */
@Singleton
class AndroidCs3DexLoader @Inject constructor(
    @ApplicationContext context: Context,
    private val cs3RuntimeHost: Cs3RuntimeHost,
) : Cs3DexLoader {

    /**
     * If applicationContext returns null, the injected context is used, so this field is never
     * null.
     */
    private val appContext: Context = context.applicationContext ?: context

    override fun loadPlugin(
        cs3File: File,
        source: PublicManagedSourceDto,
    ): Cs3LoadedPlugin {
        // The checks run in this order: readable file, write bits, archive structure, then
        // runtime. Any failure throws before a class loader exists, so nothing has been registered
        // yet.
        if (!cs3File.isFile || !cs3File.canRead()) {
            throw IOException("CS3 archive is missing or unreadable: ${cs3File.absolutePath}")
        }
        // Android 14+: never load DEX from a writable APK/CS3 path.
        if (hasWritePermission(cs3File)) {
            throw SecurityException(
                "Android 14+ DEX security violation: CS3 archive must be read-only before loading (${cs3File.name}).",
            )
        }
        val manifest = parseAndValidateManifest(cs3File)
        // Trimming removes surrounding whitespace, so a name such as " a.B " is loaded as "a.B".
        val pluginClassName = manifest.pluginClassName?.trim().orEmpty()
            .ifEmpty { throw IOException("CS3 manifest.json is missing pluginClassName (${cs3File.name}).") }

        // If the runtime host does not report initialized, check throws IllegalStateException with
        // the host's last error, and no plugin class is resolved.
        val runtime = cs3RuntimeHost.initialize()
        check(runtime.initialized) {
            "CloudStream runtime failed to initialize: ${runtime.lastError ?: "unknown error"}"
        }

        val absolutePath = cs3File.absolutePath
        val hostClassLoader = appContext.classLoader
        // Parent delegation makes classes shared with the host resolve to the host's copies, which
        // is what lets the cast to BasePlugin below succeed.
        val pathLoader = PathClassLoader(absolutePath, hostClassLoader)
        val pluginClass = pathLoader.loadClass(pluginClassName)
        // This needs a no-argument constructor, which may be private because of isAccessible;
        // getDeclaredConstructor throws NoSuchMethodException if there is none.
        val ctor = pluginClass.getDeclaredConstructor().apply { isAccessible = true }
        val pluginInstance = ctor.newInstance() as? BasePlugin
            ?: error("CS3 entry class '$pluginClassName' does not extend BasePlugin.")

        // This path is the same string that is later compared with sourcePlugin here, in
        // unloadPlugin and in rollbackRegistrationsLocked. It is set before load runs.
        pluginInstance.filename = absolutePath
        // Resources are attached only to Plugin instances whose manifest asks for them, and a null
        // result is stored as it is.
        if (pluginInstance is Plugin && manifest.requiresResources) {
            pluginInstance.resources = loadPluginResourcesSafely(cs3File)
        }

        // Serialize registry changes with unload/rollback.
        var registered: List<MainAPI> = emptyList()
        var extractors = 0
        synchronized(REGISTRY_LOCK) {
            try {
                // Only the Plugin variant receives the application context; a plain BasePlugin
                // gets the no-argument load.
                if (pluginInstance is Plugin) {
                    pluginInstance.load(appContext)
                } else {
                    pluginInstance.load()
                }

                // Lock order here is REGISTRY_LOCK on the outside and then the list's own monitor,
                // the same order unloadPlugin and the rollback use.
                registered = synchronized(APIHolder.allProviders) {
                    APIHolder.allProviders.filter { it.sourcePlugin == absolutePath }
                }
                extractors = synchronized(extractorApis) {
                    extractorApis.count { it.sourcePlugin == absolutePath }
                }
            } catch (error: Throwable) {
                val partial = synchronized(APIHolder.allProviders) {
                    APIHolder.allProviders.filter { it.sourcePlugin == absolutePath }
                }
                val partialExtractors = synchronized(extractorApis) {
                    extractorApis.count { it.sourcePlugin == absolutePath }
                }
                // Treat LinkageError as non-fatal when providers already registered.
                if (error is LinkageError && partial.isNotEmpty()) {
                    // Logging is wrapped so that a failure while logging cannot disturb the
                    // partial-load handling.
                    runCatching {
                        android.util.Log.w(
                            "SeemaCs3",
                            "Partial load for ${source.internalName}: keeping " +
                                "${partial.size} MainAPI(s) and $partialExtractors extractor(s) after " +
                                "${error.javaClass.simpleName}: ${error.message}",
                        )
                    }
                    // Example: if load registered two providers and then threw
                    // NoClassDefFoundError, a LinkageError, the result lists those two providers
                    // as if the load had succeeded.
                    registered = partial
                    extractors = partialExtractors
                } else {
                    // Any other throwable, or a LinkageError thrown before any provider appeared,
                    // removes every entry tagged with this path and is then rethrown to the
                    // caller.
                    rollbackRegistrationsLocked(absolutePath)
                    throw error
                }
            }
        }

        // Initialize each registered API, then apply the source's domain override.
        val domainOverride = source.customDomainOverride?.trim()?.trimEnd('/')?.ifEmpty { null }
        // An init failure is swallowed per API, so it does not stop the others. The override is
        // applied after init, replacing any mainUrl that init set. A value like "x//" becomes "x",
        // and a blank value becomes null, which leaves mainUrl untouched.
        registered.forEach { api ->
            runCatching { api.init() }
            if (domainOverride != null) {
                api.mainUrl = domainOverride
            }
        }

        // The manifest version takes precedence, and the source version is used only when the
        // manifest has none.
        return Cs3LoadedPlugin(
            source.id,
            source.internalName,
            manifest.version ?: source.version,
            absolutePath,
            pluginInstance,
            registered,
            extractors,
        )
    }

    /**
     * Failures in beforeUnload are ignored, so the registry cleanup below always runs.
     */
    override fun unloadPlugin(loaded: Cs3LoadedPlugin) {
        runCatching { loaded.pluginInstance?.beforeUnload() }
        synchronized(REGISTRY_LOCK) {
            val toRemove = synchronized(APIHolder.allProviders) {
                // Matching on the path or on identity with the recorded APIs also removes
                // providers whose sourcePlugin differs from the path. The snapshot is taken before
                // removeAll so their mappings can still be cleared afterwards.
                val snapshot = APIHolder.allProviders.filter {
                    it.sourcePlugin == loaded.filePath || loaded.registeredApis.any { api -> api === it }
                }
                APIHolder.allProviders.removeAll {
                    it.sourcePlugin == loaded.filePath || loaded.registeredApis.any { api -> api === it }
                }
                snapshot
            }
            toRemove.forEach { runCatching { APIHolder.removePluginMapping(it) } }
            // An API in both lists gets removePluginMapping twice, and each call is wrapped in
            // runCatching.
            loaded.registeredApis.forEach { runCatching { APIHolder.removePluginMapping(it) } }
            synchronized(extractorApis) {
                // Extractors are matched by path only, because no extractor instances are
                // recorded.
                extractorApis.removeAll { it.sourcePlugin == loaded.filePath }
            }
        }
    }

    /**
     * The caller must already hold REGISTRY_LOCK; the only caller is the catch block in
     * loadPlugin. Matching is by path only, since no recorded list of APIs exists yet.
     */
    private fun rollbackRegistrationsLocked(absolutePath: String) {
        val partial = synchronized(APIHolder.allProviders) {
            val snapshot = APIHolder.allProviders.filter { it.sourcePlugin == absolutePath }
            APIHolder.allProviders.removeAll { it.sourcePlugin == absolutePath }
            snapshot
        }
        partial.forEach { runCatching { APIHolder.removePluginMapping(it) } }
        synchronized(extractorApis) {
            extractorApis.removeAll { it.sourcePlugin == absolutePath }
        }
    }

    /** Loads the archive's resources, falling back to a reflective [AssetManager]; null on failure. */
    private fun loadPluginResourcesSafely(cs3File: File): Resources? {
        return runCatching {
            val pm = appContext.packageManager
            // The overload that takes PackageInfoFlags exists from API 33 on.
            val info = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageArchiveInfo(
                    cs3File.absolutePath,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(cs3File.absolutePath, 0)
            }
            // Pointing both source directories at the archive makes getResourcesForApplication
            // read resources from the archive itself.
            info?.applicationInfo?.let { appInfo ->
                appInfo.sourceDir = cs3File.absolutePath
                appInfo.publicSourceDir = cs3File.absolutePath
                pm.getResourcesForApplication(appInfo)
            } ?: runCatching {
                val assetManager = AssetManager::class.java.getDeclaredConstructor().apply {
                    isAccessible = true
                }.newInstance()
                val added = AssetManager::class.java
                    .getDeclaredMethod("addAssetPath", String::class.java)
                    .invoke(assetManager, cs3File.absolutePath) as? Int ?: 0
                // A result of 0, or a result that is not an Int, is treated as the path not having
                // been added, and gives null.
                if (added == 0) {
                    null
                } else {
                    val base = appContext.resources
                    // The new Resources take the host's display metrics and configuration.
                    Resources(assetManager, base.displayMetrics, base.configuration)
                }
            }.getOrNull()
        }.getOrNull()
    }

    companion object {
        /**
         * This is a single monitor shared across the class, which orders all load, unload and
         * rollback changes to the registries.
         */
        private val REGISTRY_LOCK = Any()

        /**
         * Whether any write permission bit (owner, group, others) is set on [file]. This holds for
         * root too, for whom File.canWrite() is always true.
         */
        internal fun hasWritePermission(file: File): Boolean =
            runCatching { Files.getPosixFilePermissions(file.toPath()) }.getOrNull()
                ?.any { it in WRITE_PERMISSIONS }
                ?: file.canWrite()

        /**
         * Example: mode 0444 sets none of these bits and passes, while 0644 sets OWNER_WRITE and
         * makes loadPlugin throw. If POSIX attributes cannot be read, File.canWrite decides
         * instead.
         */
        private val WRITE_PERMISSIONS = setOf(
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.OTHERS_WRITE,
        )

        /**
         * Validates the APK-shaped archive before `PathClassLoader`:
         * - `classes.dex` must exist and be non-empty.
         * - `manifest.json` must exist and name a non-blank entry point ([BasePlugin.Manifest]).
         */
        fun parseAndValidateManifest(cs3File: File): BasePlugin.Manifest {
            // use closes the archive on every exit, including when a validation IOException is
            // thrown.
            ZipFile(cs3File).use { zip ->
                val dex = zip.getEntry("classes.dex")
                    ?: throw IOException("Invalid .cs3 archive '${cs3File.name}': missing classes.dex.")
                // An entry whose size is unknown (-1) passes this check.
                if (dex.isDirectory || dex.size == 0L) {
                    throw IOException("Invalid .cs3 archive '${cs3File.name}': empty classes.dex.")
                }

                val manifestEntry = zip.getEntry("manifest.json")
                    ?: throw IOException("Invalid .cs3 archive '${cs3File.name}': missing manifest.json.")
                if (manifestEntry.isDirectory) {
                    throw IOException("Invalid .cs3 archive '${cs3File.name}': manifest.json is a directory.")
                }
                // A null from the mapper becomes an IOException, while parse errors thrown by the
                // mapper propagate unchanged.
                val manifest = zip.getInputStream(manifestEntry).use { stream ->
                    mapper.readValue(stream, BasePlugin.Manifest::class.java)
                } ?: throw IOException("Invalid .cs3 archive '${cs3File.name}': unreadable manifest.json.")

                // Whitespace-only names are also rejected, so the trimmed name in loadPlugin is
                // never empty.
                if (manifest.pluginClassName.isNullOrBlank()) {
                    throw IOException("Invalid .cs3 archive '${cs3File.name}': blank pluginClassName in manifest.json.")
                }
                return manifest
            }
        }
    }
}
