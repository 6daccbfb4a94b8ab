/*
 * Every field has a default, so a bare reply reads as ok false with no reputations.
 */
package com.quameto.guardian.network

data class GuardianReputationResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val reputations: List<GuardianReputationItem> = emptyList(),
    val server_epoch_ms: Long? = null,
    val schema_version: Int = 3
)
