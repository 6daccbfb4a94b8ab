/*
 * Scores one installed app for adware and unwanted-software risk, then turns that score into a
 * level, a recommended action and a list of steps for the user. calculate first adds points and
 * confidence from static signals: the installer, the install age, word-list matches on the name
 * and package, special access and permissions, and the AdbFieldKnowledge verdict. It then adds the
 * symptoms reported in RiskContext. Local and server reputation entries, found by package and
 * checked by certificate, then raise or scale the score. Known, system and critical packages are
 * damped, the score is clamped to 0..100, and a high score without hard evidence is capped.
 * buildRecommendedSteps turns the chosen action and the evidence tags into Spanish instructions
 * for the user.
 */
package com.quameto.guardian.scanner

import java.util.concurrent.TimeUnit

/**
 * Nothing in this object is written after initialization. Each calculate call builds its own
 * score, reason and tag lists, so no call sees data left over from a previous call.
 */
object RiskEngine {
    /**
     * Matched with a case-sensitive exact test on the raw package name, so an entry must be
     * written exactly as the system reports the package. A match adds 95 points and is one of the
     * overrides that leads to DESINSTALAR.
     */
    private val confirmedAdwarePackages = setOf(
        "com.cleantal.techsweep",
        "com.ifg.shineboot"
    )

    private val confirmedPuaPackages = emptySet<String>()

    /**
     * Matched against the lowercased app name and package. Entries containing a space can only
     * match the app name, because Android package names cannot contain spaces. Any match marks the
     * app as cleaner-like, which raises the weight of the persistence permissions later on.
     */
    private val strongSuspiciousWords = listOf(
        "techsweep", "sweep", "cleaner", "booster", "boost", "clean junk", "junk", "trash",
        "cleanup", "optimizer", "optimize", "optimizar", "optimizador", "limpiador",
        "limpieza", "speed", "fast", "master", "cooler", "ram", "cache", "battery saver", "bateria", "ahorro",
        "virus cleaner", "security booster", "antivirus free", "phone cleaner",
        "super cleaner", "deep clean", "clean master", "junk cleaner", "smart caller", "smartcaller", "call theme", "call flash", "call show"
    )

    /**
     * Matched as plain substrings, so short words also hit inside longer ones. For example,
     * "downloads" contains "ads" and "window" contains "win", and either one adds 16 points.
     */
    private val adwareWords = listOf(
        "ads", "advert", "adware", "popup", "pop up", "interstitial", "banner",
        "reward", "rewards", "lucky", "win", "gift", "prize", "bonus", "earn", "money", "cash",
        "ruleta", "premio", "premios", "gratis", "free", "click"
    )

    /**
     * Scored only when the app is not a known package from a trusted origin. A match adds just 8
     * points, because these app categories are common among legitimate apps too.
     */
    private val mediumSuspiciousWords = listOf(
        "vpn", "proxy", "launcher", "wallpaper", "theme", "themes", "fondo", "weather", "news",
        "player", "video", "game", "casino", "slot", "browser", "flashlight", "linterna",
        "scanner", "pdf", "update", "plugin", "push", "lock", "download", "market",
        "apk installer", "keyboard", "charging", "charge"
    )

    /**
     * Shares "cash", "money" and "earn" with adwareWords. A name such as "earn cash" therefore
     * scores in both checks: 16 points from the ad words plus 10 from this list.
     */
    private val financialRiskWords = listOf(
        "loan", "credito", "credit", "prestamo", "cash", "wallet", "money", "dinero", "ganar", "earn"
    )

    /**
     * Tested against the package name only, never the app label. Any match adds a flat 8 points,
     * no matter how many of these words occur.
     */
    private val suspiciousPackageWords = listOf(
        "clean", "sweep", "boost", "booster", "speed", "vpn", "proxy", "battery", "wallpaper",
        "theme", "launcher", "ads", "admob", "adware", "reward", "cash", "loan", "lucky",
        "flash", "pdf", "scanner", "optimizer", "optimize", "junk", "trash", "market",
        "download", "plugin", "push", "popup", "smartcaller", "caller"
    )

    /**
     * Compared exactly against the trimmed installer package. This list decides both whether a
     * known package counts as safe and which of the three origin branches in calculate applies.
     */
    private val knownTrustedInstallers = setOf(
        "com.android.vending",
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.google.android.permissioncontroller",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.mipicks",
        "com.miui.packageinstaller",
        "com.oppo.market",
        "com.heytap.market",
        "com.vivo.appstore"
    )

    /**
     * A plain package match here is not enough on its own. The rule at isCommonSafe also requires
     * a system app or a trusted installer before the discounts apply.
     */
    private val commonSafePackages = setOf(
        "com.whatsapp",
        "com.facebook.katana",
        "com.facebook.orca",
        "com.facebook.lite",
        "com.instagram.android",
        "com.zhiliaoapp.musically",
        "com.zhiliaoapp.musically.go",
        "com.google.android.youtube",
        "com.google.android.gm",
        "com.android.chrome",
        "com.google.android.apps.maps",
        "com.google.android.googlequicksearchbox",
        "com.google.android.apps.photos",
        "com.google.android.apps.docs",
        "com.google.android.apps.messaging",
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.contactkeys",
        "com.microsoft.skydrive",
        "com.azure.authenticator",
        "com.google.android.apps.tachyon",
        "com.xiaomi.smarthome",
        "com.xiaomi.midrop",
        "com.tp_link.iot",
        "com.yellowpepper.pichincha",
        "com.appdeuna.business",
        "com.appdeuna.wallet",
        "com.tusgiros.tusgirosmobile",
        "com.pedidosya",
        "com.twitter.android"
    )

