/*
 * Ranks installed apps by risk and records user actions on apps as reports. Analysis reads
 * per-package reputation from the Room DAO and, when the build token passes safeGuardianToken,
 * from the server. It feeds both, with the symptoms, into RiskEngine and sorts the results. Each
 * user action goes through createLocalReportAndSync: it inserts a ReportEntity, recounts the
 * package's local reputation row, then posts the report. A failed post leaves the row unmarked as
 * synced, and syncPending can resend it. On the read paths, database and network failures give
 * empty maps instead of throwing.
 */
package com.quameto.guardian.repository

import android.content.Context
import android.os.Build
import com.quameto.guardian.BuildConfig
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.data.LocalReputationEntity
import com.quameto.guardian.data.ReportEntity
import com.quameto.guardian.network.ApiClient
import com.quameto.guardian.network.GuardianReportRequest
import com.quameto.guardian.network.GuardianReputationAppRequest
import com.quameto.guardian.network.GuardianReputationRequest
import com.quameto.guardian.scanner.GuardianSymptom
import com.quameto.guardian.scanner.InstalledApp
import com.quameto.guardian.scanner.LocalReputationSnapshot
import com.quameto.guardian.scanner.RiskContext
import com.quameto.guardian.scanner.RiskEngine
import com.quameto.guardian.scanner.ScannedApp
import com.quameto.guardian.scanner.ServerReputation
import com.google.gson.Gson

class GuardianRepository(context: Context) {

    /**
     * DAO shared by report inserts, sync marking and the local reputation reads and upserts.
     */
    private val dao = FenixGuardianDatabase.getInstance(context).reportDao()
    /**
     * Turns list fields and symptoms into the JSON string columns of ReportEntity.
     */
    private val gson = Gson()

    /**
     * Consulta la reputación local (Room) y la del servidor, calcula el riesgo
     * con RiskEngine + RiskContext y ordena por score, confianza y nombre.
     */
    suspend fun analyzeAppsWithFenixBrain(
        apps: List<InstalledApp>,
        symptoms: Set<GuardianSymptom> = emptySet()
    ): List<ScannedApp> {

        // Local lookup runs before the server call. Both fall back to empty maps, so with no rows
        // and no token every app is still scored, just with empty reputation maps.
        val localReputation = fetchLocalReputations(apps)
        val serverReputation = fetchServerReputations(apps)

        val riskContext = RiskContext(
            symptoms,
            serverReputation,
            localReputation
        )

        val scanned = apps.map { app ->
            ScannedApp(
                installedApp = app,
                risk = RiskEngine.calculate(
                    app,
                    riskContext
                )
            )
        }

        // Highest score first. Equal scores go to higher confidence, then to the app name compared
        // in lowercase, so "Alpha" sorts before "beta" whatever their case.
        return scanned.sortedWith(
            compareByDescending<ScannedApp> { it.risk.score }
                .thenByDescending { it.risk.confidence }
                .thenBy { it.installedApp.appName.lowercase() }
        )
    }

    /**
     * Recalcula el riesgo de apps ya escaneadas con la reputación actual.
     */
    suspend fun enrichWithServerReputation(
        scannedApps: List<ScannedApp>,
        symptoms: Set<GuardianSymptom> = emptySet()
    ): List<ScannedApp> {
        // Only each entry's InstalledApp is kept. The previous risk is dropped, and local and
        // server reputation are both fetched again.
        val apps = scannedApps.map { it.installedApp }
        return analyzeAppsWithFenixBrain(apps, symptoms)
    }

