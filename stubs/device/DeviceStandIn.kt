/*
 * STAND-IN for the phone: puts apps into Robolectric's package manager, settings, app-ops and
 * device policy, the places AppScanner reads, so that the app sees them as installed.
 * The apps of the README's start command come from stubs/device/apps.json.
 */
package com.quameto.guardian.stubs

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * One installed app, as apps.json describes it; granted permissions are among [permissions]. Every
 * field has a default, so Gson fills what a JSON entry leaves out from them.
 */
data class DeviceApp(
    val packageName: String = "",
    val label: String = packageName,
    val installer: String? = null,
    val permissions: List<String> = emptyList(),
    val grantedPermissions: List<String> = emptyList(),
    val installedDaysAgo: Long = 90,
    val versionCode: Long = 1,
    val launchable: Boolean = true,
    val accessibility: Boolean = false,
    val notificationListener: Boolean = false,
    val deviceAdmin: Boolean = false,
    val overlay: Boolean = false,
)

object DeviceStandIn {
    private var nextUid = 10_100

    fun loadApps(file: File): List<DeviceApp> = Gson().fromJson(file.readText(), Array<DeviceApp>::class.java).toList()

    fun install(context: Context, app: DeviceApp): PackageInfo {
        val pkg = app.packageName
        val installedAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(app.installedDaysAgo)
        val info = PackageInfo().apply {
            packageName = pkg
            versionName = "${app.versionCode}.0"
            longVersionCode = app.versionCode
            firstInstallTime = installedAt
            lastUpdateTime = installedAt
            requestedPermissions = app.permissions.toTypedArray()
            requestedPermissionsFlags = app.permissions.map {
                if (it in app.grantedPermissions) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
            }.toIntArray()
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = app.label
                // Uids come from this object's own counter, upward from 10_100, rather than being
                // assigned by Android at install.
                uid = nextUid++
                targetSdkVersion = 34
                sourceDir = "/data/app/$pkg/base.apk"
            }
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(info)
        // The installing and initiating package are both set to the same installer, while on
        // Android they can differ.
        if (app.installer != null) packageManager.setInstallSourceInfo(pkg, app.installer, app.installer)
        if (app.launchable) {
            val main = ComponentName(pkg, "$pkg.MainActivity")
            packageManager.addActivityIfNotPresent(main)
            packageManager.addIntentFilterForActivity(
                main,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
        if (app.accessibility) appendSecureSetting(context, "enabled_accessibility_services", "$pkg/$pkg.AdService")
        if (app.notificationListener) appendSecureSetting(context, "enabled_notification_listeners", "$pkg/$pkg.Listener")
        if (app.deviceAdmin) {
            shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(pkg, "$pkg.Admin"))
        }
        if (app.overlay) {
            shadowOf(context.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, info.applicationInfo!!.uid, pkg, AppOpsManager.MODE_ALLOWED)
        }
        return info
    }

    /** Usage access for this app, as the user gives it in Settings. */
    fun grantUsageAccess(context: Context) {
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
    }

    private fun appendSecureSetting(context: Context, name: String, component: String) {
        val current = Settings.Secure.getString(context.contentResolver, name).orEmpty()
        Settings.Secure.putString(context.contentResolver, name, listOf(current, component).filter { it.isNotBlank() }.joinToString(":"))
    }
}
