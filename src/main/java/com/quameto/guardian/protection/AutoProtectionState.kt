package com.quameto.guardian.protection

/**
 * The background protection state that ProtectionStore saves as JSON. Every field has a default,
 * so AutoProtectionState() is the state before any run and Gson fills what the JSON lacks.
 */
data class AutoProtectionState(
    val scheduled: Boolean = false,
    val baselineReady: Boolean = false,
    val lastProtectionEpochMs: Long? = null,
    val lastTrigger: String? = null,
    val lastScannedApps: Int = 0,
    val lastNewPackages: Int = 0,
    val lastUpdatedPackages: Int = 0,
    val lastAlertPackages: Int = 0,
    val latestNewPackages: List<String> = emptyList(),
    val latestUpdatedPackages: List<String> = emptyList(),
    val latestAlertPackages: List<String> = emptyList(),
    val lastReceiverTrigger: String? = null,
    val lastReceiverEpochMs: Long? = null,
    val lastWorkerStartTrigger: String? = null,
    val lastWorkerStartEpochMs: Long? = null,
    val lastWorkerError: String? = null,
)
