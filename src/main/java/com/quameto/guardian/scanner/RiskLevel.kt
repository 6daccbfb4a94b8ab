/*
 * Four risk levels, each carrying a display label for presentation.
 */
package com.quameto.guardian.scanner

enum class RiskLevel(val label: String) {
    NORMAL("Normal"),
    SOSPECHOSA("Sospechosa"),
    PROBABLE_ADWARE("Probable adware"),
    ALTA_AMENAZA("Alta amenaza publicitaria")
}