    /**
     * Returns the final score, the score before reputation and damping, the confidence, the level,
     * reasons, tags, the action and the steps. nowMillis is the reference time for the install-age
     * check. Passing a fixed value makes the result repeatable.
     */
    fun calculate(
        app: InstalledApp,
        context: RiskContext = RiskContext(),
        nowMillis: Long = System.currentTimeMillis()
    ): RiskResult {
        // Score and confidence grow with each signal and are only clamped to 0..100 near the end.
        // In between they can exceed 100, and the reputation multipliers scale that unclamped
        // value.
        var score = 0
        var confidence = 25
        val reasons = mutableListOf<String>()
        val tags = mutableListOf<String>()

        // Lowercased copies are used only for the word matching. The exact-set lookups and the
        // browser override use the original app.packageName.
        val packageName = app.packageName.lowercase()
        val appName = app.appName.lowercase()
        // The installer stays nullable. Null or blank after trimming means an unknown or manual
        // install and costs 28 points. Any other value not on the trusted list costs 16 points.
        val installer = app.installerPackage?.trim()

        // The knowledge lookup only drives the TRUSTED and SYSTEM_CRITICAL flags. The reputation
        // scored in the when block below comes from adbSuggestion, which also sees the permissions
        // and special access, so the two can differ.
        val adbKnowledge = AdbFieldKnowledge.getKnownKnowledge(app.packageName, app.isSystemApp)
        val adbSuggestion = AdbFieldKnowledge.suggestAction(
            packageName = app.packageName,
            appLabel = app.appName,
            installerPackageName = app.installerPackage,
            permissions = app.grantedDangerousPermissions,
            hasOverlayAccess = app.canDrawOverAppsByPermission,
            hasAccessibilityAccess = app.hasAccessibilityEnabled,
            hasNotificationAccess = app.hasNotificationListener,
            isDeviceAdmin = app.isDeviceAdmin,
            hasLauncherIcon = app.isLaunchable,
            isSystemApp = app.isSystemApp
        )

        val isConfirmedAdware = confirmedAdwarePackages.contains(app.packageName)
        val isConfirmedPua = confirmedPuaPackages.contains(app.packageName)
        val isAdbTrusted = adbKnowledge?.reputation == AdbFieldKnowledge.Reputation.TRUSTED
        val isAdbSystemCritical = adbKnowledge?.reputation == AdbFieldKnowledge.Reputation.SYSTEM_CRITICAL

        // A known package only counts as safe when it is a system app or came from a trusted store
        val isKnownPackageName = commonSafePackages.contains(app.packageName) || isAdbTrusted
        val isCommonSafe = isKnownPackageName && (app.isSystemApp || (!installer.isNullOrBlank() && knownTrustedInstallers.contains(installer)))

        val hasInternet = hasPermission(app, "INTERNET")
        val hasBoot = hasPermission(app, "RECEIVE_BOOT_COMPLETED")
        val hasWakeLock = hasPermission(app, "WAKE_LOCK")
        val hasForegroundService = hasPermission(app, "FOREGROUND_SERVICE")
        val hasPostNotifications = app.grantedDangerousPermissions.any { it == "android.permission.POST_NOTIFICATIONS" }
        val hasManageStorage = hasPermission(app, "MANAGE_EXTERNAL_STORAGE")
        val hasIgnoreBattery = hasPermission(app, "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")

        // toDays truncates, so 47 hours since install gives 1 day and still falls in the first
        // branch of the recency block. An install time in the future is floored to 0, which also
        // counts as the newest bracket.
        val daysSinceInstall = TimeUnit.MILLISECONDS.toDays((nowMillis - app.firstInstallTime).coerceAtLeast(0L))

        // These are plain substring tests on the lowercased name and package, so a word also
        // matches inside a longer one. A strong word of three letters, such as "ram", counts only
        // as a whole word, since "telegram" or "camera" holds it. distinct() removes words that
        // matched in both the name and the package.
        val strongMatches = strongSuspiciousWords.filter { word ->
            if (word.length > 3) appName.contains(word) || packageName.contains(word)
            else Regex("\\b$word\\b").let { it.containsMatchIn(appName) || it.containsMatchIn(packageName) }
        }.distinct()
        // distinct() keeps the first-seen order, so the take(6) lists shown in the reasons follow
        // the order of the word lists.
        val adMatches = adwareWords.filter { appName.contains(it) || packageName.contains(it) }.distinct()
        val mediumMatches = mediumSuspiciousWords.filter { appName.contains(it) || packageName.contains(it) }.distinct()
        val financialMatches = financialRiskWords.filter { appName.contains(it) || packageName.contains(it) }.distinct()
        val packageMatches = suspiciousPackageWords.filter { packageName.contains(it) }.distinct()

        // These two results are scored only for apps that are not known packages from a trusted
        // origin. The keyword list also feeds looksLikeCleaner through the clean, boost, caller,
        // optimizer and battery substrings.
        val adbKeywordMatches = AdbFieldKnowledge.matchedSuspiciousKeywords(app.packageName, app.appName)
        val highRiskPermissionMatches = AdbFieldKnowledge.matchedHighRiskPermissions(app.grantedDangerousPermissions)

        val looksLikeCleaner = strongMatches.isNotEmpty() ||
            adbKeywordMatches.any { it.contains("clean") || it.contains("boost") || it.contains("caller") || it.contains("optimizer") || it.contains("battery") } ||
            packageName.contains("clean") || packageName.contains("sweep") || packageName.contains("boost") ||
            appName.contains("clean") || appName.contains("sweep") || appName.contains("boost") || appName.contains("limpiador")

        // Number of background persistence capabilities the app holds
        val persistenceCount = listOf(
            hasBoot,
            hasWakeLock,
            hasForegroundService,
            hasPostNotifications
        ).count { it }

        // Adds the points for the suggested reputation. SUSPICIOUS adds 28 points and
        // CONFIRMED_ADWARE adds 95. TRUSTED, SYSTEM_CRITICAL and UNKNOWN add only tags and
        // reasons; their protective effect comes later through the damping and action rules.
        when (adbSuggestion.reputation) {
            AdbFieldKnowledge.Reputation.TRUSTED -> {
                tags += "ADB_TRUSTED"
                reasons += "Base ADB FÉNIX: app conocida. No marcar como amenaza sin evidencia fuerte."
            }
            AdbFieldKnowledge.Reputation.KNOWN_REVIEW -> {
                score += 8
                confidence += 5
                tags += "ADB_REVISION"
                reasons += "Base ADB FÉNIX: ${adbSuggestion.reason}"
            }
            AdbFieldKnowledge.Reputation.SUSPICIOUS -> {
                score += 28
                confidence += 16
                tags += "ADB_SOSPECHOSA"
                reasons += "Base ADB FÉNIX: ${adbSuggestion.reason}"
            }
            AdbFieldKnowledge.Reputation.CONFIRMED_ADWARE -> {
                score += 95
                confidence += 70
                tags += "ADB_ADWARE_CONFIRMADO"
                tags += "BLACKLIST_FENIX_CONFIRMADA"
                reasons += "Base ADB FÉNIX: ${adbSuggestion.reason}"
            }
            AdbFieldKnowledge.Reputation.SYSTEM_CRITICAL -> {
                tags += "ADB_SISTEMA_CRITICO"
                reasons += "Base ADB FÉNIX: componente crítico o del fabricante. No tocar automáticamente."
            }
            AdbFieldKnowledge.Reputation.UNKNOWN -> {
                tags += "ADB_DESCONOCIDA"
            }
        }

        if (adbKeywordMatches.isNotEmpty() && !isCommonSafe) {
            score += 12
            confidence += 8
            reasons += "Base ADB FÉNIX detectó patrones sospechosos: ${adbKeywordMatches.take(6).joinToString()}"
            tags += "ADB_PATRON_SOSPECHOSO"
        }

        if (highRiskPermissionMatches.isNotEmpty() && !isCommonSafe) {
            score += 10
            confidence += 6
            reasons += "Base ADB FÉNIX detectó permisos de alto riesgo: ${highRiskPermissionMatches.take(5).joinToString()}"
            tags += "ADB_PERMISOS_ALTO_RIESGO"
        }

        // Both this check and the CONFIRMED_ADWARE branch above add the BLACKLIST tag. Tags are
        // de-duplicated at the end, but the 95 points are counted twice when both apply.
        if (isConfirmedAdware) {
            score += 95
            confidence += 70
            reasons += "Paquete confirmado por laboratorio FÉNIX como adware/limpiador invasivo"
            tags += "BLACKLIST_FENIX_CONFIRMADA"
            tags += "ADWARE_CONFIRMADO"
        }

        if (isConfirmedPua) {
            score += 75
            confidence += 50
            reasons += "Paquete confirmado por laboratorio FÉNIX como aplicación potencialmente no deseada"
            tags += "PUA_CONFIRMADA"
        }

        // Example: an installer of null or "  " gives +28 score and +14 confidence. An unlisted
        // store package gives +16 and +8. A listed store adds only the INSTALADOR_RECONOCIDO tag.
        if (installer.isNullOrBlank()) {
            score += 28
            confidence += 14
            reasons += "Instalador desconocido o APK instalada manualmente"
            tags += "ORIGEN_APK_EXTERNA"
        } else if (!knownTrustedInstallers.contains(installer)) {
            score += 16
            confidence += 8
            reasons += "Instalada desde origen no reconocido: $installer"
            tags += "ORIGEN_NO_RECONOCIDO"
        } else {
            tags += "INSTALADOR_RECONOCIDO"
        }

        when {
            daysSinceInstall <= 1 -> {
                score += 18
                confidence += 8
                reasons += "Instalada durante las últimas 24 horas"
                tags += "RECIENTE_24H"
            }
            daysSinceInstall <= 7 -> {
                score += 12
                confidence += 6
                reasons += "Instalada durante los últimos 7 días"
                tags += "RECIENTE_7D"
            }
            daysSinceInstall <= 30 -> {
                score += 6
                confidence += 3
                reasons += "Instalada durante los últimos 30 días"
                tags += "RECIENTE_30D"
            }
        }

        // A flat bonus: one strong word and six strong words both add 30 points.
        if (strongMatches.isNotEmpty()) {
            score += 30
            confidence += 15
            reasons += "Nombre o paquete típico de cleaner/booster/adware: ${strongMatches.take(6).joinToString()}"
            tags += "FAMILIA_CLEANER_BOOSTER"
        }

        if (adMatches.isNotEmpty()) {
            score += 16
            confidence += 8
            reasons += "Coincidencias asociadas a publicidad/recompensas: ${adMatches.take(6).joinToString()}"
            tags += "PATRON_PUBLICITARIO"
        }

        if (mediumMatches.isNotEmpty() && !isCommonSafe) {
            score += 8
            confidence += 4
            reasons += "Nombre o paquete pertenece a familia sensible: ${mediumMatches.take(6).joinToString()}"
            tags += "FAMILIA_SENSIBLE"
        }

        if (financialMatches.isNotEmpty() && !isCommonSafe) {
            score += 10
            confidence += 5
            reasons += "Contiene palabras asociadas a préstamos/dinero/recompensas"
            tags += "FAMILIA_FINANCIERA_RIESGO"
        }

        if (packageMatches.isNotEmpty() && !isCommonSafe) {
            score += 8
            confidence += 4
            reasons += "Paquete contiene patrones comunes de adware: ${packageMatches.take(6).joinToString()}"
            tags += "PAQUETE_SOSPECHOSO"
        }

        // Accessibility and device admin add points whatever the origin. Each one also counts as
        // hard evidence, so on its own it lets the score stay above 80.
        if (app.hasAccessibilityEnabled) {
            score += 45
            confidence += 20
            reasons += "Tiene servicio de accesibilidad activo"
            tags += "ACCESIBILIDAD_ACTIVA"
        }

        if (app.isDeviceAdmin) {
            score += 35
            confidence += 15
            reasons += "Tiene privilegio de administrador del dispositivo"
            tags += "ADMIN_DISPOSITIVO"
        }

        // Known packages from a trusted origin still lose points here, but less. Overlay access
        // costs them 8 points instead of 28.
        if (app.canDrawOverAppsByPermission) {
            score += if (isCommonSafe) 8 else 28
            confidence += if (isCommonSafe) 4 else 14
            reasons += "Tiene activa la superposición sobre otras apps"
            tags += "SUPERPOSICION"
        }

        if (app.canRequestInstallPackages) {
            score += if (isCommonSafe) 8 else 25
            confidence += if (isCommonSafe) 4 else 10
            reasons += "Tiene habilitado instalar apps desde esta fuente"
            tags += "INSTALA_APKS"
        }

        if (app.hasNotificationListener) {
            score += if (isCommonSafe) 6 else 22
            confidence += if (isCommonSafe) 3 else 10
            reasons += "Tiene acceso a notificaciones"
            tags += "ACCESO_NOTIFICACIONES"
        }

        // The four persistence permissions each cost 2 or 3 points for an ordinary app. For a
        // cleaner-like app they cost 7 or 8.
        if (hasBoot) {
            score += if (looksLikeCleaner) 8 else 3
            confidence += 2
            reasons += "Puede iniciarse al encender el teléfono"
            tags += "ARRANQUE_AUTOMATICO"
        }

        if (hasForegroundService) {
            score += if (looksLikeCleaner) 7 else 2
            confidence += 2
            reasons += "Puede ejecutar servicio en primer plano"
            tags += "FOREGROUND_SERVICE"
        }

        if (hasWakeLock) {
            score += if (looksLikeCleaner) 7 else 2
            confidence += 2
            reasons += "Puede mantener el equipo despierto en segundo plano"
            tags += "WAKE_LOCK"
        }

        if (hasPostNotifications) {
            score += if (looksLikeCleaner) 8 else 2
            confidence += 2
            reasons += "Puede enviar notificaciones"
            tags += "POST_NOTIFICATIONS"
        }

        // The larger weight applies when the app looks like a cleaner or is not a known package
        // from a trusted origin. Only a known, trusted, non-cleaner app gets the 5-point rate.
        if (hasManageStorage) {
            score += if (looksLikeCleaner || !isCommonSafe) 18 else 5
            confidence += 6
            reasons += "Solicita acceso amplio al almacenamiento"
            tags += "MANAGE_EXTERNAL_STORAGE"
        }

        if (hasIgnoreBattery) {
            score += if (looksLikeCleaner || !isCommonSafe) 16 else 4
            confidence += 6
            reasons += "Puede solicitar ignorar optimización de batería"
            tags += "IGNORA_OPTIMIZACION_BATERIA"
        }

        // Example: a cleaner-like app with INTERNET, RECEIVE_BOOT_COMPLETED and WAKE_LOCK has a
        // persistenceCount of 2 and gets +28. The same condition also appears in hasHardEvidence,
        // so this pattern alone allows a high-threat verdict.
        if (looksLikeCleaner && hasInternet && persistenceCount >= 2) {
            score += 28
            confidence += 18
            reasons += "Patrón fuerte de cleaner/adware persistente: internet + arranque/servicio/notificaciones"
            tags += "PATRON_TECHSWEEP"
            tags += "PERSISTENCIA_PUBLICITARIA"
        }

        if (looksLikeCleaner && hasManageStorage) {
            score += 14
            confidence += 8
            reasons += "Cleaner con acceso amplio a almacenamiento"
            tags += "CLEANER_CON_ALMACENAMIENTO_AMPLIO"
        }

        if (looksLikeCleaner && hasPostNotifications && hasInternet) {
            score += 12
            confidence += 8
            reasons += "Cleaner con internet y notificaciones: posible monetización publicitaria"
            tags += "CLEANER_CON_NOTIFICACIONES"
        }

        // Requires all three of boot, wake lock and foreground service. The notification
        // permission is not part of this combo.
        if (!isCommonSafe && hasBoot && hasWakeLock && hasForegroundService && installer.isNullOrBlank()) {
            score += 14
            confidence += 8
            reasons += "Combo de persistencia en APK externa"
            tags += "COMBO_PERSISTENCIA_APK_EXTERNA"
        }

        if (app.grantedDangerousPermissions.size >= 3) {
            score += if (isCommonSafe) 3 else 10
            confidence += if (isCommonSafe) 1 else 5
            reasons += "Tiene concedidos varios permisos sensibles (${app.grantedDangerousPermissions.size})"
            tags += "PERMISOS_SENSIBLES_CONCEDIDOS"
        }

        // Adds score but no confidence, so a long permission list raises risk without making the
        // verdict more certain.
        if (app.permissions.size >= 22 && !isCommonSafe) {
            score += 8
            reasons += "Solicita demasiados permisos (${app.permissions.size})"
            tags += "PERMISOS_EXCESIVOS"
        }

        val targetSdk = app.targetSdk
        if (targetSdk != null && targetSdk < 26 && !app.isSystemApp && !isCommonSafe) {
            score += 10
            reasons += "Usa SDK objetivo antiguo ($targetSdk); revisar abuso de permisos"
            tags += "SDK_ANTIGUO"
        }

        // Placed after all static signals so the 20-point threshold sees them. Symptom and
        // reputation points added further down never count toward it.
        if (!app.isLaunchable && !app.isSystemApp && score >= 20) {
            score += 10
            confidence += 5
            reasons += "No aparece como app normal en el lanzador"
            tags += "SIN_ICONO_LAUNCHER"
        }

        val symptoms = context.symptoms
        val screenHijackSymptom = symptoms.contains(GuardianSymptom.SCREEN_HIJACK_ADS) ||
            symptoms.contains(GuardianSymptom.OVERLAY_ADS) ||
            symptoms.contains(GuardianSymptom.HOME_ADS)

        // Repeated foreground takeovers observed while the user reports screen-hijacking ads
        val dynamicScreenHijackEvidence = app.usageStatsAccessGranted &&
            screenHijackSymptom &&
            app.recentForegroundHits10m >= 8 &&
            !isCommonSafe &&
            (
                daysSinceInstall <= 30 ||
                    looksLikeCleaner ||
                    adbSuggestion.reputation == AdbFieldKnowledge.Reputation.SUSPICIOUS ||
                    adbSuggestion.reputation == AdbFieldKnowledge.Reputation.CONFIRMED_ADWARE
                )

        if (dynamicScreenHijackEvidence) {
            score += 38
            confidence += 28
            reasons += "Evidencia dinámica: entró al primer plano ${app.recentForegroundHits10m} veces en los últimos 10 minutos mientras el cliente reporta secuestro publicitario"
            tags += "TOMAS_PRIMER_PLANO_REPETIDAS"
            tags += "EVIDENCIA_DINAMICA_PANTALLA"
            app.lastForegroundClassName?.takeIf { it.isNotBlank() }?.let {
                reasons += "Última Activity observada en primer plano: $it"
                tags += "ACTIVITY_PRIMER_PLANO_IDENTIFICADA"
            }
        }

        // Adds only a tag. buildRecommendedSteps turns it into a step asking the user to grant
        // usage access, so the foreground monitor above can work on the next scan.
        if (symptoms.contains(GuardianSymptom.SCREEN_HIJACK_ADS) && !app.usageStatsAccessGranted) {
            tags += "FALTA_ACCESO_USO_PARA_MONITOR"
        }

        if (symptoms.contains(GuardianSymptom.AFTER_INSTALL) && daysSinceInstall <= 7) {
            score += 12
            confidence += 10
            reasons += "Coincide con el síntoma: empezó después de instalar una app"
            tags += "SINTOMA_POST_INSTALACION"
        }

        if (symptoms.contains(GuardianSymptom.OVERLAY_ADS) && app.canDrawOverAppsByPermission) {
            score += 16
            confidence += 12
            reasons += "Coincide con el síntoma: publicidad encima de otras apps"
            tags += "SINTOMA_OVERLAY"
        }

        if (symptoms.contains(GuardianSymptom.NOTIFICATION_ADS) && (app.hasNotificationListener || hasPostNotifications)) {
            score += 12
            confidence += 10
            reasons += "Coincide con el síntoma: notificaciones invasivas"
            tags += "SINTOMA_NOTIFICACIONES"
        }

        if (symptoms.contains(GuardianSymptom.HOME_ADS) && (appName.contains("launcher") || packageName.contains("launcher"))) {
            score += 14
            confidence += 10
            reasons += "Coincide con el síntoma: publicidad en pantalla principal / launcher"
            tags += "SINTOMA_LAUNCHER"
        }

        // Matches one exact browser package and replaces everything gathered so far: score 25,
        // confidence 65, and one reason and tag. Later checks can still add to it, and
        // technicalScore is taken after this reset.
        if (symptoms.contains(GuardianSymptom.BROWSER_ADS) && app.packageName == "com.android.chrome") {
            score = 25
            confidence = 65
            reasons.clear()
            reasons += "El síntoma apunta a notificaciones web del navegador; revisar sitios permitidos en Chrome"
            tags.clear()
            tags += "POSIBLE_SPAM_WEB"
        }

        // Uses the same cleaner-like flag as the persistence rules. An app matching both the
        // overlay and notification symptoms still gets a single +18.
        if ((symptoms.contains(GuardianSymptom.OVERLAY_ADS) || symptoms.contains(GuardianSymptom.NOTIFICATION_ADS)) && looksLikeCleaner) {
            score += 18
            confidence += 14
            reasons += "Síntomas de publicidad coinciden con familia cleaner/adware"
            tags += "SINTOMA_ADWARE_CLEANER"
        }

        // Snapshot of the score before reputation, damping and the cap. It is returned as
        // technicalScore, so callers can compare the device-only score with the final one.
        val localTechnicalScore = score.coerceIn(0, 100)

        val localReputation = findLocalReputation(app, context)
        val localStatus = normalizeStatus(localReputation?.status)
        val localConfirmedThreat = localStatus == "BLACKLIST_LOCAL"
        val localSuspicious = localStatus == "SOSPECHOSA_LOCAL"
        val localSafe = localStatus == "WHITELIST_LOCAL"

        // Only guards the local whitelist discount below. It is narrower than hasHardEvidence: it
        // leaves out server and local verdicts, the cleaner-persistence pattern and the sideload
        // combos.
        val currentStrongEvidence = isConfirmedAdware ||
            dynamicScreenHijackEvidence ||
            adbSuggestion.reputation == AdbFieldKnowledge.Reputation.CONFIRMED_ADWARE ||
            app.hasAccessibilityEnabled ||
            app.isDeviceAdmin ||
            (app.canDrawOverAppsByPermission && app.canRequestInstallPackages)

        if (localReputation != null) {
            tags += "MEMORIA_LOCAL_FENIX"

            // The branches are exclusive because a status has one normalized value. A local
            // whitelist entry gives no discount while current strong evidence exists, but it still
            // adds the memory tag and can still make the action NO_TOCAR.
            when {
                localConfirmedThreat -> {
                    score += 30
                    confidence += 20
                    reasons += "Memoria local FÉNIX: esta identidad fue confirmada previamente como problemática."
                    tags += "BLACKLIST_LOCAL_FENIX"
                }

                localSuspicious -> {
                    score += 12
                    confidence += 8
                    reasons += "Memoria local FÉNIX: existen detecciones anteriores para esta identidad."
                    tags += "SOSPECHOSA_LOCAL_FENIX"
                }

                localSafe && !currentStrongEvidence -> {
                    // Example: a score of 50 becomes (50 * 0.55).toInt() = 27.
                    score = (score * 0.55).toInt()
                    confidence += 6
                    reasons += "Memoria local FÉNIX: historial repetido como segura o falso positivo."
                    tags += "WHITELIST_LOCAL_FENIX"
                }
            }

            // Past uninstalls only add a reason line. They change neither score nor confidence.
            if (localReputation.localUninstalls > 0) {
                reasons += "Historial local: ${localReputation.localUninstalls} desinstalación(es) registrada(s)."
            }
        }

        val serverReputation = findServerReputation(app, context)
        val serverStatus = normalizeStatus(serverReputation?.status)

        // The status is compared after normalization, so "false positive" and "False-Positive"
        // both become FALSE_POSITIVE. A status in none of the three sets only adds the backend
        // tag.
        val serverConfirmedThreat =
            serverStatus in setOf("BLACKLIST", "CONFIRMED_ADWARE", "ADWARE_CONFIRMADO", "CONFIRMADA", "MALICIOUS", "AMENAZA")

        val serverSuspicious =
            serverStatus in setOf("SUSPICIOUS", "SOSPECHOSA", "EN_OBSERVACION", "OBSERVACION", "PUA", "POTENTIALLY_UNWANTED")

        val serverSafe =
            serverStatus in setOf("WHITELIST", "TRUSTED", "SAFE", "SEGURA", "FALSE_POSITIVE", "FALSO_POSITIVO")

        if (serverReputation != null) {
            tags += "REPUTACION_BACKEND_FENIX"

            when {
                serverConfirmedThreat -> {
                    score += 70
                    confidence += 45
                    reasons += "Servidor FÉNIX marca esta app como amenaza confirmada: ${serverReputation.status}"
                    tags += "BACKEND_BLACKLIST"
                }

                serverSuspicious -> {
                    score += 22
                    confidence += 16
                    reasons += "Servidor FÉNIX mantiene esta app en observación: ${serverReputation.status}"
                    tags += "BACKEND_OBSERVACION"
                }

                serverSafe -> {
                    // Both values are scaled down. Example: score 60 and confidence 80 become 21
                    // and 60.
                    score = (score * 0.35).toInt()
                    confidence = (confidence * 0.75).toInt()
                    reasons += "Servidor FÉNIX marca esta app como segura o falso positivo."
                    tags += "BACKEND_SAFE_OR_FALSE_POSITIVE"
                }
            }

            serverReputation.confirmedCount?.let { confirmedCount ->
                if (confirmedCount > 0) {
                    // Each confirmation is worth 8 points and 6 confidence, up to 3 confirmations.
                    // Two give +16 and +12; five are capped at +24 and +18.
                    score += (confirmedCount * 8).coerceAtMost(24)
                    confidence += (confirmedCount * 6).coerceAtMost(18)
                    reasons += "Tiene $confirmedCount confirmación(es) técnica(s) en FÉNIX."
                    tags += "CONFIRMACIONES_TECNICAS"
                }
            }

            serverReputation.falsePositiveCount?.let { falsePositiveCount ->
                if (falsePositiveCount > 0 && !serverConfirmedThreat) {
                    // Skipped for server-confirmed threats. Otherwise each report subtracts 8
                    // points with a floor of 0, so three reports turn 20 into 0 rather than -4.
                    score = (score - (falsePositiveCount * 8)).coerceAtLeast(0)
                    reasons += "Tiene $falsePositiveCount reporte(s) como falso positivo en FÉNIX."
                    tags += "HISTORIAL_FALSO_POSITIVO"
                }
            }

            // The two bands are exclusive. A value of 80 or more adds 15 points unless the server
            // also marks the app safe. A value of 20 or less scales the score by 0.75 unless the
            // server confirms a threat, for example 40 becomes 30.
            serverReputation.reputationScore?.let { reputationScore ->
                if (reputationScore >= 80.0 && !serverSafe) {
                    score += 15
                    confidence += 10
                    reasons += "Reputación de riesgo elevada en FÉNIX: $reputationScore"
                    tags += "REPUTACION_RIESGO_ALTA"
                } else if (reputationScore <= 20.0 && !serverConfirmedThreat) {
                    score = (score * 0.75).toInt()
                    reasons += "Reputación de riesgo baja en FÉNIX: $reputationScore"
                    tags += "REPUTACION_RIESGO_BAJA"
                }
            }
        }

        // Evidence strong enough to allow a high-threat verdict
        val hasHardEvidence =
            isConfirmedAdware ||
                dynamicScreenHijackEvidence ||
                localConfirmedThreat ||
                adbSuggestion.reputation == AdbFieldKnowledge.Reputation.CONFIRMED_ADWARE ||
                serverConfirmedThreat ||
                app.hasAccessibilityEnabled ||
                app.isDeviceAdmin ||
                (app.canDrawOverAppsByPermission && app.canRequestInstallPackages && !isCommonSafe) ||
                (looksLikeCleaner && hasInternet && persistenceCount >= 2) ||
                (installer.isNullOrBlank() && app.canDrawOverAppsByPermission && !isCommonSafe) ||
                (app.canRequestInstallPackages && !isCommonSafe && !app.isLaunchable)

        // The three damping steps below can stack. A score of 80 for a critical system app becomes
        // 20 here, then (20 * 0.45) = 9 at the system-app step.
        if (isAdbSystemCritical && !serverConfirmedThreat && !isConfirmedAdware) {
            score = (score * 0.25).toInt()
            confidence = (confidence * 0.7).toInt()
            reasons += "Ajuste: componente crítico del sistema/fabricante. No tocar sin diagnóstico avanzado."
            tags += "PROTECCION_SISTEMA_CRITICO"
        }

        // Confirmed verdicts block this discount. Dynamic screen evidence does not, so a known app
        // from a trusted store still drops to a quarter even with repeated foreground takeovers.
        if (isCommonSafe && !isConfirmedAdware && !serverConfirmedThreat && !localConfirmedThreat) {
            score = (score * 0.25).toInt()
            confidence = (confidence * 0.6).toInt()
            reasons += "Ajuste: paquete conocido con origen de instalación confiable; revisar si existe evidencia dinámica"
            tags += "KNOWN_PACKAGE_TRUSTED_ORIGIN"
        }

        // Runs last among the multipliers, on whatever earlier damping left. The score > 0 test
        // keeps the reason and tag off apps that already scored nothing.
        if (app.isSystemApp && score > 0 && !isConfirmedAdware && !serverConfirmedThreat) {
            score = (score * 0.45).toInt()
            confidence = (confidence * 0.8).toInt()
            reasons += "Ajuste: app de sistema; revisar antes de tocar"
            tags += "APP_SISTEMA"
        }

        var finalScore = score.coerceIn(0, 100)
        var finalConfidence = confidence.coerceIn(0, 100)

        // Example: a sideloaded, recent cleaner-like app reaching 95 with no hard evidence is cut
        // to 59. Its level then becomes SOSPECHOSA, and none of the 60-or-higher action branches
        // can fire.
        if (finalScore >= 80 && !hasHardEvidence) {
            finalScore = 59
            finalConfidence = finalConfidence.coerceAtMost(70)
            reasons += "Ajuste anti-falso positivo: no hay evidencia fuerte suficiente para alta amenaza"
            tags += "CAP_SIN_EVIDENCIA_FUERTE"
        }

        val level = when {
            finalScore >= 80 -> RiskLevel.ALTA_AMENAZA
            finalScore >= 60 -> RiskLevel.PROBABLE_ADWARE
            finalScore >= 30 -> RiskLevel.SOSPECHOSA
            else -> RiskLevel.NORMAL
        }

        // The first true branch wins. A SYSTEM_CRITICAL knowledge entry therefore gives NO_TOCAR
        // even when the local confirmed list names the package, unless the server confirms a
        // threat. Safe reputations give NO_TOCAR only while hasHardEvidence is false.
        val action = when {
            isAdbSystemCritical && !serverConfirmedThreat -> RecommendedAction.NO_TOCAR
            serverSafe && !hasHardEvidence -> RecommendedAction.NO_TOCAR
            localSafe && !hasHardEvidence -> RecommendedAction.NO_TOCAR
            isConfirmedAdware -> RecommendedAction.DESINSTALAR
            serverConfirmedThreat -> RecommendedAction.DESINSTALAR
            localConfirmedThreat -> RecommendedAction.DESINSTALAR

            finalScore >= 85 && hasHardEvidence ->
                RecommendedAction.DESINSTALAR

            finalScore >= 70 && looksLikeCleaner && hasHardEvidence ->
                RecommendedAction.DESINSTALAR

            // Chosen only when a removal branch above did not match. The app needs 60 or more
            // points plus at least one of the four special accesses that the steps then tell the
            // user to revoke.
            finalScore >= 60 && (
                app.hasAccessibilityEnabled ||
                    app.canDrawOverAppsByPermission ||
                    app.isDeviceAdmin ||
                    app.canRequestInstallPackages
                ) -> RecommendedAction.DESACTIVAR_PERMISOS

            finalScore >= 30 -> RecommendedAction.REVISAR
            else -> RecommendedAction.NO_TOCAR
        }

        // Tags and reasons can repeat, for example the BLACKLIST tag from two sources. distinct()
        // keeps the first occurrence, so the output order matches the order the checks ran.
        val finalTags = tags.distinct()
        val finalReasons = reasons.distinct()
        val steps = buildRecommendedSteps(app, action, finalTags, isAdbSystemCritical, serverConfirmedThreat)

        return RiskResult(
            score = finalScore,
            technicalScore = localTechnicalScore,
            confidence = finalConfidence,
            level = level,
            reasons = finalReasons,
            evidenceTags = finalTags,
            recommendedAction = action,
            recommendedSteps = steps
        )
    }

