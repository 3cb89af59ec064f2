// The start, not a test: a stand-in for the device. It starts every stand-in server of stubs/ on this
// machine, then, under Robolectric, starts the app as Android does: the application class that the
// manifest names, and the activity that the package manager resolves for a launcher intent, or for the
// deep link given with -Dseema.start.link (seema://media/<id>, seema://auth-callback#...). It lets the
// app settle, prints the texts on screen and saves a screenshot under target/.
//   mvn -B -Pstand-ins test -Dtest=SeemaStart [-Dseema.start.link=seema://media/<id>]
package com.evnovia.app.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h1600dp")
class SeemaStart {
    @Test
    fun start() {
        val servers = listOf(
            SupabaseStandIn(),
            SourcesStandIn.start(),
            DohStandIn(STAND_IN_HOSTS.associateWith { listOf("127.0.0.1") }),
            GitHubReleasesStandIn(),
        )
        try {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            println("Application: ${context.javaClass.name}")
            // The manifest's content providers, which Robolectric does not create (androidx.startup's).
            AppProcess.start()
            // The device's media decoders (StandInCodecs), for what is played from here.
            StandInCodecs.install()
            val link = System.getProperty("seema.start.link").orEmpty()
            val intent = if (link.isEmpty()) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            }.setPackage(context.packageName)
            val resolved = context.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?: error("no activity of ${context.packageName} takes $intent")
            intent.setClassName(context, resolved.name)
            println("Intent: $intent")
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(resolved.name) as Class<android.app.Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            val root = activity.window.decorView
            var texts = emptyList<String>()
            var stableSince = System.currentTimeMillis()
            val deadline = stableSince + SETTLE_MAX_MS
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                val now = texts(root)
                if (now != texts) {
                    texts = now
                    stableSince = System.currentTimeMillis()
                } else if (texts.isNotEmpty() && System.currentTimeMillis() - stableSince > SETTLED_MS) {
                    break
                }
            }
            val shot = File("target/seema-start.png")
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Texts on screen:")
            texts(root).forEach { println("  $it") }
            println("Screenshot: ${shot.absolutePath}")
        } finally {
            servers.forEach { it.close() }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is android.widget.TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }

    private companion object {
        // For the DoH presets (Profile): the names of stubs/data/hosts.
        val STAND_IN_HOSTS = listOf("sources", "subtitles", "theintrodb", "introdb", "aniskip").map { "$it.stand-in.test" }
        const val SETTLE_MAX_MS = 30_000L
        const val SETTLED_MS = 5_000L
    }
}
