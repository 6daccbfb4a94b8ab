/*
 * Persists auto-protection data in one private SharedPreferences file: the last package inventory
 * as JSON, a JSON state snapshot, standalone diagnostic keys and the set of fingerprints already
 * notified. Some fields exist both in the snapshot and under their own keys. loadState merges
 * them, with the standalone keys winning, and saveState writes both copies of scheduled and
 * baselineReady. Receiver and worker bookkeeping is written only under its own keys, so it is read
 * back over whatever the snapshot holds.
 */
package com.quameto.guardian.protection

import android.content.Context
import android.content.SharedPreferences
import com.quameto.guardian.scanner.ScannedApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ProtectionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun loadInventory(): List<PackageIdentity> {
        val raw = prefs.getString(KEY_INVENTORY_JSON, null) ?: return emptyList()
        val type = object : TypeToken<List<PackageIdentity>>() {}.type
        // Unparseable JSON yields an empty list, and orEmpty covers Gson returning null for a
        // literal null, so a corrupt inventory reads the same as having no baseline.
        return runCatching { gson.fromJson<List<PackageIdentity>>(raw, type).orEmpty() }
            .getOrDefault(emptyList())
    }

    fun saveInventory(apps: List<ScannedApp>) {
        saveInventoryItems(apps.map { PackageIdentity.from(it) })
    }

    /**
     * baselineReady follows whether anything was stored, which keeps the standalone key in step
     * with the inventory.
     */
    fun saveInventoryItems(items: List<PackageIdentity>) {
        prefs.edit()
            .putString(KEY_INVENTORY_JSON, gson.toJson(items))
            .putBoolean(KEY_BASELINE_READY, items.isNotEmpty())
            .apply()
    }

    /**
     * Seeds the inventory only when none is stored; an empty apps list stores an empty inventory,
     * so a later call tries again.
     */
    fun ensureBaseline(apps: List<ScannedApp>) {
        if (loadInventory().isEmpty()) {
            saveInventory(apps)
            val state = loadState()
            saveState(
                state.copy(
                    baselineReady = apps.isNotEmpty(),
                    lastScannedApps = apps.size
                )
            )
        }
    }

    fun loadState(): AutoProtectionState {
        val raw = prefs.getString(KEY_STATE_JSON, null)
        // A missing or unreadable snapshot falls back to the default state; each standalone key
        // then overrides its field, and an absent key keeps the snapshot's value.
        val sharedState = raw?.let { runCatching { gson.fromJson(it, AutoProtectionState::class.java) }.getOrNull() }
        val state = sharedState ?: AutoProtectionState()
        return state.copy(
            scheduled = prefs.getBoolean(KEY_SCHEDULED, sharedState?.scheduled ?: false),
            baselineReady = prefs.getBoolean(KEY_BASELINE_READY, sharedState?.baselineReady ?: false),
            lastReceiverTrigger = prefs.getString(KEY_LAST_RECEIVER_TRIGGER, sharedState?.lastReceiverTrigger),
            lastReceiverEpochMs = prefs.getLongOrNull(KEY_LAST_RECEIVER_EPOCH_MS) ?: sharedState?.lastReceiverEpochMs,
            lastWorkerStartTrigger = prefs.getString(KEY_LAST_WORKER_START_TRIGGER, sharedState?.lastWorkerStartTrigger),
            lastWorkerStartEpochMs = prefs.getLongOrNull(KEY_LAST_WORKER_START_EPOCH_MS) ?: sharedState?.lastWorkerStartEpochMs,
            lastWorkerError = prefs.getString(KEY_LAST_WORKER_ERROR, sharedState?.lastWorkerError)
        )
    }

    /**
     * Writes the whole state, so callers load and copy first; otherwise unchanged snapshot fields
     * would reset to defaults.
     */
    fun saveState(state: AutoProtectionState) {
        prefs.edit()
            .putString(KEY_STATE_JSON, gson.toJson(state))
            .putBoolean(KEY_SCHEDULED, state.scheduled)
            .putBoolean(KEY_BASELINE_READY, state.baselineReady)
            .apply()
    }

    fun markScheduled(scheduled: Boolean) {
        val state = loadState()
        saveState(state.copy(scheduled = scheduled))
    }

    /**
     * commit writes synchronously, so the event is on disk before this call returns, whereas the
     * other writers use asynchronous apply.
     */
    fun recordReceiverEvent(trigger: String) {
        prefs.edit()
            .putString(KEY_LAST_RECEIVER_TRIGGER, trigger)
            .putLong(KEY_LAST_RECEIVER_EPOCH_MS, System.currentTimeMillis())
            .commit()
    }

    /**
     * Clearing the error here means a stored error was recorded after the latest recorded start.
     */
    fun recordWorkerStart(trigger: String) {
        prefs.edit()
            .putString(KEY_LAST_WORKER_START_TRIGGER, trigger)
            .putLong(KEY_LAST_WORKER_START_EPOCH_MS, System.currentTimeMillis())
            .remove(KEY_LAST_WORKER_ERROR)
            .apply()
    }

    /**
     * Messages are cut to 300 characters to keep the stored value small.
     */
    fun recordWorkerFailure(message: String) {
        prefs.edit()
            .putString(KEY_LAST_WORKER_ERROR, message.take(300))
            .apply()
    }

    /**
     * getLong needs a default, so contains tells a missing key apart from a stored 0.
     */
    private fun SharedPreferences.getLongOrNull(key: String): Long? {
        return if (contains(key)) getLong(key, 0L) else null
    }

    fun saveBackgroundResult(
        scannedApps: List<ScannedApp>,
        changes: ProtectionChanges,
        alertPackages: List<String>,
        trigger: String
    ) {
        val previous = loadState()
        // Counts keep full sizes while the lists keep at most 12 names each; for example, 20 new
        // packages give lastNewPackages 20 and 12 stored names.
        val next = previous.copy(
            scheduled = true,
            baselineReady = scannedApps.isNotEmpty(),
            lastProtectionEpochMs = System.currentTimeMillis(),
            lastTrigger = trigger,
            lastScannedApps = scannedApps.size,
            lastNewPackages = changes.newPackages.size,
            lastUpdatedPackages = changes.updatedPackages.size,
            lastAlertPackages = alertPackages.size,
            latestNewPackages = changes.newPackages.take(MAX_EVENT_PACKAGES),
            latestUpdatedPackages = changes.updatedPackages.take(MAX_EVENT_PACKAGES),
            latestAlertPackages = alertPackages.take(MAX_EVENT_PACKAGES)
        )
        // This scan becomes the inventory that the next comparison runs against.
        saveInventory(scannedApps)
        saveState(next)
    }

    /**
     * Fingerprints are tracked rather than package names, so an app whose fingerprint changes can
     * trigger an alert again.
     */
    fun filterUnnotified(scannedApps: List<ScannedApp>): List<ScannedApp> {
        val notified = prefs.getStringSet(KEY_NOTIFIED_FINGERPRINTS, emptySet()).orEmpty()
        return scannedApps.filter { app ->
            val fp = PackageIdentity.from(app).fingerprint()
            fp !in notified
        }
    }

    fun markNotified(scannedApps: List<ScannedApp>) {
        if (scannedApps.isEmpty()) return
        // The set returned by getStringSet must not be modified, so a mutable copy is made.
        val current = prefs.getStringSet(KEY_NOTIFIED_FINGERPRINTS, emptySet()).orEmpty().toMutableSet()
        scannedApps.forEach { current += PackageIdentity.from(it).fingerprint() }
        // The set is capped at 200 entries; beyond that, takeLast keeps the last 200 in the set's
        // iteration order.
        val trimmed = if (current.size > MAX_NOTIFIED_FINGERPRINTS) {
            current.toList().takeLast(MAX_NOTIFIED_FINGERPRINTS).toSet()
        } else current
        prefs.edit().putStringSet(KEY_NOTIFIED_FINGERPRINTS, trimmed).apply()
    }

    companion object {
        private const val PREFS_NAME = "fenix_guardian_auto_protection"
        private const val KEY_INVENTORY_JSON = "inventory_json"
        private const val KEY_STATE_JSON = "state_json"
        private const val KEY_SCHEDULED = "scheduled"
        private const val KEY_BASELINE_READY = "baseline_ready"
        private const val KEY_LAST_RECEIVER_TRIGGER = "last_receiver_trigger"
        private const val KEY_LAST_RECEIVER_EPOCH_MS = "last_receiver_epoch_ms"
        private const val KEY_LAST_WORKER_START_TRIGGER = "last_worker_start_trigger"
        private const val KEY_LAST_WORKER_START_EPOCH_MS = "last_worker_start_epoch_ms"
        private const val KEY_LAST_WORKER_ERROR = "last_worker_error"
        private const val MAX_EVENT_PACKAGES = 12
        private const val KEY_NOTIFIED_FINGERPRINTS = "notified_fingerprints"
        private const val MAX_NOTIFIED_FINGERPRINTS = 200
    }
}
