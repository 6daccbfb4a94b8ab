/*
 * Scans installed apps on the device and turns each one into a risk-scored record. Device-wide
 * signals are read once before the per-package loop: enabled accessibility services, notification
 * listeners, active device admins, whether this app holds usage-stats access, 14 days of usage
 * totals and the last 10 minutes of foreground events. Each package is then matched against these
 * signals and its own permission flags. The result is an InstalledApp with a list of finding
 * strings, which RiskEngine.calculate scores using the caller's RiskContext. Almost every platform
 * query is wrapped in runCatching, so a failing lookup gives an empty, false or null value instead
 * of throwing.
 */
package com.quameto.guardian.scanner

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class AppScanner(private val context: Context) {
    private val packageManager: PackageManager = context.packageManager

    /**
     * The usage-access check must run before the two usage maps, because both return an empty map
     * when access is missing; the per-package loop then reads only the precomputed sets and maps.
     */
    fun scan(includeSystemApps: Boolean = false, riskContext: RiskContext = RiskContext()): List<ScannedApp> {
        val packages = getInstalledPackagesSafe(packageManager)

        // These secure settings hold colon-separated component names; only the package part of
        // each name is kept for matching.
        val enabledAccessibilityPackages = getEnabledSecureSettingPackages("enabled_accessibility_services")
        val enabledNotificationPackages = getEnabledSecureSettingPackages("enabled_notification_listeners")
        val deviceAdminPackages = getDeviceAdminPackages()
        val usageAccessGranted = hasUsageStatsPermission()
        val usageStatsMap = getUsageMap(usageAccessGranted)
        val recentUsageMap = getRecentForegroundMap(usageAccessGranted)

        // Results are ordered by risk score from highest, then by most recent first install, then
        // by app name ignoring case.
        return packages
            .mapNotNull { packageInfo ->
                val appInfo = packageInfo.applicationInfo ?: return@mapNotNull null
                val packageName = packageInfo.packageName ?: return@mapNotNull null
                if (packageName == context.packageName) return@mapNotNull null

                val isSystem = isSystemAppCompat(appInfo)
                // Updated system apps also count as system here, so they are hidden too unless
                // includeSystemApps is true.
                if (!includeSystemApps && isSystem) return@mapNotNull null

                // If the label cannot be loaded, the package name is shown instead.
                val appName = runCatching { appInfo.loadLabel(packageManager).toString() }
                    .getOrDefault(packageName)

                // Requested permissions are de-duplicated and sorted, so the dangerous lists
                // derived from them are alphabetical too.
                val requestedPermissions = packageInfo.requestedPermissions?.toList().orEmpty().distinct().sorted()
                // requestedPermissionsFlags is index-aligned with requestedPermissions, and a
                // missing flag counts as not granted; for example, [CAMERA, READ_SMS] with flags
                // [GRANTED, 0] gives [CAMERA].
                val grantedPermissions = packageInfo.requestedPermissions
                    ?.filterIndexed { index, _ ->
                        val flags = packageInfo.requestedPermissionsFlags?.getOrNull(index) ?: 0
                        (flags and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                    }
                    .orEmpty()
                    .distinct()
                    .sorted()

                // A permission is dangerous here only if it is in the fixed
                // dangerousPermissionNames set.
                val dangerousPermissions = requestedPermissions.filter { it in dangerousPermissionNames }
                val dangerousGrantedPermissions = grantedPermissions.filter { it in dangerousPermissionNames }

                val usage = usageStatsMap[packageName]
                // Zero usage values become null, so a package with an empty usage record is
                // treated like one with none.
                val lastUsed = usage?.lastTimeUsed?.takeIf { it > 0L }
                val totalForegroundMs = usage?.totalTimeInForeground?.takeIf { it > 0L }
                val recentUsage = recentUsageMap[packageName]
                // Packages with no foreground event in the last 10 minutes get zero hits.
                val recentForegroundHits = recentUsage?.hits ?: 0
                val recentLastForegroundEvent = recentUsage?.lastEventTime?.takeIf { it > 0L }
                val lastForegroundActivity = recentUsage?.lastClassName
                val isLaunchable = isLaunchable(packageName)
                val targetSdkVersion = appInfo.targetSdkVersion

                val hasAccessibilityEnabled = packageName in enabledAccessibilityPackages
                val hasNotificationListenerEnabled = packageName in enabledNotificationPackages
                val hasDeviceAdminEnabled = packageName in deviceAdminPackages
                // The overlay is counted as active only when the permission is both requested and
                // allowed through its app op.
                val canDrawOverAppsByPermission = requestedPermissions.any { it == Manifest.permission.SYSTEM_ALERT_WINDOW } &&
                    isSpecialPermissionAllowed(
                        permission = Manifest.permission.SYSTEM_ALERT_WINDOW,
                        uid = appInfo.uid,
                        packageName = packageName
                    )
                val requestInstallPackagesRequested = requestedPermissions.any { it == Manifest.permission.REQUEST_INSTALL_PACKAGES }
                val canRequestInstallPackages = requestInstallPackagesRequested &&
                    isSpecialPermissionAllowed(
                        permission = Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        uid = appInfo.uid,
                        packageName = packageName
                    )

                // Findings are plain strings, and some carry a count after a colon; for example, 3
                // dangerous permissions requested and 1 granted yield
                // DANGEROUS_PERMISSIONS_REQUESTED:3 and DANGEROUS_PERMISSIONS_GRANTED:1.
                val findings = buildList {
                    if (hasAccessibilityEnabled) add("ACCESSIBILITY_ENABLED")
                    if (hasNotificationListenerEnabled) add("NOTIFICATION_LISTENER_ENABLED")
                    if (hasDeviceAdminEnabled) add("DEVICE_ADMIN_ACTIVE")
                    if (requestedPermissions.any { it == Manifest.permission.SYSTEM_ALERT_WINDOW }) add("REQUESTS_SYSTEM_ALERT_WINDOW")
                    if (canDrawOverAppsByPermission) add("SYSTEM_ALERT_WINDOW_ACTIVE")
                    if (requestInstallPackagesRequested) add("REQUESTS_INSTALL_PACKAGES")
                    if (canRequestInstallPackages) add("INSTALL_UNKNOWN_APPS_ACTIVE")
                    if (dangerousPermissions.isNotEmpty()) add("DANGEROUS_PERMISSIONS_REQUESTED:${dangerousPermissions.size}")
                    if (dangerousGrantedPermissions.isNotEmpty()) add("DANGEROUS_PERMISSIONS_GRANTED:${dangerousGrantedPermissions.size}")
                    // This reflects the scanner's own usage access, so when it is granted the
                    // finding is added to every app.
                    if (usageAccessGranted) add("USAGE_ACCESS_GRANTED")
                    if (lastUsed != null) add("HAS_USAGE_STATS")
                    if (recentForegroundHits > 0) add("RECENT_FOREGROUND_HITS_10M:$recentForegroundHits")
                    // Eight or more foreground events in the 10-minute window add this finding as
                    // well; 9 hits produce both RECENT_FOREGROUND_HITS_10M:9 and this one.
                    if (recentForegroundHits >= 8) add("REPEATED_FOREGROUND_TAKEOVER_10M")
                    if (!lastForegroundActivity.isNullOrBlank()) add("LAST_FOREGROUND_ACTIVITY:$lastForegroundActivity")
                    if (!isLaunchable) add("NO_LAUNCHER_ICON")
                    // A target SDK of 0 is skipped; for example, 23 is flagged as
                    // OLD_TARGET_SDK:23, while 26 is not flagged.
                    if (targetSdkVersion > 0 && targetSdkVersion < 26) add("OLD_TARGET_SDK:$targetSdkVersion")
                }

                val installedApp = InstalledApp(
                    packageName = packageName,
                    appName = appName,
                    versionName = packageInfo.versionName,
                    versionCode = longVersionCodeCompat(packageInfo),
                    installerPackage = getInstallerPackage(packageName),
                    firstInstallTime = packageInfo.firstInstallTime,
                    lastUpdateTime = packageInfo.lastUpdateTime,
                    lastTimeUsed = lastUsed,
                    totalForegroundMs = totalForegroundMs,
                    usageStatsAccessGranted = usageAccessGranted,
                    recentForegroundHits10m = recentForegroundHits,
                    lastForegroundEventTime = recentLastForegroundEvent,
                    lastForegroundClassName = lastForegroundActivity,
                    isSystemApp = isSystem,
                    isLaunchable = isLaunchable,
                    targetSdk = targetSdkVersion,
                    sourceDir = appInfo.sourceDir,
                    certSha256 = getCertificateSha256(packageInfo),
                    permissions = requestedPermissions,
                    dangerousPermissions = dangerousPermissions,
                    grantedDangerousPermissions = dangerousGrantedPermissions,
                    specialSignals = findings,
                    hasAccessibilityEnabled = hasAccessibilityEnabled,
                    hasNotificationListener = hasNotificationListenerEnabled,
                    isDeviceAdmin = hasDeviceAdminEnabled,
                    canDrawOverAppsByPermission = canDrawOverAppsByPermission,
                    canRequestInstallPackages = canRequestInstallPackages
                )

                // Each record is paired with the score RiskEngine computes from it and the
                // caller's RiskContext.
                ScannedApp(installedApp, RiskEngine.calculate(installedApp, riskContext))
            }
            .sortedWith(compareByDescending<ScannedApp> { it.risk.score }
                .thenByDescending { it.installedApp.firstInstallTime }
                .thenBy { it.installedApp.appName.lowercase() })
    }

    /**
     * Requests permission data plus signing data, with the flag style that matches the API level:
     * PackageInfoFlags on Tiramisu and later, GET_SIGNING_CERTIFICATES from P, and GET_SIGNATURES
     * before that. Any failure yields an empty list, so scan then returns no apps.
     */
    private fun getInstalledPackagesSafe(packageManager: PackageManager): List<PackageInfo> {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getInstalledPackages(
                    PackageManager.PackageInfoFlags.of(
                        (PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNING_CERTIFICATES).toLong()
                    )
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                packageManager.getInstalledPackages(
                    PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNATURES)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Before P only the int versionCode exists, so it is widened to Long.
     */
    private fun longVersionCodeCompat(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

    /**
     * True for preinstalled apps and for system apps that were updated later.
     */
    private fun isSystemAppCompat(appInfo: ApplicationInfo): Boolean =
        (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    /**
     * On R and later, the installing package is preferred, then the initiating one, then the
     * originating one. A package that cannot be found, or any other failure, gives null.
     */
    private fun getInstallerPackage(packageName: String): String? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = packageManager.getInstallSourceInfo(packageName)
                info.installingPackageName ?: info.initiatingPackageName ?: info.originatingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull()
    }

    /**
     * A permission with no matching app op gives false through the non-local return. Only
     * MODE_ALLOWED counts, so default, ignored and errored modes all give false.
     */
    private fun isSpecialPermissionAllowed(permission: String, uid: Int, packageName: String): Boolean {
        return runCatching {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val op = AppOpsManager.permissionToOp(permission) ?: return false
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(op, uid, packageName) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    /**
     * A component such as "pkg/.Service" contributes "pkg". An unset setting becomes an empty
     * string, whose single blank piece is dropped, so the set ends up empty.
     */
    private fun getEnabledSecureSettingPackages(settingName: String): Set<String> {
        return runCatching {
            val raw = Settings.Secure.getString(context.contentResolver, settingName).orEmpty()
            raw.split(':')
                .mapNotNull { component -> component.substringBefore('/').takeIf { it.isNotBlank() } }
                .toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * activeAdmins is null when no admin is active, which orEmpty turns into an empty set.
     */
    private fun getDeviceAdminPackages(): Set<String> {
        return runCatching {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.activeAdmins.orEmpty().map { it.packageName }.toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * Checks for a MAIN/LAUNCHER activity in the package. A query failure counts as not
     * launchable, which adds NO_LAUNCHER_ICON.
     */
    private fun isLaunchable(packageName: String): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(packageName)
        }
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0)).isNotEmpty()
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentActivities(intent, 0).isNotEmpty()
            }
        }.getOrDefault(false)
    }

    /**
     * Daily buckets over 14 days can list the same package several times. Grouping merges them by
     * taking the newest lastTimeUsed and summing foreground time; buckets of 30 and 15 minutes
     * give 2,700,000 ms.
     */
    private fun getUsageMap(hasPermission: Boolean): Map<String, UsageData> {
        if (!hasPermission) return emptyMap()
        val usageStatsManager = runCatching {
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        }.getOrNull() ?: return emptyMap()

        val end = System.currentTimeMillis()
        val start = end - TimeUnit.DAYS.toMillis(14)
        return runCatching {
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end)
                .orEmpty()
                .groupBy { it.packageName }
                .mapValues { (_, stats) ->
                    UsageData(
                        lastTimeUsed = stats.maxOfOrNull { it.lastTimeUsed } ?: 0L,
                        totalTimeInForeground = stats.sumOf { it.totalTimeInForeground }
                    )
                }
        }.getOrDefault(emptyMap())
    }

    /**
     * Counts foreground events per package over the last 10 minutes and remembers the newest
     * event's time and class.
     */
    private fun getRecentForegroundMap(hasPermission: Boolean): Map<String, RecentForegroundData> {
        if (!hasPermission) return emptyMap()
        val usageStatsManager = runCatching {
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        }.getOrNull() ?: return emptyMap()

        val end = System.currentTimeMillis()
        val start = end - TimeUnit.MINUTES.toMillis(10)

        return runCatching {
            val accum = linkedMapOf<String, MutableRecent>()
            val events = usageStatsManager.queryEvents(start, end)
            // A single Event object is refilled by each getNextEvent call, so its fields are
            // copied into the entry before the next call.
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                // Only these two event types count as a hit; every other event is skipped.
                val isForegroundEvent = event.eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
                    event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                if (!isForegroundEvent) continue
                val packageName = event.packageName?.takeIf { it.isNotBlank() } ?: continue
                val entry = accum.getOrPut(packageName) { MutableRecent() }
                entry.hits += 1
                // Using >= lets an event with an equal timestamp that is read later replace the
                // stored class name.
                if (event.timeStamp >= entry.lastEventTime) {
                    entry.lastEventTime = event.timeStamp
                    entry.lastClassName = event.className
                }
            }
            // The mutable accumulators are copied into immutable records before returning.
            accum.mapValues { (_, value) ->
                RecentForegroundData(value.hits, value.lastEventTime, value.lastClassName)
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Checks the usage-stats app op for this app's own uid and package, using unsafeCheckOpNoThrow
     * from Q onward. Only MODE_ALLOWED returns true, and any failure returns false.
     */
    private fun hasUsageStatsPermission(): Boolean {
        return runCatching {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            @Suppress("DEPRECATION")
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    context.packageName
                )
            } else {
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    context.packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    /**
     * From P onward, apps with several signers use apkContentsSigners; otherwise
     * signingCertificateHistory is used, falling back to apkContentsSigners when it is null. Only
     * the first signature is hashed, and missing signing data gives null.
     */
    private fun getCertificateSha256(packageInfo: PackageInfo): String? {
        return runCatching {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo ?: return null
                if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory ?: signingInfo.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }
            val firstSignature = signatures?.firstOrNull() ?: return null
            // The signature's raw bytes are hashed, giving a 64-character lowercase hex string.
            sha256Hex(firstSignature.toByteArray())
        }.getOrNull()
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each of the 32 digest bytes becomes two hex digits, and negative bytes are printed
        // unsigned, so -1 becomes "ff".
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Merged 14-day usage for one package; zero means no data, and scan turns zeros into null.
     */
    private data class UsageData(
        val lastTimeUsed: Long,
        val totalTimeInForeground: Long
    )

    /**
     * Immutable 10-minute foreground summary for one package, with the hit count, newest event
     * time and that event's class name.
     */
    private data class RecentForegroundData(
        val hits: Int,
        val lastEventTime: Long,
        val lastClassName: String?
    )

    /**
     * Accumulator changed in place while events are read, then copied into a RecentForegroundData.
     */
    private data class MutableRecent(
        var hits: Int = 0,
        var lastEventTime: Long = 0L,
        var lastClassName: String? = null
    )

    /**
     * These 20 permissions decide both dangerous lists and the counts in the DANGEROUS_PERMISSIONS
     * findings. The set is filled when the scanner is constructed, so it is ready before scan
     * runs.
     */
    private val dangerousPermissionNames = setOf(
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS
    )
}
