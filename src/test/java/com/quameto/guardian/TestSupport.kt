package com.quameto.guardian

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.protection.ProtectionStore
import com.quameto.guardian.scanner.InstalledApp
import com.quameto.guardian.ui.GuardianUiState
import com.quameto.guardian.ui.GuardianViewModel
import org.robolectric.Shadows.shadowOf

fun appContext(): Application = ApplicationProvider.getApplicationContext()

/**
 * What a device's start-up does and Robolectric doesn't: WorkManager initialised. The database
 * singleton outlives Robolectric's per-test app, so it is dropped for a fresh one.
 */
fun startDevice(): Application {
    val context = appContext()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    FenixGuardianDatabase::class.java.getDeclaredField("INSTANCE").apply {
        isAccessible = true
        (get(null) as FenixGuardianDatabase?)?.close()
        set(null, null)
    }
    return context
}

/** An installed app as AppScanner would read it, for the rules' tests. */
fun installedApp(
    packageName: String,
    appName: String = packageName,
    installer: String? = "com.android.vending",
    firstInstallTime: Long = System.currentTimeMillis() - 90L * 24 * 3600 * 1000,
    isSystemApp: Boolean = false,
    certSha256: String? = null,
    permissions: List<String> = emptyList(),
    hasAccessibilityEnabled: Boolean = false,
    canDrawOverAppsByPermission: Boolean = false,
) = InstalledApp(
    packageName = packageName, appName = appName, versionName = "1.0", versionCode = 1, installerPackage = installer,
    firstInstallTime = firstInstallTime, lastUpdateTime = firstInstallTime, lastTimeUsed = null, totalForegroundMs = null,
    isSystemApp = isSystemApp, isLaunchable = true, targetSdk = 34, sourceDir = null, certSha256 = certSha256,
    permissions = permissions, dangerousPermissions = emptyList(), grantedDangerousPermissions = emptyList(),
    specialSignals = emptyList(), hasAccessibilityEnabled = hasAccessibilityEnabled, hasNotificationListener = false,
    isDeviceAdmin = false, canDrawOverAppsByPermission = canDrawOverAppsByPermission, canRequestInstallPackages = false,
)

/** Runs the main looper until [done], as the app would go on running, for at most 20 s. */
fun awaitOnMainLooper(what: String, state: () -> Any? = { null }, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "$what never happened: ${state()}" }
        Thread.sleep(20)
    }
}

/** Runs the main looper until the view model's state matches, as the screen would wait for it. */
fun GuardianViewModel.awaitState(what: String, predicate: (GuardianUiState) -> Boolean): GuardianUiState {
    awaitOnMainLooper(what, { uiState.value }) { predicate(uiState.value) }
    return uiState.value
}

/** A protection run started by [trigger] (the worker records its start first). */
fun awaitWorkerStart(trigger: String) {
    val store = ProtectionStore(appContext())
    awaitOnMainLooper("a $trigger protection run", store::loadState) { store.loadState().lastWorkerStartTrigger == trigger }
}

/** A finished scan after [after] (epoch ms). */
fun GuardianViewModel.awaitScan(after: Long = 0): GuardianUiState =
    awaitState("a scan") { !it.scanning && (it.lastScanMillis ?: 0) > after }