    private suspend fun fetchLocalReputations(
        apps: List<InstalledApp>
    ): Map<String, LocalReputationSnapshot> {

        // Blank package names are skipped and duplicates removed, so the DAO query gets each
        // package once. If nothing is left, the database is not queried.
        val packages = apps.map { it.packageName }
            .filter { it.isNotBlank() }
            .distinct()

        if (packages.isEmpty()) return emptyMap()

        // Any failure while reading or mapping rows returns an empty map, so scoring continues
        // without local reputation.
        return runCatching {
            val result: MutableMap<String, LocalReputationSnapshot> = LinkedHashMap()
            dao.getReputations(packages).forEach { rep ->
                val snapshot = LocalReputationSnapshot(
                    rep.packageName,
                    rep.appName,
                    rep.certSha256,
                    rep.localDetections,
                    rep.localUninstalls,
                    rep.falsePositiveCount,
                    rep.safeMarkedCount,
                    rep.lastRiskScore,
                    rep.status
                )
                // Se indexa también en minúsculas para búsquedas sin distinguir mayúsculas
                result[rep.packageName] = snapshot
                // For a name already in lowercase both writes hit the same key, so the map may
                // hold fewer than two entries per row.
                result[rep.packageName.lowercase()] = snapshot
            }
            result
        }.getOrElse { emptyMap() }
    }

    suspend fun fetchServerReputations(
        apps: List<InstalledApp>
    ): Map<String, ServerReputation> {

        // The token is checked first. With no usable token, no request is built; an empty app list
        // also returns early.
        val token = safeGuardianToken() ?: return emptyMap()
        if (apps.isEmpty()) return emptyMap()

        return runCatching {
            // Fixed client values plus the device data from Build, with null Build strings sent as
            // empty strings.
            val request = GuardianReputationRequest(
                "10",
                "6",
                "ANDROID_CLIENT",
                Build.BRAND.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
                Build.MODEL.orEmpty(),
                Build.VERSION.RELEASE.orEmpty(),
                Build.VERSION.SDK_INT,
                apps.map {
                    GuardianReputationAppRequest(
                        it.packageName,
                        it.appName,
                        it.versionName,
                        it.versionCode,
                        it.installerPackage,
                        it.certSha256,
                        it.targetSdk,
                        it.isSystemApp,
                        it.isLaunchable
                    )
                }
            )

            val response = ApiClient.api.getReputation(
                token,
                request
            )

            val body = response.body()

            // An HTTP error, a missing body or body.ok false all give an empty map, as a thrown
            // exception does through getOrElse.
            if (!response.isSuccessful || body == null || !body.ok) {
                emptyMap<String, ServerReputation>()
            } else {
                // One map holds several keys per reputation: the trimmed package name and its
                // lowercase form, plus the trimmed certificate hash as given and in lowercase. A
                // later entry with the same key overwrites an earlier one, so two packages sharing
                // a certificate leave the hash key on the last one.
                buildMap<String, ServerReputation> {
                    body.reputations.forEach { remote ->
                        val reputation = ServerReputation(
                            remote.package_name,
                            remote.app_name,
                            remote.cert_sha256,
                            remote.status,
                            remote.reputation_score,
                            remote.max_risk_score,
                            remote.detections_count,
                            remote.uninstalls_count,
                            remote.confirmed_count,
                            remote.false_positive_count,
                            remote.marked_safe_count,
                            remote.notes
                        )

                        // The ServerReputation keeps the untrimmed name; only the key is trimmed.
                        // A blank name adds no package keys, but its certificate keys can still be
                        // added.
                        val packageName = remote.package_name.trim()

                        if (packageName.isNotBlank()) {
                            put(packageName, reputation)
                            put(packageName.lowercase(), reputation)
                        }

                        remote.cert_sha256
                            ?.takeIf { it.isNotBlank() }
                            ?.let { certSha256 ->
                                put(certSha256.trim(), reputation)
                                put(certSha256.trim().lowercase(), reputation)
                            }
                    }
                }
            }
        }.getOrElse { emptyMap() }
    }

    suspend fun reportUninstalledApp(
        scannedApp: ScannedApp,
        symptoms: Set<GuardianSymptom>,
        notes: String? = null
    ): SyncResult {

        // Only this action sets uninstalledAt and uses actionTaken UNINSTALLED. That is what makes
        // updateLocalReputation count an uninstall.
        return createLocalReportAndSync(
            scannedApp = scannedApp,
            symptoms = symptoms,
            reportType = "USER_UNINSTALLED_SUSPECT",
            actionTaken = "UNINSTALLED",
            technicianVerdict = "SIN_VEREDICTO_TECNICO",
            uninstalledAt = System.currentTimeMillis(),
            notes = notes ?: "El usuario desinstaló una aplicación sospechosa desde FÉNIX Guardián. Pendiente de verificación técnica."
        )
    }

