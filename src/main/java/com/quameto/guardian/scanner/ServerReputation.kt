/*
 * Holds one app's server-side reputation record, keyed by package name; every other field is
 * nullable and defaults to null, so partial records are allowed.
 */
package com.quameto.guardian.scanner

data class ServerReputation(
    val packageName: String,
    val appName: String? = null,
    val certSha256: String? = null,
    val status: String? = null,
    val reputationScore: Double? = null,
    val maxRiskScore: Int? = null,
    val detectionsCount: Int? = null,
    val uninstallsCount: Int? = null,
    val confirmedCount: Int? = null,
    val falsePositiveCount: Int? = null,
    val markedSafeCount: Int? = null,
    val notes: String? = null,
)
