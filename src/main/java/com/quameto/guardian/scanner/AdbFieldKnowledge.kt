/*
 * Classifies Android packages found during an ADB scan, first against fixed tables (trusted,
 * known-review, suspicious or confirmed) and system-critical name prefixes, then, for packages in
 * none of them, by counting risk signals. All logic sits in the companion object as stateless
 * functions over immutable tables, so callers need no instance and no call order. suggestAction is
 * the main entry point: it asks getKnownKnowledge for a table entry, falls back to the keyword,
 * permission and installer checks, and returns an AppKnowledge whose action userFriendlyAdvice
 * turns into a user-facing message. Package, label and installer names pass through normalize, so
 * matching ignores case and surrounding whitespace.
 */
package com.quameto.guardian.scanner

import java.util.Locale

/**
 * Base local FÉNIX para clasificar hallazgos ADB.
 */
class AdbFieldKnowledge {

    /**
     * Verdict attached to a package; KNOWN_REVIEW is used both for listed apps needing review and
     * for unlisted apps whose score in suggestAction reaches 2 or 3.
     */
    enum class Reputation {
        TRUSTED,
        KNOWN_REVIEW,
        SUSPICIOUS,
        CONFIRMED_ADWARE,
        SYSTEM_CRITICAL,
        UNKNOWN
    }

    /**
     * Next step shown to the user; userFriendlyAdvice maps each constant to exactly one message.
     */
    enum class RecommendedAction {
        KEEP,
        REVIEW_PERMISSIONS,
        REVIEW_NOTIFICATIONS,
        REVIEW_ACCESSIBILITY,
        REVIEW_OVERLAY,
        OPEN_ANDROID_UNINSTALL,
        DISABLE_OR_UNINSTALL_WITH_TECHNICIAN,
        NEVER_TOUCH
    }

    /**
     * Result of every lookup and evaluation in this class; reason holds either a fixed table text
     * or the joined list of signals found by suggestAction, and source keeps its default in all
     * entries built here.
     */
    data class AppKnowledge(
        val packageName: String,
        val label: String,
        val reputation: Reputation,
        val action: RecommendedAction,
        val reason: String,
        val source: String = "FENIX_ADB_FIELD_KNOWLEDGE"
    )

