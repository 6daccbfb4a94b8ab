/*
 * Bundles a symptom set and two reputation maps keyed by string; every field defaults to empty.
 */
package com.quameto.guardian.scanner

data class RiskContext(
    val symptoms: Set<GuardianSymptom> = emptySet(),
    val serverReputations: Map<String, ServerReputation> = emptyMap(),
    val localReputations: Map<String, LocalReputationSnapshot> = emptyMap()
)
