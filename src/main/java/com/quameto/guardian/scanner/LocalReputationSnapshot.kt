/*
 * Holds per-package counters and a last risk score; every count starts at zero, and status
 * defaults to EN_OBSERVACION_LOCAL.
 */
package com.quameto.guardian.scanner

data class LocalReputationSnapshot(
    val packageName: String,
    val appName: String? = null,
    val certSha256: String? = null,
    val localDetections: Int = 0,
    val localUninstalls: Int = 0,
    val falsePositiveCount: Int = 0,
    val safeMarkedCount: Int = 0,
    val lastRiskScore: Int = 0,
    val status: String = "EN_OBSERVACION_LOCAL"
)
