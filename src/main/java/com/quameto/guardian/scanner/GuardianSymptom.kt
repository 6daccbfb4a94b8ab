/*
 * Lists ad-related symptoms a user may report, each with a Spanish display label; AFTER_INSTALL
 * and UNKNOWN describe when the problem started.
 */
package com.quameto.guardian.scanner

enum class GuardianSymptom(val label: String) {
    UNLOCK_ADS("Publicidad al desbloquear"),
    HOME_ADS("Publicidad en pantalla principal"),
    BROWSER_ADS("Publicidad en navegador"),
    NOTIFICATION_ADS("Notificaciones invasivas"),
    OVERLAY_ADS("Publicidad encima de otras apps"),
    SCREEN_HIJACK_ADS("Publicidad tapa otras apps / desaparece de Recientes"),
    AFTER_INSTALL("Empezó después de instalar una app"),
    UNKNOWN("No sé cuándo empezó")
}
