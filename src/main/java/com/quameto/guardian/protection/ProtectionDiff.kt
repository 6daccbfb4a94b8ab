/*
 * Compares a saved package inventory with a fresh one and reports packages that were absent before
 * or whose fingerprint changed, each list deduplicated and sorted; packages that disappeared are
 * not reported.
 */
package com.quameto.guardian.protection

object ProtectionDiff {
    fun compare(previous: List<PackageIdentity>, current: List<PackageIdentity>): ProtectionChanges {
        // With no earlier inventory every package would count as new, so an empty result is
        // returned instead.
        if (previous.isEmpty()) return ProtectionChanges()

        val previousByPackage = previous.associateBy { it.packageName }
        val newPackages = mutableListOf<String>()
        val updatedPackages = mutableListOf<String>()
        current.forEach { item ->
            val old = previousByPackage[item.packageName]
            when {
                old == null -> newPackages += item.packageName
                old.fingerprint() != item.fingerprint() -> updatedPackages += item.packageName
            }
        }
        return ProtectionChanges(
            newPackages = newPackages.distinct().sorted(),
            updatedPackages = updatedPackages.distinct().sorted()
        )
    }
}