    /**
     * Builds the user-facing instructions. It starts from steps for the action, adds one step per
     * relevant tag, and de-duplicates the result. The tags passed in must be the final
     * de-duplicated list from calculate.
     */
    private fun buildRecommendedSteps(
        app: InstalledApp,
        action: RecommendedAction,
        tags: List<String>,
        isSystemCritical: Boolean,
        serverConfirmedThreat: Boolean
    ): List<String> {
        val steps = mutableListOf<String>()

        // Returns before any action or tag steps, so a critical component never receives removal
        // or permission-revoking steps. The only exception is a server-confirmed threat.
        if (isSystemCritical && !serverConfirmedThreat) {
            steps += "No eliminar esta app. Puede ser parte del sistema, Google o fabricante."
            steps += "Si el usuario reporta publicidad, revisar primero navegador, notificaciones y apps instaladas recientemente."
            return steps.distinct()
        }

        when (action) {
            RecommendedAction.NO_TOCAR -> {
                steps += "No se recomienda eliminar esta app."
                steps += "Mantener en observación solo si el usuario reporta publicidad o comportamiento extraño."
            }

            RecommendedAction.REVISAR -> {
                steps += "Revisar con el cliente si reconoce esta app."
                steps += "Verificar fecha de instalación y si el problema empezó después de instalarla."
                steps += "Revisar notificaciones y permisos antes de desinstalar."
            }

            RecommendedAction.DESACTIVAR_PERMISOS -> {
                steps += "Abrir configuración de la app."
                steps += "Desactivar permisos especiales antes de desinstalar."
                steps += "Revisar Accesibilidad, superposición, notificaciones, administrador del dispositivo e instalación de APKs."
            }

            RecommendedAction.DESINSTALAR -> {
                steps += "Abrir la desinstalación oficial de Android."
                steps += "No eliminar en silencio. Confirmar con el usuario."
                steps += "Después de desinstalar, reiniciar el teléfono y ejecutar nuevo análisis."
                steps += "Enviar denuncia técnica a FÉNIX si el usuario confirma publicidad invasiva."
            }
        }

        // These tag steps are added on top of the action steps. For example, a REVISAR result
        // tagged SUPERPOSICION gives the three review steps followed by the overlay step.
        if (tags.contains("ACCESIBILIDAD_ACTIVA")) {
            steps += "Ir a Ajustes > Accesibilidad y desactivar el servicio de esta app."
        }
        if (tags.contains("SUPERPOSICION") || tags.contains("SINTOMA_OVERLAY")) {
            steps += "Ir a Ajustes > Apps > Acceso especial > Mostrar sobre otras apps y desactivar esta app."
        }
        if (tags.contains("ACCESO_NOTIFICACIONES") || tags.contains("SINTOMA_NOTIFICACIONES") || tags.contains("POST_NOTIFICATIONS")) {
            steps += "Revisar y desactivar notificaciones de esta app."
        }
        if (tags.contains("ADMIN_DISPOSITIVO")) {
            steps += "Ir a Ajustes > Seguridad > Apps de administración del dispositivo y quitar el permiso antes de desinstalar."
        }
        if (tags.contains("INSTALA_APKS")) {
            steps += "Desactivar permiso para instalar apps desconocidas desde esta aplicación."
        }

        if (tags.contains("EVIDENCIA_DINAMICA_PANTALLA")) {
            steps += "La app presenta entradas repetidas al primer plano. Pruebe detenerla/deshabilitarla temporalmente y repita el escaneo antes de desinstalar."
        }

        if (tags.contains("FALTA_ACCESO_USO_PARA_MONITOR")) {
            steps += "Conceder Acceso de uso a FÉNIX Guardián para medir qué app toma el primer plano durante la publicidad."
        }

        // The web-spam case replaces all steps gathered so far with the browser site-notification
        // steps. The origin question below cannot follow, because the browser override in
        // calculate already cleared the origin tags.
        if (tags.contains("POSIBLE_SPAM_WEB")) {
            steps.clear()
            steps += "Abrir Chrome."
            steps += "Ir a Configuración > Notificaciones > Sitios."
            steps += "Bloquear o eliminar sitios desconocidos con permiso de notificación."
            steps += "Borrar datos de navegación si el problema continúa."
        }

        if (tags.contains("ORIGEN_APK_EXTERNA") || tags.contains("ORIGEN_NO_RECONOCIDO")) {
            steps += "Preguntar al usuario si instaló esta APK desde navegador, WhatsApp, Telegram o archivo descargado."
        }

        return steps.distinct()
    }

