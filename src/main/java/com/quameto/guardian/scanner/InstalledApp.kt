/*
 * Holds one installed app's package metadata, usage telemetry, permission lists and
 * security-related flags as a single immutable value, compared and copied field by field.
 */
package com.quameto.guardian.scanner

/**
 * Only the four usage-stats fields have defaults, and required parameters follow them, so a caller
 * that leaves those four out must pass every later argument by name.
 */
data class InstalledApp(
    val packageName: String,
    val appName: String,
    val versionName: String?,
    val versionCode: Long?,
    val installerPackage: String?,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val lastTimeUsed: Long?,
    val totalForegroundMs: Long?,
    // Usage stats telemetry.
    val usageStatsAccessGranted: Boolean = false,
    val recentForegroundHits10m: Int = 0,
    val lastForegroundEventTime: Long? = null,
    val lastForegroundClassName: String? = null,
    val isSystemApp: Boolean,
    val isLaunchable: Boolean,
    val targetSdk: Int?,
    val sourceDir: String?,
    val certSha256: String?,
    val permissions: List<String>,
    val dangerousPermissions: List<String>,
    val grantedDangerousPermissions: List<String>,
    val specialSignals: List<String>,
    val hasAccessibilityEnabled: Boolean,
    val hasNotificationListener: Boolean,
    val isDeviceAdmin: Boolean,
    val canDrawOverAppsByPermission: Boolean,
    val canRequestInstallPackages: Boolean
)
