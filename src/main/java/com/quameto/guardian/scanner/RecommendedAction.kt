/*
 * Four actions, each pairing an enum constant with its display label string.
 */
package com.quameto.guardian.scanner

enum class RecommendedAction(val label: String) {
    NO_TOCAR("No tocar"),
    REVISAR("Revisar con el cliente"),
    DESACTIVAR_PERMISOS("Desactivar permisos especiales"),
    DESINSTALAR("Desinstalar y denunciar")
}