    private fun findLocalReputation(
        app: InstalledApp,
        context: RiskContext
    ): LocalReputationSnapshot? {
        if (context.localReputations.isEmpty()) return null

        // Lookup order: exact key, lowercased key, then a case-insensitive scan of the stored
        // package names. The scan makes the match work whichever casing the map was keyed with.
        val byPackage = context.localReputations[app.packageName]
            ?: context.localReputations[app.packageName.lowercase()]
            ?: context.localReputations.values.firstOrNull { it.packageName.equals(app.packageName, ignoreCase = true) }
            ?: return null

        // A stored certificate must match the installed one, otherwise the entry belongs to another identity
        val storedCert = byPackage.certSha256?.trim()?.takeIf { it.isNotBlank() }
        // An entry without a stored certificate matches on package name alone. If a certificate is
        // stored but the installed app has none, the entry is rejected.
        if (storedCert != null) {
            val installedCert = app.certSha256?.trim()?.takeIf { it.isNotBlank() } ?: return null
            if (!storedCert.equals(installedCert, ignoreCase = true)) return null
        }

        return byPackage
    }

    /**
     * Uses the same lookup order and certificate rule as the local lookup. A server entry whose
     * certificate differs from the installed one is ignored, so its status, counts and reputation
     * score have no effect.
     */
    private fun findServerReputation(
        app: InstalledApp,
        context: RiskContext
    ): ServerReputation? {
        if (context.serverReputations.isEmpty()) return null

        val byPackage = context.serverReputations[app.packageName]
            ?: context.serverReputations[app.packageName.lowercase()]
            ?: context.serverReputations.values.firstOrNull { it.packageName.equals(app.packageName, ignoreCase = true) }
            ?: return null

        val serverCert = byPackage.certSha256?.trim()?.takeIf { it.isNotBlank() }
        if (serverCert != null) {
            val installedCert = app.certSha256?.trim()?.takeIf { it.isNotBlank() } ?: return null
            if (!serverCert.equals(installedCert, ignoreCase = true)) return null
        }

        return byPackage
    }

    /**
     * Example: " false-positive " becomes "FALSE_POSITIVE" and "en observacion" becomes
     * "EN_OBSERVACION". A null status yields a value that matches none of the status sets.
     */
    private fun normalizeStatus(status: String?): String {
        return status
            ?.trim()
            ?.uppercase()
            ?.replace(" ", "_")
            ?.replace("-", "_")
            .orEmpty()
    }

    /**
     * Compares lowercased names. Passing "WAKE_LOCK" matches "android.permission.WAKE_LOCK", and
     * also any other permission whose name ends in wake_lock.
     */
    private fun hasPermission(app: InstalledApp, suffix: String): Boolean {
        val normalized = suffix.lowercase()
        return app.permissions.any { permission ->
            val p = permission.lowercase()
            p == normalized ||
                p == "android.permission.$normalized" ||
                p.endsWith(".$normalized") ||
                p.endsWith(normalized)
        }
    }
}