    suspend fun reportSuspiciousApp(
        scannedApp: ScannedApp,
        symptoms: Set<GuardianSymptom>,
        notes: String? = null
    ): SyncResult {

        return createLocalReportAndSync(
            scannedApp = scannedApp,
            symptoms = symptoms,
            reportType = "USER_REPORTED_SUSPICIOUS",
            actionTaken = "USER_REPORTED",
            technicianVerdict = "SIN_VEREDICTO_TECNICO",
            uninstalledAt = null,
            notes = notes ?: "El usuario solicitó revisión de esta aplicación desde FÉNIX Guardián."
        )
    }

    suspend fun markAppAsRecognizedByUser(
        scannedApp: ScannedApp,
        symptoms: Set<GuardianSymptom>,
        notes: String? = null
    ): SyncResult {

        // USER_RECOGNIZED adds no detection in updateLocalReputation. It also raises neither the
        // false-positive count nor the safe-mark count.
        return createLocalReportAndSync(
            scannedApp = scannedApp,
            symptoms = symptoms,
            reportType = "USER_RECOGNIZED_APP",
            actionTaken = "USER_RECOGNIZED",
            technicianVerdict = "SIN_VEREDICTO_TECNICO",
            uninstalledAt = null,
            notes = notes ?: "El usuario indicó que reconoce la aplicación. Esto no equivale a un falso positivo técnico."
        )
    }

    @Deprecated("La app de cliente no puede emitir veredictos técnicos. Usa markAppAsRecognizedByUser().")
    suspend fun markAppAsSafe(
        scannedApp: ScannedApp,
        symptoms: Set<GuardianSymptom>,
        notes: String? = null
    ): SyncResult {
        // Pure delegation, so a call records a USER_RECOGNIZED action, never MARKED_SAFE.
        return markAppAsRecognizedByUser(
            scannedApp = scannedApp,
            symptoms = symptoms,
            notes = notes
        )
    }

    suspend fun syncPending(): SyncResult {
        // Reports are sent one at a time in the order the DAO returns them. A failure is counted
        // and the loop goes on to the next report.
        val pending = dao.pendingSync()
        var ok = 0
        var fail = 0
        var lastMessage = "Sin pendientes"

        pending.forEach { report ->
            val result = syncOne(report)
            if (result.ok) ok++ else fail++
            lastMessage = result.message
        }

        // ok is true only when no report failed. Example: three pending with one failure gives
        // "Sincronizados: 2. Pendientes con error: 1." followed by the last report's message. With
        // none pending, the result is ok, with zero counts and "Sin pendientes".
        return SyncResult(
            ok = fail == 0,
            message = "Sincronizados: $ok. Pendientes con error: $fail. $lastMessage"
        )
    }

    suspend fun pendingCount(): Int = dao.pendingCount()

