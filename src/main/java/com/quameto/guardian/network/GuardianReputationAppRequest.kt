/*
 * Describes one app for a reputation lookup; only package and app name are required, and the rest
 * have defaults.
 */
package com.quameto.guardian.network

data class GuardianReputationAppRequest(
    val package_name: String,
    val app_name: String,
    val version_name: String? = null,
    val version_code: Long? = null,
    val installer_package: String? = null,
    val cert_sha256: String? = null,
    val target_sdk: Int? = null,
    val is_system_app: Boolean = false,
    val is_launchable: Boolean = true
)
