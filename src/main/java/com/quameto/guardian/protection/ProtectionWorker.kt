/*
 * Runs one background protection pass: it scans installed apps, compares them with the stored
 * inventory, picks out risky apps, saves the outcome and notifies about alerts not yet notified.
 * The previous inventory is loaded before the new result is saved, and packages are marked
 * notified only after the notification is sent. Any thrown error is recorded in the store and
 * turns into a retry.
 */
package com.quameto.guardian.protection

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quameto.guardian.scanner.AppScanner
import com.quameto.guardian.scanner.RiskContext
import com.quameto.guardian.scanner.RiskLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProtectionWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = ProtectionStore(applicationContext)
        // Falls back to "BACKGROUND" when the input data carries no trigger.
        val trigger = inputData.getString(ProtectionScheduler.KEY_TRIGGER) ?: "BACKGROUND"

        store.recordWorkerStart(trigger)
        Log.i(TAG, "WORKER_START trigger=$trigger")

        try {
            val previousInventory = store.loadInventory()
            val apps = AppScanner(applicationContext).scan(false, RiskContext())
            val currentInventory = apps.map(PackageIdentity::from)
            val changes = ProtectionDiff.compare(previousInventory, currentInventory)
            val changedPackages = (changes.newPackages + changes.updatedPackages).toSet()
            // Level ALTA_AMENAZA or PROBABLE_ADWARE is enough; otherwise a score of 70 or more
            // qualifies, so a score of 75 counts whatever the level.
            val riskyApps = apps.filter {
                it.risk.level == RiskLevel.ALTA_AMENAZA ||
                    it.risk.level == RiskLevel.PROBABLE_ADWARE ||
                    it.risk.score >= HIGH_RISK_SCORE
            }
            // A risky app alerts if it scores 90 or more or changed in this scan; an unchanged app
            // scoring 75 is risky but raises no alert.
            val criticalAlerts = riskyApps.filter {
                it.risk.score >= CRITICAL_RISK_SCORE || it.installedApp.packageName in changedPackages
            }
            val newAlertCandidates = store.filterUnnotified(criticalAlerts)

            store.saveBackgroundResult(
                scannedApps = apps,
                changes = changes,
                alertPackages = criticalAlerts.map { it.installedApp.packageName },
                trigger = trigger
            )

            // Packages are marked only when a notification was actually sent.
            if (newAlertCandidates.isNotEmpty() && ProtectionNotifier.notificationsAllowed(applicationContext)) {
                ProtectionNotifier.notifyRisk(applicationContext, newAlertCandidates)
                store.markNotified(newAlertCandidates)
            }

            Log.i(
                TAG,
                "WORKER_OK trigger=$trigger new=${changes.newPackages.size} updated=${changes.updatedPackages.size} alerts=${criticalAlerts.size}"
            )
            Result.success()
        } catch (error: Throwable) {
            // Catching Throwable lets any failure be recorded, and retry asks WorkManager to run
            // the work again.
            val message = "${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            store.recordWorkerFailure(message)
            Log.e(TAG, "WORKER_ERROR trigger=$trigger $message", error)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FenixGuardian"
        private const val CRITICAL_RISK_SCORE = 90
        private const val HIGH_RISK_SCORE = 70
    }
}
