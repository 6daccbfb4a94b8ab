/*
 * Bundles company and branch ids, an optional technician, device build details and per-app entries
 * into one reputation request.
 */
package com.quameto.guardian.network

/**
 * The client_schema_version default of 3 matches the response's schema_version default.
 */
data class GuardianReputationRequest(
    val empresa_id: String,
    val sucursal_id: String,
    val tecnico: String? = null,
    val device_brand: String,
    val device_manufacturer: String,
    val device_model: String,
    val android_version: String,
    val sdk_int: Int,
    val apps: List<GuardianReputationAppRequest>,
    val client_schema_version: Int = 3,
    val engine_version: String = "FENIX_GUARDIAN_V5_CLIENT_FOUNDATION"
)
