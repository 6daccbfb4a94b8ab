/*
 * STAND-IN for the phone's start-up, run by the README's start command. Under Robolectric, the
 * app's Android host here, it does the host's part and no more: installs the apps of
 * stubs/device/apps.json (DeviceStandIn), starts the server stand-in with the build's settings,
 * initialises WorkManager as a device's start-up does, then launches MainActivity, waits for the
 * first scan and prints what the screen shows, in order, and the protection state. With
 * Robolectric's native graphics it also saves the screen to target/fenix-guardian-screen.png.
 */
package com.quameto.guardian.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quameto.guardian.BuildConfig
import com.quameto.guardian.MainActivity
import com.quameto.guardian.protection.ProtectionStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h8000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuardianLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        DeviceStandIn.loadApps(File("stubs/device/apps.json")).forEach { DeviceStandIn.install(context, it) }
        val server = FenixServerStub(BuildConfig.FENIX_GUARDIAN_TOKEN, FenixServerStub.configuredPort()).start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        try {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            compose.waitUntil(60_000) { compose.onAllNodesWithText("Último análisis:", substring = true).fetchSemanticsNodes().isNotEmpty() }
            println("== Pantalla de FÉNIX Guardián ==")
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            texts(root).forEach(::println)
            scenario.onActivity { saveScreen(it.window.decorView, bottom(root).toInt() + 48) }

            val store = ProtectionStore(context)
            val deadline = System.currentTimeMillis() + 60_000
            while (store.loadState().lastProtectionEpochMs == null && store.loadState().lastWorkerError == null &&
                System.currentTimeMillis() < deadline
            ) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("== Protección automática ==")
            println(store.loadState())
        } finally {
            server.stop()
        }
    }

    private fun bottom(node: SemanticsNode): Float = node.children.maxOfOrNull(::bottom) ?: node.boundsInRoot.bottom

    /** The screen down to its last line, as a PNG. */
    private fun saveScreen(view: View, height: Int) {
        val bitmap = Bitmap.createBitmap(view.width, height.coerceAtMost(view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/fenix-guardian-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${file.path}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}

fun main() {
    val result = JUnitCore().run(GuardianLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
