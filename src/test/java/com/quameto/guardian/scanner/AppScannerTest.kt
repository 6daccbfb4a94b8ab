/*
 * Installs three apps through DeviceStandIn, one of them marked as a system app, and scans with
 * system apps excluded. It then checks the order of the results, the fields read from the package
 * manager, settings and app-ops, and the risk level given to each app.
 */
package com.quameto.guardian.scanner

import android.Manifest
import android.content.pm.ApplicationInfo
import com.quameto.guardian.startDevice
import com.quameto.guardian.stubs.DeviceApp
import com.quameto.guardian.stubs.DeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScannerTest {
    @Test
    fun scanReadsInstalledAppsAndRatesThemSorted() {
        val context = startDevice()
        // Usage access belongs to the scanning app itself, yet it appears in the cleaner's
        // usageStatsAccessGranted and in its USAGE_ACCESS_GRANTED signal.
        DeviceStandIn.grantUsageAccess(context)
        DeviceStandIn.install(context, DeviceApp("com.whatsapp", "WhatsApp", installer = "com.android.vending"))
        DeviceStandIn.install(
            context,
            DeviceApp(
                "com.fast.cleaner.pro", "Fast Cleaner Pro",
                permissions = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.SYSTEM_ALERT_WINDOW),
                grantedPermissions = listOf(Manifest.permission.READ_CONTACTS),
                installedDaysAgo = 0, accessibility = true, overlay = true,
            ),
        )
        val system = DeviceStandIn.install(context, DeviceApp("com.vendor.settings", "Vendor Settings"))
        // The flag is set after the first install, and the package is installed again with it, so
        // the scan with includeSystemApps = false leaves this app out.
        system.applicationInfo!!.flags = ApplicationInfo.FLAG_SYSTEM
        shadowOf(context.packageManager).installPackage(system)

        val apps = AppScanner(context).scan(includeSystemApps = false)

        // The high-threat cleaner comes first and the system app is absent.
        assertEquals(listOf("com.fast.cleaner.pro", "com.whatsapp"), apps.map { it.installedApp.packageName })
        val cleaner = apps.first().installedApp
        assertEquals("Fast Cleaner Pro", cleaner.appName)
        // No installer is given for the cleaner, so DeviceStandIn sets no install source and the
        // scan reads null.
        assertEquals(null, cleaner.installerPackage)
        assertTrue(cleaner.usageStatsAccessGranted && cleaner.hasAccessibilityEnabled && cleaner.canDrawOverAppsByPermission)
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), cleaner.grantedDangerousPermissions)
        // SYSTEM_ALERT_WINDOW is not in the dangerous list, and the list is alphabetical rather
        // than in requested order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS), cleaner.dangerousPermissions)
        assertTrue(cleaner.specialSignals.containsAll(listOf("ACCESSIBILITY_ENABLED", "SYSTEM_ALERT_WINDOW_ACTIVE", "USAGE_ACCESS_GRANTED")))
        assertEquals(RiskLevel.ALTA_AMENAZA, apps.first().risk.level)
        assertTrue("ACCESIBILIDAD_ACTIVA" in apps.first().risk.evidenceTags)
        val whatsapp = apps.last()
        assertEquals("com.android.vending", whatsapp.installedApp.installerPackage)
        // DeviceApp.launchable defaults to true, so WhatsApp has a MAIN/LAUNCHER activity.
        assertTrue(whatsapp.installedApp.isLaunchable)
        assertEquals(RiskLevel.NORMAL, whatsapp.risk.level)
    }
}
