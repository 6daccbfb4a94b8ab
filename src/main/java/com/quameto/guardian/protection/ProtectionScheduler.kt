/*
 * Queues ProtectionWorker runs through WorkManager as a unique hourly job with a fixed trigger
 * label and a unique one-off job that carries the caller's trigger. Both pass their label as input
 * data under KEY_TRIGGER.
 */
package com.quameto.guardian.protection

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object ProtectionScheduler {
    const val KEY_TRIGGER = "trigger"
    private const val PERIODIC_WORK_NAME = "fenix_guardian_periodic_protection"
    private const val IMMEDIATE_WORK_NAME = "fenix_guardian_immediate_protection"
    private const val FALLBACK_INTERVAL_HOURS = 1L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        // One hour is above WorkManager's 15-minute minimum period, and a run waits while battery
        // or storage is low.
        val request = PeriodicWorkRequestBuilder<ProtectionWorker>(
            FALLBACK_INTERVAL_HOURS,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setInputData(workDataOf(KEY_TRIGGER to "PERIODIC_FALLBACK"))
            .build()
        // UPDATE keeps an existing schedule and its timing while applying this request's
        // constraints and data, so calling this on every start does not restart the hour.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        // Records in the store that the periodic job is queued.
        ProtectionStore(appContext).markScheduled(true)
    }

    fun enqueueImmediate(context: Context, trigger: String) {
        val request = OneTimeWorkRequestBuilder<ProtectionWorker>()
            .setInputData(workDataOf(KEY_TRIGGER to trigger))
            .build()
        // REPLACE cancels a pending or running immediate job, so a burst of triggers leaves only
        // the latest one.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
