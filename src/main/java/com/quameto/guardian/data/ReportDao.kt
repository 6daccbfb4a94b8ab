/*
 * Declares the Room queries for reports and reputation. Reports are inserted, listed newest first,
 * and stay queued for server sync until markSynced flags them. Reputation rows are read by package
 * and upserted.
 */
package com.quameto.guardian.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReportDao {
    /**
     * REPLACE deletes any conflicting row before inserting; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(report: ReportEntity): Long

    @Query("SELECT * FROM adware_reports ORDER BY detectedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int = 100): List<ReportEntity>

    @Query("SELECT * FROM app_reputation_cache WHERE packageName = :packageName LIMIT 1")
    suspend fun getReputation(packageName: String): LocalReputationEntity?

    @Query("SELECT * FROM app_reputation_cache WHERE packageName IN (:packageNames)")
    suspend fun getReputations(packageNames: List<String>): List<LocalReputationEntity>

    @Query("SELECT * FROM app_reputation_cache ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun topReputation(limit: Int = 100): List<LocalReputationEntity>

    /**
     * REPLACE makes this a whole-row upsert by packageName, so the counters are overwritten rather
     * than added to.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReputation(reputation: LocalReputationEntity)

    /**
     * A null serverId still marks the row synced; an unknown localId updates nothing.
     */
    @Query("UPDATE adware_reports SET syncedToServer = 1, serverReportId = :serverId WHERE id = :localId")
    suspend fun markSynced(localId: Long, serverId: Long?)

    /**
     * Oldest first, so pending reports are returned in detection order.
     */
    @Query("SELECT * FROM adware_reports WHERE syncedToServer = 0 ORDER BY detectedAt ASC")
    suspend fun pendingSync(): List<ReportEntity>

    @Query("SELECT COUNT(*) FROM adware_reports WHERE syncedToServer = 0")
    suspend fun pendingCount(): Int
}
