package com.quameto.guardian

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.scanner.InstalledApp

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
