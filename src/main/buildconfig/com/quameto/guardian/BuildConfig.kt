package com.quameto.guardian

/** Build settings, filled in by the Maven build from the properties of the same names. */
object BuildConfig {
    const val FENIX_GUARDIAN_TOKEN = "@FENIX_GUARDIAN_TOKEN@"
    const val FENIX_GUARDIAN_BASE_URL = "@FENIX_GUARDIAN_BASE_URL@"
}
