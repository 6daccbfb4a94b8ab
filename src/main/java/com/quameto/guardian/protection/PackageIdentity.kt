package com.quameto.guardian.protection

import com.quameto.guardian.scanner.ScannedApp

/**
 * What the saved inventory keeps of one package (stored as JSON by Gson). The fingerprint changes
 * when the version or the signer changes, which ProtectionDiff reports as an update.
 */
data class PackageIdentity(
    val packageName: String,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val certSha256: String? = null,
) {
    fun fingerprint(): String =
        listOf(packageName, versionName.orEmpty(), versionCode?.toString().orEmpty(), certSha256.orEmpty()).joinToString("|")

    companion object {
        fun from(app: ScannedApp): PackageIdentity = with(app.installedApp) {
            PackageIdentity(packageName, versionName, versionCode, certSha256)
        }
    }
}
