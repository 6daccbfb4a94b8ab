/*
 * Keeps the state of the main screen: scan progress, the status message, scanned apps, chosen
 * symptoms, a pending count and the auto-protection status.
 */
package com.quameto.guardian.ui

import com.quameto.guardian.protection.AutoProtectionState
import com.quameto.guardian.scanner.GuardianSymptom
import com.quameto.guardian.scanner.ScannedApp

/**
 * Every field has a default, so GuardianUiState() is the starting state: not scanning, no apps,
 * nothing selected and no scan time.
 */
data class GuardianUiState(
    val scanning: Boolean = false,
    val message: String = "Preparando protección FÉNIX…",
    val apps: List<ScannedApp> = emptyList(),
    val selectedSymptoms: Set<GuardianSymptom> = emptySet(),
    val pendingCount: Int = 0,
    val lastScanMillis: Long? = null,
    val autoProtection: AutoProtectionState = AutoProtectionState(),
)
