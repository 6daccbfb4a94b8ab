/*
 * Holds one package's reputation: status, scores, and counts of detections, uninstalls,
 * confirmations, false positives and safe marks.
 */
package com.quameto.guardian.network

/**
 * Unless given, status is UNKNOWN and every count is zero.
 */
data class GuardianReputationItem(
    val package_name: String,
    val app_name: String? = null,
    val cert_sha256: String? = null,
    val status: String = "UNKNOWN",
    val reputation_score: Double? = null,
    val max_risk_score: Int? = null,
    val detections_count: Int = 0,
    val uninstalls_count: Int = 0,
    val confirmed_count: Int = 0,
    val false_positive_count: Int = 0,
    val marked_safe_count: Int = 0,
    val last_seen_epoch_ms: Long? = null,
    val notes: String? = null,
    val source: String? = "FENIX_BACKEND"
)
