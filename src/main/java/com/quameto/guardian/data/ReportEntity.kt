package com.quameto.guardian.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per scanned app report. An id of 0 lets Room assign the row id on insert. List fields
 * are stored as JSON strings. Rows start unsynced with no serverReportId. createdAt is set when the
 * object is built, so copy() keeps it.
 */
@Entity(tableName = "adware_reports")
data class ReportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    // App identity
    val packageName: String,
    val appName: String,
    val versionName: String?,
    val versionCode: Long?,
    val installerPackage: String?,
    val certSha256: String?,
    val targetSdk: Int?,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val lastTimeUsed: Long?,
    val totalForegroundMs: Long?,

    // Analysis results (JSON serialized)
    val permissionsJson: String,
    val dangerousPermissionsJson: String,
    val specialSignalsJson: String,
    val riskScore: Int,
    val technicalScore: Int,
    val confidence: Int,
    val riskLevel: String,
    val reasonsJson: String,
    val evidenceTagsJson: String,

    // Report
    val symptomsJson: String,
    val reportType: String,
    val actionTaken: String,
    val technicianVerdict: String,
    val technician: String,
    val empresaId: String,
    val sucursalId: String,

    // Device context
    val deviceBrand: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val androidVersion: String,
    val sdkInt: Int,
    val detectedAt: Long,
    val uninstalledAt: Long?,
    val notes: String?,

    // Sync
    val syncedToServer: Boolean = false,
    val serverReportId: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
