// Host parts for the self-update (Robolectric is the host): what Android's package manager and
// installer do that Robolectric leaves out; a test names the three shadows in its @Config.
// - MappedApkDataSource: the platform's APK signature verifier (android.util.apk, schemes v2/v3),
//   which reads an archive's signing certificates, maps the archive with Os.mmap into a
//   DirectByteBuffer that the JVM does not let it build; this reads the same bytes with a file channel.
// - PlatformSigningInfo: the platform's own SigningInfo (Robolectric's shadow drops the certificates
//   that the verifier found).
// - PlatformInstallSession: a committed PackageInstaller session stays with the installer until it
//   finishes (finishCommitted), then reports its outcome to the app's status receiver with the status
//   extras, as Android's installer does (Robolectric's reports at once, without them).
// - installAppSignedWith: the installed app's signing certificate (the build's release key).
package com.evnovia.app.stubs

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

object PackageHost {
    /** Gives the installed app the certificate of [keyStore] (a PKCS12 file of the build's keys). */
    fun installAppSignedWith(context: Context, keyStore: File) {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "changeit".toCharArray()) } }
        val certificate = store.getCertificate(store.aliases().nextElement())
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), null, null)
    }
}

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class MappedApkDataSource {
    @RealObject private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // Not closed: the descriptor belongs to the verifier.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) > 0) Unit
        buffer.flip()
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buffer)
    }
}

@Implements(SigningInfo::class)
class PlatformSigningInfo

@Implements(PackageInstaller.Session::class)
class PlatformInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed += ReflectionHelpers.getField<Int>(this, "sessionId") to statusReceiver
    }

    companion object {
        private val committed = CopyOnWriteArrayList<Pair<Int, IntentSender>>()

        /** The installer finishes the committed sessions with [status] (a PackageInstaller.STATUS_*). */
        fun finishCommitted(status: Int) {
            val app = RuntimeEnvironment.getApplication()
            committed.forEach { (sessionId, statusReceiver) ->
                val result = Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                statusReceiver.sendIntent(app, 0, result, null, null)
            }
            committed.clear()
        }
    }
}
