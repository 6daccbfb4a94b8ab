package com.quameto.guardian

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.stubs.DeviceApp
import com.quameto.guardian.stubs.DeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen (jobs 1 to 4, 7, 12, 13) as the user sees and taps it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = startDevice()

    private fun openApp(vararg apps: DeviceApp): ActivityScenario<MainActivity> {
        apps.forEach { DeviceStandIn.install(context, it) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        awaitText("Último análisis:")
        return scenario
    }

    private fun awaitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun scrollTo(text: String, substring: Boolean = false) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))

    private val adware = DeviceApp("com.ifg.shineboot", "Shine Boot")
    private val wallpapers = DeviceApp("com.example.wallpaper", "Wallpapers HD", installer = "com.unknown.store", installedDaysAgo = 0)
    private val whatsapp = DeviceApp("com.whatsapp", "WhatsApp", installer = "com.android.vending")

    @Test
    fun openingTheAppListsTheAlertsWithTheirLevels() {
        openApp(adware, wallpapers, whatsapp)
        compose.onNodeWithText("Protección automática", substring = true).assertExists()
        scrollTo("Shine Boot")
        compose.onNodeWithText("Alta amenaza publicitaria").assertExists()
        compose.onNodeWithText("Acción recomendada: Desinstalar y denunciar").assertExists()
        scrollTo("Wallpapers HD")
        compose.onNodeWithText("Probable adware").assertExists()
    }

    @Test
    fun filterShowsAlertsOrEveryApp() {
        openApp(wallpapers, whatsapp)
        scrollTo("Wallpapers HD")
        assertTrue(runCatching { scrollTo("WhatsApp") }.isFailure)
        scrollTo("Todas")
        compose.onNodeWithText("Todas").performClick()
        scrollTo("WhatsApp")
        compose.onNodeWithText("Normal").assertExists()
        scrollTo("Wallpapers HD")

        scrollTo("Alertas")
        compose.onNodeWithText("Alertas").performClick()
        assertTrue(runCatching { scrollTo("WhatsApp") }.isFailure)
    }

    @Test
    fun tickingASymptomRescansWithIt() {
        openApp(wallpapers)
        scrollTo("Wallpapers HD")
        compose.onNodeWithText("Coincide con el síntoma", substring = true).assertDoesNotExist()
        scrollTo("Empezó después de instalar una app")
        compose.onNodeWithText("Empezó después de instalar una app").performClick()
        compose.waitUntil(20_000) {
            runCatching { scrollTo("Coincide con el síntoma: empezó después de instalar una app", substring = true) }.isSuccess
        }
    }

    @Test
    fun uninstallOpensAndroidsUninstallerAndReportsTheRemoval() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = openApp(wallpapers)
        scrollTo("Desinstalar")
        compose.onNodeWithText("Desinstalar").performScrollTo().performClick()
        compose.waitForIdle()

        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_DELETE, started.intent.action)
            assertEquals(Uri.parse("package:com.example.wallpaper"), started.intent.data)
            shadowOf(context.packageManager).removePackage("com.example.wallpaper")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        awaitText("Pendientes de sincronizar: 1")
        awaitText("Wallpapers HD", present = false)
        val report = runBlocking { FenixGuardianDatabase.getInstance(context).reportDao().recent().single() }
        assertEquals("com.example.wallpaper" to "UNINSTALLED", report.packageName to report.actionTaken)
    }

    @Test
    fun notificationPermissionIsAskedAndItsAnswerHandled() {
        val scenario = openApp()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        awaitWorkerStart("NOTIFICATION_PERMISSION_GRANTED")
    }
}
