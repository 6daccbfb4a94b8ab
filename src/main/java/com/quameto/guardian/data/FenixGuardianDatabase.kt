package com.quameto.guardian.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must match the end version of the registered migrations; a version 1 file with no
 * migration path makes Room throw on open, since no fallback is configured.
 */
@Database(
    entities = [ReportEntity::class, LocalReputationEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class FenixGuardianDatabase : RoomDatabase() {
    abstract fun reportDao(): ReportDao

    companion object {
        @Volatile private var INSTANCE: FenixGuardianDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns must match LocalReputationEntity in name, type, nullability and
                // primary key, or Room's post-migration schema check throws; IF NOT EXISTS lets
                // this step rerun on a file that already has the table.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `app_reputation_cache` (
                        `packageName` TEXT NOT NULL,
                        `appName` TEXT,
                        `certSha256` TEXT,
                        `localDetections` INTEGER NOT NULL,
                        `localUninstalls` INTEGER NOT NULL,
                        `falsePositiveCount` INTEGER NOT NULL,
                        `safeMarkedCount` INTEGER NOT NULL,
                        `lastRiskScore` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`packageName`)
                    )
                    """.trimIndent(),
                )
                // SQLite's ADD COLUMN adds one column per statement, so each new column gets its
                // own call.
                db.addColumnIfMissing("adware_reports", "versionCode", "INTEGER")
                db.addColumnIfMissing("adware_reports", "certSha256", "TEXT")
                db.addColumnIfMissing("adware_reports", "targetSdk", "INTEGER")
                // SQLite requires a non-null DEFAULT when adding a NOT NULL column to a populated
                // table, so old rows receive 0, '[]' or the quoted string, while nullable columns
                // such as versionCode stay null.
                db.addColumnIfMissing("adware_reports", "firstInstallTime", "INTEGER NOT NULL DEFAULT 0")
                db.addColumnIfMissing("adware_reports", "lastUpdateTime", "INTEGER NOT NULL DEFAULT 0")
                db.addColumnIfMissing("adware_reports", "lastTimeUsed", "INTEGER")
                db.addColumnIfMissing("adware_reports", "totalForegroundMs", "INTEGER")
                db.addColumnIfMissing("adware_reports", "permissionsJson", "TEXT NOT NULL DEFAULT '[]'")
                db.addColumnIfMissing("adware_reports", "dangerousPermissionsJson", "TEXT NOT NULL DEFAULT '[]'")
                db.addColumnIfMissing("adware_reports", "specialSignalsJson", "TEXT NOT NULL DEFAULT '[]'")
                db.addColumnIfMissing("adware_reports", "technicalScore", "INTEGER NOT NULL DEFAULT 0")
                db.addColumnIfMissing("adware_reports", "confidence", "INTEGER NOT NULL DEFAULT 0")
                db.addColumnIfMissing("adware_reports", "evidenceTagsJson", "TEXT NOT NULL DEFAULT '[]'")
                db.addColumnIfMissing("adware_reports", "symptomsJson", "TEXT NOT NULL DEFAULT '[]'")
                db.addColumnIfMissing("adware_reports", "actionTaken", "TEXT NOT NULL DEFAULT 'DETECTED'")
                db.addColumnIfMissing("adware_reports", "technicianVerdict", "TEXT NOT NULL DEFAULT 'EN_OBSERVACION'")
                db.addColumnIfMissing("adware_reports", "deviceManufacturer", "TEXT NOT NULL DEFAULT ''")
                db.addColumnIfMissing("adware_reports", "sdkInt", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getInstance(context: Context): FenixGuardianDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check, made under the lock, stops a thread that waited on the
                // lock from building a second instance; applicationContext keeps the singleton
                // from holding an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FenixGuardianDatabase::class.java,
                    "fenix_guardian.db",
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
        }

        private fun SupportSQLiteDatabase.addColumnIfMissing(
            tableName: String,
            columnName: String,
            definition: String,
        ) {
            // use closes the cursor even if reading throws; the set holds the current column names
            // of the table.
            val columns = query("PRAGMA table_info(`$tableName`)").use { cursor ->
                val names = mutableSetOf<String>()
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) names += cursor.getString(nameIndex)
                names
            }
            if (columnName !in columns) {
                execSQL("ALTER TABLE `$tableName` ADD COLUMN `$columnName` $definition")
            }
        }
    }
}
