/*
 * Runs the app-scan pipeline and the user's feedback actions for installed apps, and publishes all
 * results through one immutable UI state flow. On creation it schedules background protection
 * work, queues an immediate run, loads the stored protection status and starts a scan. A scan
 * works in ordered IO stages: a local scan with the selected symptoms as risk context, server
 * reputation enrichment, the pending-report count, then the protection baseline and state, and it
 * ends with one state update. The report, recognize, uninstall and sync actions call the
 * repository, re-read the pending count and show the repository's message. Toggling a symptom and
 * a confirmed uninstall both start a new scan.
 */
package com.quameto.guardian.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quameto.guardian.protection.ProtectionScheduler
import com.quameto.guardian.protection.ProtectionStore
import com.quameto.guardian.repository.GuardianRepository
import com.quameto.guardian.scanner.AppScanner
import com.quameto.guardian.scanner.GuardianSymptom
import com.quameto.guardian.scanner.RiskContext
import com.quameto.guardian.scanner.ScannedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GuardianViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val scanner = AppScanner(appContext)
    private val repository = GuardianRepository(appContext)
    private val protectionStore = ProtectionStore(appContext)

    /**
     * This is the only mutable state. Every method changes it through update, which applies a copy
     * atomically, so coroutines that finish close together do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(GuardianUiState())
    val uiState: StateFlow<GuardianUiState> = _uiState.asStateFlow()

    /**
     * The protection status is loaded before the scan, so the stored status can appear before the
     * longer scan finishes.
     */
    init {
        ProtectionScheduler.ensureScheduled(appContext)
        ProtectionScheduler.enqueueImmediate(appContext, "APP_OPEN")
        refreshProtectionStatus()
        scan()
    }

    fun scan() {
        // viewModelScope starts on the main dispatcher immediately, so scanning becomes true
        // before the first suspension and a second call returns here. Because of this, a toggle
        // made during a running scan does not start another scan.
        if (_uiState.value.scanning) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    scanning = true,
                    message = "Analizando aplicaciones y señales de riesgo…"
                )
            }

            try {
                // The symptom set is read once, so every stage of this scan uses the same
                // selection even if it changes mid-scan.
                val selected = _uiState.value.selectedSymptoms

                val baseline = withContext(Dispatchers.IO) {
                    scanner.scan(
                        includeSystemApps = false,
                        riskContext = RiskContext(selected)
                    )
                }

                val apps = withContext(Dispatchers.IO) {
                    repository.enrichWithServerReputation(
                        scannedApps = baseline,
                        symptoms = selected
                    )
                }

                val pending = withContext(Dispatchers.IO) {
                    repository.pendingCount()
                }

                val protection = withContext(Dispatchers.IO) {
                    // ensureBaseline runs before loadState, so the loaded state already includes
                    // the baseline for the apps just scanned.
                    protectionStore.ensureBaseline(apps)
                    protectionStore.loadState()
                }

                // Usage access counts as missing unless the first app confirms it is granted
                val accessMissing = apps.firstOrNull()?.installedApp?.usageStatsAccessGranted != true

                // One update clears the scanning flag and publishes the apps, count, timestamp and
                // protection state together.
                _uiState.update {
                    it.copy(
                        scanning = false,
                        message = if (accessMissing) {
                            "Análisis listo. Activa Acceso de uso para mejorar la detección de publicidad invasiva."
                        } else {
                            "Protección analizada. Monitor de uso disponible."
                        },
                        apps = apps,
                        pendingCount = pending,
                        lastScanMillis = System.currentTimeMillis(),
                        autoProtection = protection
                    )
                }
            } catch (error: Exception) {
                // Only the flag and the message change here, so the apps and counts from the
                // previous successful scan stay visible. The message falls back to the exception's
                // class name when the exception has no message.
                _uiState.update {
                    it.copy(
                        scanning = false,
                        message = "No pudimos completar el análisis: ${error.message ?: error.javaClass.simpleName}"
                    )
                }
            }
        }
    }

    /**
     * This method only replaces autoProtection and leaves the scan results and the message
     * untouched.
     */
    fun refreshProtectionStatus() {
        viewModelScope.launch {
            val protection = withContext(Dispatchers.IO) {
                protectionStore.loadState()
            }
            _uiState.update { it.copy(autoProtection = protection) }
        }
    }

    /**
     * An immediate protection run is queued only when permission is granted. The status is
     * refreshed in either case.
     */
    fun onNotificationPermissionResult(granted: Boolean) {
        if (granted) {
            ProtectionScheduler.enqueueImmediate(appContext, "NOTIFICATION_PERMISSION_GRANTED")
        }
        refreshProtectionStatus()
    }

    /**
     * This flips the symptom's membership. For example, with {A} selected, toggling A gives {} and
     * toggling B gives {A, B}. A rescan follows so the risk context uses the new set.
     */
    fun toggleSymptom(symptom: GuardianSymptom) {
        _uiState.update { state ->
            val selected = if (state.selectedSymptoms.contains(symptom)) {
                state.selectedSymptoms - symptom
            } else {
                state.selectedSymptoms + symptom
            }
            state.copy(selectedSymptoms = selected)
        }
        scan()
    }

    fun syncPending() {
        viewModelScope.launch {
            // The sync runs before the count, so the count reflects what is still pending after
            // the sync.
            val result = withContext(Dispatchers.IO) { repository.syncPending() }
            val pending = withContext(Dispatchers.IO) { repository.pendingCount() }
            _uiState.update {
                it.copy(message = result.message, pendingCount = pending)
            }
        }
    }

    /**
     * The symptoms are read when the IO block runs, not when the call is made.
     */
    fun reportSuspicious(app: ScannedApp) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.reportSuspiciousApp(
                    scannedApp = app,
                    symptoms = _uiState.value.selectedSymptoms,
                    notes = "El usuario solicitó revisión de esta aplicación desde FÉNIX Guardián."
                )
            }
            val pending = withContext(Dispatchers.IO) { repository.pendingCount() }
            _uiState.update {
                it.copy(message = result.message, pendingCount = pending)
            }
        }
    }

    fun markRecognized(app: ScannedApp) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.markAppAsRecognizedByUser(
                    scannedApp = app,
                    symptoms = _uiState.value.selectedSymptoms,
                    notes = "El usuario indicó que reconoce esta aplicación. Esto NO constituye un veredicto técnico."
                )
            }
            val pending = withContext(Dispatchers.IO) { repository.pendingCount() }
            _uiState.update { it.copy(message = result.message, pendingCount = pending) }
        }
    }

    /**
     * If the app is still installed, only a message is set and nothing is sent to the repository.
     */
    fun onUninstallResult(app: ScannedApp, stillInstalled: Boolean) {
        if (stillInstalled) {
            _uiState.update { it.copy(message = "La aplicación continúa instalada.") }
            return
        }

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.reportUninstalledApp(
                    scannedApp = app,
                    symptoms = _uiState.value.selectedSymptoms,
                    notes = "El usuario desinstaló la aplicación desde FÉNIX Guardián. Pendiente de veredicto técnico."
                )
            }
            val pending = withContext(Dispatchers.IO) { repository.pendingCount() }
            _uiState.update {
                it.copy(message = result.message, pendingCount = pending)
            }
            // The rescan rebuilds the app list after the removal has been reported.
            scan()
        }
    }
}
