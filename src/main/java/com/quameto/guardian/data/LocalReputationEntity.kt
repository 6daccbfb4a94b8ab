/*
 * Holds one cached reputation row per package, keyed by packageName, so a later write for that
 * package replaces it; updatedAt defaults to construction time.
 */
package com.quameto.guardian.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_reputation_cache")
data class LocalReputationEntity(
    @PrimaryKey val packageName: String,
    val appName: String?,
    val certSha256: String?,
    val localDetections: Int,
    val localUninstalls: Int,
    val falsePositiveCount: Int,
    val safeMarkedCount: Int,
    val lastRiskScore: Int,
    val status: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
