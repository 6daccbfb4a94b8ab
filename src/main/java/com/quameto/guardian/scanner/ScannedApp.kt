/*
 * Pairs one InstalledApp with one RiskResult; as a data class, equality compares both.
 */
package com.quameto.guardian.scanner

data class ScannedApp(
    val installedApp: InstalledApp,
    val risk: RiskResult
)
