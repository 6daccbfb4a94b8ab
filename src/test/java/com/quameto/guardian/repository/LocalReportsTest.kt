package com.quameto.guardian.repository

import android.database.sqlite.SQLiteDatabase
import com.quameto.guardian.awaitScan
import com.quameto.guardian.awaitState
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.installedApp
import com.quameto.guardian.scanner.RiskEngine
import com.quameto.guardian.scanner.ScannedApp
import com.quameto.guardian.startDevice
import com.quameto.guardian.stubs.DeviceApp
import com.quameto.guardian.stubs.DeviceStandIn
import com.quameto.guardian.ui.GuardianViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5, 6, 7, 10 and 15: reports kept in Room, the local memory they feed, the upgrade. */
@RunWith(RobolectricTestRunner::class)
class LocalReportsTest {
    private val context = startDevice()
    private val dao get() = FenixGuardianDatabase.getInstance(context).reportDao()

    private fun openScreen(): Pair<GuardianViewModel, ScannedApp> {
        DeviceStandIn.install(context, DeviceApp("com.example.wallpaper", "Wallpapers HD", installer = "com.unknown.store"))
        val viewModel = GuardianViewModel(context)
        return viewModel to viewModel.awaitScan().apps.single()
    }

    @Test
    fun reportIsKeptWithItsStepsAndCounted() = runBlocking {
        val (viewModel, app) = openScreen()
        viewModel.reportSuspicious(app)
        val state = viewModel.awaitState("the report") { it.pendingCount == 1 }
        assertTrue(state.message, state.message.startsWith("Guardado local."))

        val row = dao.recent().single()
        assertEquals("USER_REPORTED_SUSPICIOUS" to "USER_REPORTED", row.reportType to row.actionTaken)
        assertEquals("[]", row.symptomsJson)
        assertTrue(row.evidenceTagsJson.contains("\"ADB_REVISION\""))
        assertTrue(row.notes!!.contains("Pasos recomendados FÉNIX:\n1. Revisar con el cliente si reconoce esta app.\n2. "))
        assertEquals(1, dao.getReputation("com.example.wallpaper")!!.localDetections)
    }

    @Test
    fun recognisingCountsNoDetection() = runBlocking {
        val (viewModel, app) = openScreen()
        viewModel.markRecognized(app)
        viewModel.awaitState("the report") { it.pendingCount == 1 }
        assertEquals("USER_RECOGNIZED", dao.recent().single().actionTaken)
        assertEquals(0, dao.getReputation("com.example.wallpaper")!!.localDetections)
    }

    @Test
    fun uninstallIsReportedOnlyWhenTheAppIsGone() = runBlocking {
        val (viewModel, app) = openScreen()
        viewModel.onUninstallResult(app, stillInstalled = true)
        assertEquals("La aplicación continúa instalada.", viewModel.uiState.value.message)
        assertEquals(0, dao.pendingCount())

        val before = viewModel.uiState.value.lastScanMillis!!
        Thread.sleep(5)
        viewModel.onUninstallResult(app, stillInstalled = false)
        viewModel.awaitScan(before)
        val row = dao.recent().single()
        assertEquals("UNINSTALLED", row.actionTaken)
        assertTrue(row.uninstalledAt != null)
        assertEquals(1, dao.getReputation("com.example.wallpaper")!!.localUninstalls)
    }

    @Test
    fun earlierReportsChangeTheNextScan() {
        val (viewModel, app) = openScreen()
        repeat(3) { done ->
            viewModel.reportSuspicious(app)
            viewModel.awaitState("report ${done + 1}") { it.pendingCount == done + 1 }
        }
        val before = viewModel.uiState.value.lastScanMillis!!
        Thread.sleep(5)
        viewModel.scan()
        val risk = viewModel.awaitScan(before).apps.single().risk
        assertTrue(risk.evidenceTags.containsAll(listOf("MEMORIA_LOCAL_FENIX", "SOSPECHOSA_LOCAL_FENIX")))
        assertEquals(app.risk.score + 12, risk.score)
    }

    @Test
    fun localStatusRules() = runBlocking {
        val repository = GuardianRepository(context)
        fun scanned(packageName: String, cert: String) =
            installedApp(packageName, installer = "com.unknown.store", certSha256 = cert).let { ScannedApp(it, RiskEngine.calculate(it)) }
        fun status(packageName: String) = runBlocking { dao.getReputation(packageName)!! }

        val wallpaper = scanned("com.example.wallpaper", "AA")
        assertTrue(wallpaper.risk.score < 70)
        repository.reportSuspiciousApp(wallpaper, emptySet())
        repository.reportSuspiciousApp(wallpaper, emptySet())
        assertEquals("EN_OBSERVACION_LOCAL", status("com.example.wallpaper").status)
        repository.reportSuspiciousApp(wallpaper, emptySet())
        assertEquals("SOSPECHOSA_LOCAL", status("com.example.wallpaper").status)

        // Another signer is another identity: the counters start again.
        repository.reportSuspiciousApp(scanned("com.example.wallpaper", "BB"), emptySet())
        assertEquals("EN_OBSERVACION_LOCAL" to 1, status("com.example.wallpaper").let { it.status to it.localDetections })

        val adware = scanned("com.ifg.shineboot", "CC")
        repeat(4) { repository.reportUninstalledApp(adware, emptySet()) }
        assertEquals("SOSPECHOSA_LOCAL", status("com.ifg.shineboot").status)
        repository.reportUninstalledApp(adware, emptySet())
        assertEquals("BLACKLIST_LOCAL" to 5, status("com.ifg.shineboot").let { it.status to it.localUninstalls })
    }

    @Test
    fun versionOneDatabaseIsUpgraded() = runBlocking {
        val file = context.getDatabasePath("fenix_guardian.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE adware_reports (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, packageName TEXT NOT NULL, " +
                    "appName TEXT NOT NULL, versionName TEXT, installerPackage TEXT, riskScore INTEGER NOT NULL, " +
                    "riskLevel TEXT NOT NULL, reasonsJson TEXT NOT NULL, reportType TEXT NOT NULL, technician TEXT NOT NULL, " +
                    "empresaId TEXT NOT NULL, sucursalId TEXT NOT NULL, deviceBrand TEXT NOT NULL, deviceModel TEXT NOT NULL, " +
                    "androidVersion TEXT NOT NULL, detectedAt INTEGER NOT NULL, uninstalledAt INTEGER, notes TEXT, " +
                    "syncedToServer INTEGER NOT NULL, serverReportId INTEGER, createdAt INTEGER NOT NULL)"
            )
            db.execSQL(
                "INSERT INTO adware_reports (packageName, appName, riskScore, riskLevel, reasonsJson, reportType, technician, " +
                    "empresaId, sucursalId, deviceBrand, deviceModel, androidVersion, detectedAt, syncedToServer, createdAt) " +
                    "VALUES ('com.old.app', 'Old', 40, 'Sospechosa', '[]', 'USER_REPORTED_SUSPICIOUS', 'ANDROID_CLIENT', " +
                    "'10', '6', 'brand', 'model', '9', 1, 0, 1)"
            )
            db.version = 1
        }

        val row = dao.recent().single()
        assertEquals("com.old.app", row.packageName)
        assertEquals(listOf("DETECTED", "EN_OBSERVACION", "[]"), listOf(row.actionTaken, row.technicianVerdict, row.permissionsJson))
        assertEquals(0L, row.firstInstallTime)
        assertEquals(emptyList<Any>(), dao.topReputation())
        assertEquals(2, FenixGuardianDatabase.getInstance(context).openHelper.readableDatabase.version)
    }
}
