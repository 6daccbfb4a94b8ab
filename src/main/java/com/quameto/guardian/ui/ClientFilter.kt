package com.quameto.guardian.ui

/**
 * Filtro de la lista de apps.
 */
internal enum class ClientFilter(val label: String) {
    /** Solo apps con alertas. */
    ALERTAS("Alertas"),

    /** Todas las apps. */
    TODAS("Todas")
}