    private suspend fun createLocalReportAndSync(
        scannedApp: ScannedApp,
        symptoms: Set<GuardianSymptom>,
        reportType: String,
        actionTaken: String,
        technicianVerdict: String,
        uninstalledAt: Long?,
        notes: String?
    ): SyncResult {

        val app = scannedApp.installedApp
        val risk = scannedApp.risk
        val now = System.currentTimeMillis()

        // Example: notes " x " and steps [a, b] give "x", a blank line, "Pasos recomendados
        // FÉNIX:", then "1. a" and "2. b", each on its own line. With blank notes and no steps the
        // result is null.
        val mergedNotes = buildString {
            if (!notes.isNullOrBlank()) {
                append(notes.trim())
            }

            if (risk.recommendedSteps.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append("Pasos recomendados FÉNIX:\n")
                risk.recommendedSteps.forEachIndexed { index, step ->
                    append("${index + 1}. $step\n")
                }
            }
        }.takeIf { it.isNotBlank() }

        // Id 0L lets the database assign one. Symptoms are stored by enum name inside a JSON
        // array.
        val report = ReportEntity(
            0L,
            app.packageName,
            app.appName,
            app.versionName,
            app.versionCode,
            app.installerPackage,
            app.certSha256,
            app.targetSdk,
            app.firstInstallTime,
            app.lastUpdateTime,
            app.lastTimeUsed,
            app.totalForegroundMs,
            gson.toJson(app.permissions),
            gson.toJson(app.grantedDangerousPermissions),
            gson.toJson(app.specialSignals),
            risk.score,
            risk.technicalScore,
            risk.confidence,
            risk.level.label,
            gson.toJson(risk.reasons),
            gson.toJson(risk.evidenceTags),
            gson.toJson(symptoms.map { it.name }),
            reportType,
            actionTaken,
            technicianVerdict,
            "ANDROID_CLIENT",
            "10",
            "6",
            Build.BRAND.orEmpty(),
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty(),
            Build.VERSION.RELEASE.orEmpty(),
            Build.VERSION.SDK_INT,
            now,
            uninstalledAt,
            mergedNotes,
            false
        )

        val id = dao.insert(report)
        // The copy carries the generated id so syncOne can mark this exact row as synced.
        val insertedReport = report.copy(id = id)

        // Reputation is recounted before the network call, so it reflects the action even when
        // sync fails.
        updateLocalReputation(insertedReport)

        return syncOne(insertedReport)
    }

    private suspend fun updateLocalReputation(report: ReportEntity) {
        var existing = dao.getReputation(report.packageName)

        // Solo se reutiliza la reputación guardada si el certificado coincide
        if (!existing?.certSha256.isNullOrBlank() && !report.certSha256.isNullOrBlank()) {
            // When both hashes are present, a mismatch (trimmed, case ignored) drops the stored
            // row, so all counters restart from zero.
            if (!existing.certSha256.trim().equals(report.certSha256.trim(), ignoreCase = true)) {
                existing = null
            }
        } else if (existing?.certSha256.isNullOrBlank() != report.certSha256.isNullOrBlank()) {
            // If exactly one side has no hash, the counters also restart. The stored row is reused
            // only when both hashes are blank or both match.
            existing = null
        }

        val isUninstall = report.actionTaken == "UNINSTALLED"
        val isMarkedSafe = report.actionTaken == "MARKED_SAFE"
        val isUserRecognized = report.actionTaken == "USER_RECOGNIZED"

        // A FALSO_POSITIVO verdict counts only when the action is not MARKED_SAFE, so one report
        // never raises both the false-positive and safe-mark counts.
        val isFalsePositive = report.technicianVerdict == "FALSO_POSITIVO" && !isMarkedSafe
        val isConfirmedByTechnician = report.technicianVerdict == "CONFIRMADA_POR_TECNICO"

        // Every action except MARKED_SAFE and USER_RECOGNIZED counts as a detection. Each counter
        // grows by at most one per report.
        val detections = (existing?.localDetections ?: 0) + if (!isMarkedSafe && !isUserRecognized) 1 else 0
        val uninstalls = (existing?.localUninstalls ?: 0) + if (isUninstall) 1 else 0
        val falsePositives = (existing?.falsePositiveCount ?: 0) + if (isFalsePositive) 1 else 0
        val markedSafe = (existing?.safeMarkedCount ?: 0) + if (isMarkedSafe) 1 else 0

        // The first matching rule wins. Examples: 5 uninstalls at score 76 gives BLACKLIST_LOCAL.
        // No uninstalls with 3 safe marks gives WHITELIST_LOCAL. 2 detections at score 60 gives
        // EN_OBSERVACION_LOCAL, while 2 detections at score 70 falls through to SOSPECHOSA_LOCAL.
        val status = when {
            isConfirmedByTechnician && uninstalls >= 3 && report.riskScore >= 80 -> "BLACKLIST_LOCAL"
            uninstalls >= 5 && report.riskScore >= 75 -> "BLACKLIST_LOCAL"
            uninstalls == 0 && (falsePositives >= 3 || markedSafe >= 3) -> "WHITELIST_LOCAL"
            detections < 3 && report.riskScore < 70 -> "EN_OBSERVACION_LOCAL"
            else -> "SOSPECHOSA_LOCAL"
        }

        // The whole row is written from this report. Name, certificate and last score replace any
        // earlier values.
        dao.upsertReputation(
            LocalReputationEntity(
                packageName = report.packageName,
                appName = report.appName,
                certSha256 = report.certSha256,
                localDetections = detections,
                localUninstalls = uninstalls,
                falsePositiveCount = falsePositives,
                safeMarkedCount = markedSafe,
                lastRiskScore = report.riskScore,
                status = status
            )
        )
    }