    /**
     * Holds the lookup tables and every classification function, so the class is used through its
     * companion and its tables are shared read-only by all callers.
     */
    companion object {
        /** Paquetes conocidos como beneficiosos o aceptables. No se recomienda eliminar por defecto. */
        private val trustedPackages = mapOf(
            "com.whatsapp" to AppKnowledge(
                packageName = "com.whatsapp",
                label = "WhatsApp",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de mensajería. No marcar como adware por defecto."
            ),
            "com.instagram.android" to AppKnowledge(
                packageName = "com.instagram.android",
                label = "Instagram",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de red social."
            ),
            "com.facebook.katana" to AppKnowledge(
                packageName = "com.facebook.katana",
                label = "Facebook",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de red social."
            ),
            "com.facebook.lite" to AppKnowledge(
                packageName = "com.facebook.lite",
                label = "Facebook Lite",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de red social en versión ligera."
            ),
            "com.facebook.orca" to AppKnowledge(
                packageName = "com.facebook.orca",
                label = "Messenger",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de mensajería."
            ),
            "com.zhiliaoapp.musically" to AppKnowledge(
                packageName = "com.zhiliaoapp.musically",
                label = "TikTok",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida. Puede consumir recursos, pero no marcar como adware por defecto."
            ),
            "com.zhiliaoapp.musically.go" to AppKnowledge(
                packageName = "com.zhiliaoapp.musically.go",
                label = "TikTok Lite",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida en versión ligera."
            ),
            "com.appdeuna.wallet" to AppKnowledge(
                packageName = "com.appdeuna.wallet",
                label = "DeUna",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App financiera conocida. No tocar sin autorización del usuario."
            ),
            "com.tusgiros.tusgirosmobile" to AppKnowledge(
                packageName = "com.tusgiros.tusgirosmobile",
                label = "TusGiros",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App financiera conocida. No tocar sin autorización del usuario."
            ),
            "com.pedidosya" to AppKnowledge(
                packageName = "com.pedidosya",
                label = "PedidosYa",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de entregas."
            ),
            "com.twitter.android" to AppKnowledge(
                packageName = "com.twitter.android",
                label = "X / Twitter",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "App conocida de red social."
            ),
            "com.google.android.contactkeys" to AppKnowledge(
                packageName = "com.google.android.contactkeys",
                label = "Google Contact Keys",
                reputation = Reputation.TRUSTED,
                action = RecommendedAction.KEEP,
                reason = "Componente conocido de Google. No marcar como amenaza."
            )
        )

        /** Apps conocidas que necesitan revisión, no eliminación automática. */
        private val knownReviewPackages = mapOf(
            "cn.wps.moffice.lite.abroad.transsion" to AppKnowledge(
                packageName = "cn.wps.moffice.lite.abroad.transsion",
                label = "WPS Office Lite Transsion",
                reputation = Reputation.KNOWN_REVIEW,
                action = RecommendedAction.REVIEW_NOTIFICATIONS,
                reason = "App conocida en equipos Transsion/Tecno/Infinix/Itel. Revisar notificaciones y publicidad antes de recomendar eliminación."
            ),
            "com.storage.androidcleaner" to AppKnowledge(
                packageName = "com.storage.androidcleaner",
                label = "Cleanup / Storage Cleaner",
                reputation = Reputation.KNOWN_REVIEW,
                action = RecommendedAction.REVIEW_NOTIFICATIONS,
                reason = "Caso FÉNIX 12/09/2026: actividad de arranque observada, pero 0 tomas de primer plano durante la captura. Mantener en observación; no declarar culpable sin evidencia adicional."
            )
        )

        /** Apps marcadas como sospechosas o adware confirmado. */
        private val suspiciousOrConfirmedPackages = mapOf(
            "com.sh.smart.caller" to AppKnowledge(
                packageName = "com.sh.smart.caller",
                label = "Smart Caller",
                reputation = Reputation.SUSPICIOUS,
                action = RecommendedAction.DISABLE_OR_UNINSTALL_WITH_TECHNICIAN,
                reason = "Patrón típico de app de llamadas/identificador con posible publicidad invasiva. Revisar accesibilidad, superposición y notificaciones."
            ),
            "com.cleantal.techsweep" to AppKnowledge(
                packageName = "com.cleantal.techsweep",
                label = "Cleaner / TechSweep",
                reputation = Reputation.CONFIRMED_ADWARE,
                action = RecommendedAction.OPEN_ANDROID_UNINSTALL,
                reason = "Cleaner sospechoso confirmado en base local. Recomendado abrir desinstalación oficial de Android."
            ),
            "com.ifg.shineboot" to AppKnowledge(
                packageName = "com.ifg.shineboot",
                label = "Shineboot / adware fullscreen",
                reputation = Reputation.CONFIRMED_ADWARE,
                action = RecommendedAction.OPEN_ANDROID_UNINSTALL,
                reason = "Caso real FÉNIX TALLER 12/09/2026: 60/60 capturas de primer plano correspondieron a este paquete durante publicidad invasiva. Se observaron Activity fullscreen, persistencia por BOOT_COMPLETED/USER_PRESENT y servicios en segundo plano. Adware invasivo confirmado en ese equipo."
            ),
            "com.junkeraser.clean" to AppKnowledge(
                packageName = "com.junkeraser.clean",
                label = "Junk Eraser / Storage Manager",
                reputation = Reputation.SUSPICIOUS,
                action = RecommendedAction.DISABLE_OR_UNINSTALL_WITH_TECHNICIAN,
                reason = "Caso FÉNIX 12/09/2026: arranque automático y servicio en segundo plano observados. No tomó el primer plano durante la captura (0 hits), por lo que permanece sospechosa y requiere confirmación antes de eliminar."
            )
        )

        /** Prefijos de componentes críticos: nunca recomendar eliminación automática. */
        private val criticalSystemPrefixes = listOf(
            "android",
            "com.android.",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.packageinstaller",
            "com.google.android.permissioncontroller",
            "com.google.android.webview",
            "com.google.android.inputmethod",
            "com.mediatek.",
            "com.qualcomm.",
            "com.samsung.android.",
            "com.huawei.",
            "com.transsion.",
            "com.infinix.",
            "com.itel.",
            "com.tecno."
        )

        /**
         * Matched as plain substrings, not whole words, so overlapping entries hit together:
         * "com.fast.cleaner.pro" matches "cleaner", "clean" and "fast".
         */
        private val suspiciousKeywords = listOf(
            "cleaner", "clean", "booster", "boost", "speed", "battery", "saver", "fast", "turbo",
            "smartcaller", "smart.caller", "caller", "callflash", "callshow", "calltheme",
            "launcher", "theme", "themes", "wallpaper", "livewallpaper", "lockscreen", "screenlock",
            "charging", "charge", "optimizer", "optimize", "security", "antivirus", "virusclean",
            "filemanager", "downloader", "videodownloader", "pdfreader", "qrscanner", "flashlight",
            "keyboard", "shineboot", "junkeraser", "storagecleaner"
        )

        /**
         * Compared by exact, case-sensitive string equality; permission names are not normalized
         * before the check.
         */
        val highRiskPermissions = setOf(
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
            "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO"
        )

        /**
         * Only these installer package names count as trusted; a missing installer is treated the
         * same as an unknown one.
         */
        private val trustedInstallers = setOf(
            "com.android.vending",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.sec.android.app.samsungapps",
            "com.huawei.appmarket",
            "com.amazon.venezia"
        )

        /**
         * Returns a table entry or null, never a scored result. Tables are consulted in order
         * trusted, known-review, suspicious or confirmed, so the first table holding a name wins.
         * The prefix check runs only when isSystemApp is true: "com.android.settings" as a system
         * app yields NEVER_TOUCH, but the same name with isSystemApp false yields null and is
         * scored by suggestAction instead.
         */
        fun getKnownKnowledge(packageName: String?, isSystemApp: Boolean = false): AppKnowledge? {
            val pkg = normalize(packageName)
            if (pkg.isBlank()) return null

            return trustedPackages[pkg]
                ?: knownReviewPackages[pkg]
                ?: suspiciousOrConfirmedPackages[pkg]
                ?: if (isSystemApp && isCriticalSystemPackage(pkg)) {
                    // Built fresh on each call rather than stored, because the package name is
                    // copied into the entry.
                    AppKnowledge(
                        packageName = pkg,
                        label = "Componente del sistema",
                        reputation = Reputation.SYSTEM_CRITICAL,
                        action = RecommendedAction.NEVER_TOUCH,
                        reason = "Paquete de sistema o fabricante. No recomendar eliminación automática."
                    )
                } else null
        }

        /**
         * A null or blank name normalizes to the empty string, which no table contains, so this
         * and the next two checks return false for it.
         */
        fun isTrustedKnown(packageName: String?): Boolean {
            val pkg = normalize(packageName)
            return trustedPackages.containsKey(pkg)
        }

        fun isKnownReview(packageName: String?): Boolean {
            val pkg = normalize(packageName)
            return knownReviewPackages.containsKey(pkg)
        }

        fun isSuspiciousOrConfirmed(packageName: String?): Boolean {
            val pkg = normalize(packageName)
            return suspiciousOrConfirmedPackages.containsKey(pkg)
        }

        /**
         * Compares against each prefix in list order and returns true on the first hit; entries
         * without a trailing dot, such as "com.google.android.gms", also match longer names that
         * merely begin with the same characters.
         */
        fun isCriticalSystemPackage(packageName: String?): Boolean {
            val pkg = normalize(packageName)
            if (pkg.isBlank()) return false
            return criticalSystemPrefixes.any { prefix -> pkg == prefix || pkg.startsWith(prefix) }
        }

        /**
         * Both blank and null installers give false, which suggestAction turns into an
         * untrusted-installer signal.
         */
        fun isTrustedInstaller(installerPackageName: String?): Boolean {
            val installer = normalize(installerPackageName)
            return installer.isNotBlank() && trustedInstallers.contains(installer)
        }

        /**
         * Package and label are joined with a space into one lowercase text, so a keyword may be
         * found in either; when both are null or blank the text is a lone space, which isBlank
         * catches.
         */
        fun hasSuspiciousKeyword(packageName: String?, appLabel: String? = null): Boolean {
            val text = normalize(packageName) + " " + normalize(appLabel)
            if (text.isBlank()) return false
            return suspiciousKeywords.any { text.contains(it) }
        }

        /**
         * Same matching as hasSuspiciousKeyword but returns every hit in the order of
         * suspiciousKeywords, which suggestAction prints in its reason.
         */
        fun matchedSuspiciousKeywords(packageName: String?, appLabel: String? = null): List<String> {
            val text = normalize(packageName) + " " + normalize(appLabel)
            if (text.isBlank()) return emptyList()
            return suspiciousKeywords.filter { text.contains(it) }
        }

        /**
         * Counts every occurrence, so a permission listed twice counts twice; a null collection
         * gives 0.
         */
        fun countHighRiskPermissions(permissions: Collection<String>?): Int {
            return permissions?.count { highRiskPermissions.contains(it) } ?: 0
        }

        /**
         * Unlike countHighRiskPermissions this removes duplicates, keeping the first-seen order,
         * so each permission appears once in the reason text.
         */
        fun matchedHighRiskPermissions(permissions: Collection<String>?): List<String> {
            if (permissions == null || permissions.isEmpty()) return emptyList()
            return permissions.filter { highRiskPermissions.contains(it) }.distinct()
        }

        /**
         * Evalúa un paquete y recomienda una acción segura y explicable.
         * La puntuación es el número de señales de riesgo encontradas.
         */
        fun suggestAction(
            packageName: String?,
            appLabel: String?,
            installerPackageName: String?,
            permissions: Collection<String>?,
            hasOverlayAccess: Boolean = false,
            hasAccessibilityAccess: Boolean = false,
            hasNotificationAccess: Boolean = false,
            isDeviceAdmin: Boolean = false,
            hasLauncherIcon: Boolean = true,
            isSystemApp: Boolean = false
        ): AppKnowledge {
            // Normalizing here lets the lowercase name be reused for lookup, keyword matching and
            // the returned packageName.
            val pkg = normalize(packageName)
            // The label is trimmed but keeps its case for display; keyword matching lowercases its
            // own copy.
            val label = appLabel?.trim().orEmpty()

            // A table or system-critical hit returns immediately, so listed apps ignore all live
            // signals: a trusted app with overlay and accessibility access still gets KEEP.
            val known = getKnownKnowledge(pkg, isSystemApp)
            if (known != null) return known

            // All signals are gathered even when the package name is blank, although that case
            // ignores them below.
            val matchedKeywords = matchedSuspiciousKeywords(pkg, label)
            val riskyPermissions = matchedHighRiskPermissions(permissions)
            val trustedInstaller = isTrustedInstaller(installerPackageName)

            // Each satisfied condition adds exactly one entry, so the list length is the score, at
            // most 8; many matched keywords or permissions still add only one entry each.
            val reasons = mutableListOf<String>()

            if (matchedKeywords.isNotEmpty()) {
                reasons += "Coincide con patrones de taller: ${matchedKeywords.joinToString(", ")}"
            }

            // Because a null installer counts here, any app without a trusted installer starts at
            // a score of 1.
            if (!trustedInstaller) {
                reasons += "Instalador no confiable o desconocido."
            }

            if (riskyPermissions.isNotEmpty()) {
                reasons += "Permisos sensibles detectados: ${riskyPermissions.joinToString(", ")}"
            }

            if (hasOverlayAccess) {
                reasons += "Tiene permiso de superposición sobre otras apps."
            }

            if (hasAccessibilityAccess) {
                reasons += "Tiene acceso a Accesibilidad."
            }

            if (hasNotificationAccess) {
                reasons += "Tiene acceso a notificaciones."
            }

            if (isDeviceAdmin) {
                reasons += "Está como administrador del dispositivo."
            }

            if (!hasLauncherIcon) {
                reasons += "No muestra icono visible en el lanzador."
            }

            // Worked example: unknown installer plus overlay access gives 2, a review verdict;
            // adding a keyword match and accessibility access gives 4, a suspicious verdict.
            val score = reasons.size

            // Branches are checked top to bottom, so the blank-name case wins over any score and
            // the higher threshold is tested before the lower.
            return when {
                // Only reachable for blank names, since getKnownKnowledge returns null for them
                // instead of an entry.
                pkg.isBlank() -> AppKnowledge(
                    packageName = pkg,
                    label = label.ifBlank { "App desconocida" },
                    reputation = Reputation.UNKNOWN,
                    action = RecommendedAction.REVIEW_PERMISSIONS,
                    reason = "No se pudo identificar correctamente el paquete."
                )
                // Four or more independent signals move an unlisted app to SUSPICIOUS, and the
                // joined reasons explain the verdict.
                score >= 4 -> AppKnowledge(
                    packageName = pkg,
                    label = label.ifBlank { pkg },
                    reputation = Reputation.SUSPICIOUS,
                    action = RecommendedAction.DISABLE_OR_UNINSTALL_WITH_TECHNICIAN,
                    reason = reasons.joinToString(" ")
                )
                // Two or three signals ask for a permission review, again listing the reasons
                // found.
                score >= 2 -> AppKnowledge(
                    packageName = pkg,
                    label = label.ifBlank { pkg },
                    reputation = Reputation.KNOWN_REVIEW,
                    action = RecommendedAction.REVIEW_PERMISSIONS,
                    reason = reasons.joinToString(" ")
                )
                else -> AppKnowledge(
                    packageName = pkg,
                    label = label.ifBlank { pkg },
                    reputation = Reputation.UNKNOWN,
                    action = RecommendedAction.REVIEW_PERMISSIONS,
                    reason = "No está en la base FÉNIX. Revisión normal recomendada si el usuario reporta publicidad."
                )
            }
        }

        /**
         * The when is exhaustive over RecommendedAction and used as an expression, so adding a new
         * action will not compile until it gets a message here.
         */
        fun userFriendlyAdvice(knowledge: AppKnowledge): String {
            return when (knowledge.action) {
                RecommendedAction.KEEP ->
                    "No se recomienda eliminar esta app. Es conocida o necesaria para el usuario."
                RecommendedAction.REVIEW_PERMISSIONS ->
                    "Revisa los permisos antes de desinstalar. Si el teléfono muestra publicidad, esta app debe analizarse."
                RecommendedAction.REVIEW_NOTIFICATIONS ->
                    "Revisa si esta app está enviando notificaciones molestas o publicidad."
                RecommendedAction.REVIEW_ACCESSIBILITY ->
                    "Revisa si esta app tiene permiso de Accesibilidad. Ese permiso puede ser riesgoso en apps desconocidas."
                RecommendedAction.REVIEW_OVERLAY ->
                    "Revisa si esta app puede mostrarse encima de otras apps. Ese permiso suele usarse para publicidad invasiva."
                RecommendedAction.OPEN_ANDROID_UNINSTALL ->
                    "Se recomienda abrir la desinstalación oficial de Android. No se eliminará nada sin confirmación del usuario."
                RecommendedAction.DISABLE_OR_UNINSTALL_WITH_TECHNICIAN ->
                    "App sospechosa. En taller se recomienda primero deshabilitar o desinstalar con autorización del usuario."
                RecommendedAction.NEVER_TOUCH ->
                    "No tocar. Puede ser componente del sistema, Google, fabricante o servicio crítico."
            }
        }

        /**
         * Maps null to the empty string, then trims and lowercases with Locale.ROOT so the result
         * does not depend on the device language, for example under Turkish casing rules for the
         * letter i.
         */
        private fun normalize(value: String?): String {
            return value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        }
    }
}
