package com.quameto.guardian.protection

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.quameto.guardian.MainActivity
import com.quameto.guardian.awaitWorkerStart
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
import org.robolectric.Shadows.shadowOf

/** Jobs 11 and 14, and the scheduling that job 1 starts. */
@RunWith(RobolectricTestRunner::class)
class BackgroundProtectionTest {
    private val context = startDevice()
    private val store = ProtectionStore(context)

    private fun uniqueWork(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    @Test
    fun openingTheAppSchedulesProtection() {
        GuardianViewModel(context)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("fenix_guardian_periodic_protection").single().state)
        assertEquals(1, uniqueWork("fenix_guardian_immediate_protection").size)
        awaitWorkerStart("APP_OPEN")
        assertTrue(store.loadState().scheduled)
    }

    @Test
    fun workerNotifiesOnceAboutANewOrUpdatedRiskyApp() = runBlocking {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        fun runWorker() = runBlocking {
            TestListenableWorkerBuilder<ProtectionWorker>(context).setInputData(workDataOf("trigger" to "TEST")).build().doWork()
        }
        DeviceStandIn.install(context, DeviceApp("com.whatsapp", "WhatsApp", installer = "com.android.vending"))

        assertEquals(ListenableWorker.Result.success(), runWorker())
        store.loadState().let {
            assertTrue(it.baselineReady)
            assertEquals(listOf(1, 0, 0), listOf(it.lastScannedApps, it.lastNewPackages, it.lastAlertPackages))
        }
        assertEquals(0, notifications.size())

        DeviceStandIn.install(context, DeviceApp("com.ifg.shineboot", "Shine Boot", installedDaysAgo = 0))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        store.loadState().let {
            assertEquals(listOf("com.ifg.shineboot"), it.latestNewPackages)
            assertEquals(listOf("com.ifg.shineboot"), it.latestAlertPackages)
            assertEquals("TEST", it.lastTrigger)
        }
        val notification = notifications.allNotifications.single()
        assertEquals("Shine Boot", notification.extras.getString("android.text"))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)

        manager.cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, store.loadState().lastAlertPackages)
        assertEquals(0, notifications.size())

        // A new version is another fingerprint: an update, notified again.
        DeviceStandIn.install(context, DeviceApp("com.ifg.shineboot", "Shine Boot", installedDaysAgo = 0, versionCode = 2))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf("com.ifg.shineboot"), store.loadState().latestUpdatedPackages)
        assertEquals(1, notifications.size())
    }

    @Test
    fun bootBroadcastRecordsTheEventAndRunsProtection() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("BOOT_COMPLETED", store.loadState().lastReceiverTrigger)
        assertEquals(1, uniqueWork("fenix_guardian_immediate_protection").size)
        awaitWorkerStart("BOOT_COMPLETED")
    }
}
