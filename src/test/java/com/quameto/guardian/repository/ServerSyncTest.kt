/*
 * Runs the repository and the view model against an in-process FenixServerStub on the port of the
 * configured base URL, with one app installed through DeviceStandIn. The first test sends a
 * report, has a second one refused with 401 and kept pending, then flushes it with syncPending.
 * The second test compares scan risk with the server running and with it stopped.
 */
package com.quameto.guardian.repository

import com.quameto.guardian.BuildConfig
import com.quameto.guardian.awaitScan
import com.quameto.guardian.awaitState
import com.quameto.guardian.data.FenixGuardianDatabase
import com.quameto.guardian.startDevice
import com.quameto.guardian.stubs.DeviceApp
import com.quameto.guardian.stubs.DeviceStandIn
import com.quameto.guardian.stubs.FenixServerStub
import com.quameto.guardian.scanner.AppScanner
import com.quameto.guardian.scanner.RiskLevel
import com.quameto.guardian.ui.GuardianViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 8 and 9: reports reach the server stand-in, and its reputations reach the scan. */
@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    private val context = startDevice()
    private val port = FenixServerStub.configuredPort()
    /**
     * A var because a test replaces the running stub on the same port. JUnit builds a new instance
     * for each test, so each test starts with a stub that holds no reports.
     */
    private var server = FenixServerStub(BuildConfig.FENIX_GUARDIAN_TOKEN, port).start()
    private val wallpapers = DeviceApp("com.example.wallpaper", "Wallpapers HD", installer = "com.unknown.store")

    @After
    fun stopServer() = server.stop()

    @Test
    fun reportsSyncAndWaitWhileTheServerRefuses() = runBlocking {
        DeviceStandIn.install(context, wallpapers)
        val app = AppScanner(context).scan().single()
        val repository = GuardianRepository(context)

        val sent = repository.reportSuspiciousApp(app, emptySet())
        assertTrue(sent.message, sent.ok)
        assertEquals("com.example.wallpaper", server.receivedReports.single().package_name)
        val row = FenixGuardianDatabase.getInstance(context).reportDao().recent().single()
        assertTrue(row.syncedToServer)
        // The stub numbers reports as the count it holds plus one, so the first report a fresh
        // stub receives gets id 1.
        assertEquals(1L, row.serverReportId)
        assertEquals(0, repository.pendingCount())

        // The old stub must release the port before another one can bind it.
        server.stop()
        // This stub answers 401 because the app's token differs from its own. Like the one started
        // below, it holds no reports, which is why the later sync is acknowledged as Denuncia 1.
        server = FenixServerStub("otro-token-del-servidor", port).start()
        val refused = repository.markAppAsRecognizedByUser(app, emptySet())
        assertFalse(refused.ok)
        assertTrue(refused.message, refused.message.startsWith("Guardado local. FÉNIX respondió: 401"))
        assertEquals(1, repository.pendingCount())

        server.stop()
        server = FenixServerStub(BuildConfig.FENIX_GUARDIAN_TOKEN, port).start()
        val synced = repository.syncPending()
        assertEquals("Sincronizados: 1. Pendientes con error: 0. Denuncia 1 recibida por FÉNIX.", synced.message)
        assertEquals(0, repository.pendingCount())
    }

    @Test
    fun serverReputationRaisesTheRiskOfAReportedApp() {
        DeviceStandIn.install(context, wallpapers)
        val viewModel = GuardianViewModel(context)
        val first = viewModel.awaitScan()
        val before = first.apps.single()
        assertFalse("REPUTACION_BACKEND_FENIX" in before.risk.evidenceTags)

        viewModel.reportSuspicious(before)
        // The stub's reply message starts with Denuncia, so this wait ensures the report is on the
        // server before the rescan asks for reputations.
        viewModel.awaitState("the report") { it.pendingCount == 0 && it.message.startsWith("Denuncia") }
        viewModel.scan()
        val withServer = viewModel.awaitScan(first.lastScanMillis!!).apps.single().risk
        assertTrue(withServer.evidenceTags.containsAll(listOf("REPUTACION_BACKEND_FENIX", "BACKEND_OBSERVACION")))
        // The stub always sends status EN_OBSERVACION; here it appears as BACKEND_OBSERVACION and
        // lifts the app to PROBABLE_ADWARE.
        assertEquals(RiskLevel.PROBABLE_ADWARE, withServer.level)

        server.stop()
        // With the server stopped, the reputation request gets no answer. The pause puts the next
        // scan's time after the bound passed to awaitScan below.
        Thread.sleep(5)
        viewModel.scan()
        val offline = viewModel.awaitScan(System.currentTimeMillis() - 1)
        val localOnly = offline.apps.single().risk
        assertFalse("REPUTACION_BACKEND_FENIX" in localOnly.evidenceTags)
        assertTrue("MEMORIA_LOCAL_FENIX" in localOnly.evidenceTags)
        assertTrue(withServer.score > localOnly.score)
    }
}