    private suspend fun syncOne(report: ReportEntity): SyncResult {

        val token = safeGuardianToken()

        // Without a usable token nothing is sent. The report stays stored unsynced and the caller
        // gets a failure.
        if (token == null) {
            return SyncResult(
                ok = false,
                message = "Guardado local. Falta configurar FENIX_GUARDIAN_TOKEN seguro."
            )
        }

        return runCatching {

            val request = GuardianReportRequest(
                report.empresaId,
                report.sucursalId,
                report.technician,
                report.reportType,
                report.actionTaken,
                report.technicianVerdict,
                report.packageName,
                report.appName,
                report.versionName,
                report.versionCode,
                report.installerPackage,
                report.certSha256,
                report.targetSdk,
                report.firstInstallTime,
                report.lastUpdateTime,
                report.lastTimeUsed,
                report.totalForegroundMs,
                report.permissionsJson,
                report.dangerousPermissionsJson,
                report.specialSignalsJson,
                report.riskScore,
                report.technicalScore,
                report.confidence,
                report.riskLevel,
                report.reasonsJson,
                report.evidenceTagsJson,
                report.symptomsJson,
                report.deviceBrand,
                report.deviceManufacturer,
                report.deviceModel,
                report.androidVersion,
                report.sdkInt,
                report.detectedAt,
                report.uninstalledAt,
                report.notes,
                "FENIX_GUARDIAN_V7_AUTO_PROTECTION_COMPAT",
                null,
                "ANDROID_CLIENT",
                3
            )

            val response = ApiClient.api.createReport(
                token,
                request
            )

            val body = response.body()

            // A non-2xx status, an empty body or ok false returns a failure with the HTTP code and
            // message. The row is not marked synced.
            if (!response.isSuccessful || body == null || !body.ok) {
                return@runCatching SyncResult(
                    ok = false,
                    message = "Guardado local. FÉNIX respondió: ${response.code()} ${response.message()}"
                )
            }

            // Links the local row to the server's id. This is reached only after an accepted
            // response.
            dao.markSynced(report.id, body.id)

            SyncResult(
                ok = true,
                message = body.message ?: "Denuncia guardada en FÉNIX"
            )

        }.getOrElse { e ->
            SyncResult(
                ok = false,
                message = "Guardado local. No se pudo sincronizar: ${e.message ?: e.javaClass.simpleName}"
            )
        }
    }

    /**
     * Returns the trimmed build token, or null when it is blank, shorter than 16 characters, or
     * equal (case ignored) to one of three fixed literals. A 15-character value, for example,
     * returns null, which disables both the reputation fetch and report sync.
     */
    private fun safeGuardianToken(): String? {
        // Sin token configurado (FENIX_GUARDIAN_TOKEN vacío) la sincronización queda desactivada
        val token = BuildConfig.FENIX_GUARDIAN_TOKEN.trim()

        return when {
            token.isBlank() -> null
            token.length < 16 -> null
            token.equals("CAMBIAR_TOKEN_SEGURO", ignoreCase = true) -> null
            token.equals("CHANGE_ME", ignoreCase = true) -> null
            token.equals("TOKEN", ignoreCase = true) -> null
            else -> token
        }
    }
}
