/*
 * Bundles one report about an installed app, its permissions, its scores and the device into a
 * single immutable request value, with list-like data passed as JSON text in the fields ending in
 * _json.
 */
package com.quameto.guardian.network

/**
 * As a data class, equality and copy cover every field. Only the nullable fields accept null. The
 * last four fields have defaults, so callers can leave them out.
 */
data class GuardianReportRequest(
    val empresa_id: String,
    val sucursal_id: String,
    val tecnico: String,
    val report_type: String,
    val action_taken: String,
    val technician_verdict: String,
    val package_name: String,
    val app_name: String,
    val version_name: String?,
    val version_code: Long?,
    val installer_package: String?,
    val cert_sha256: String?,
    val target_sdk: Int?,
    val first_install_epoch_ms: Long,
    val last_update_epoch_ms: Long,
    val last_time_used_epoch_ms: Long?,
    val total_foreground_ms: Long?,
    val permissions_json: String,
    val dangerous_permissions_json: String,
    val special_signals_json: String,
    val risk_score: Int,
    val technical_score: Int,
    val confidence: Int,
    val risk_level: String,
    val reasons_json: String,
    val evidence_tags_json: String,
    val symptoms_json: String,
    val device_brand: String,
    val device_manufacturer: String,
    val device_model: String,
    val android_version: String,
    val sdk_int: Int,
    val detected_at_epoch_ms: Long,
    val uninstalled_at_epoch_ms: Long?,
    val notes: String?,
    val engine_version: String = "FENIX_GUARDIAN_V5_CLIENT_FOUNDATION",
    val recommended_steps_json: String? = null,
    val app_source: String = "ANDROID_CLIENT",
    val report_schema_version: Int = 3
)
