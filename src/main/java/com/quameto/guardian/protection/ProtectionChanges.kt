package com.quameto.guardian.protection

/** Packages that ProtectionDiff found new or updated since the saved inventory; none by default. */
data class ProtectionChanges(
    val newPackages: List<String> = emptyList(),
    val updatedPackages: List<String> = emptyList(),
)
