/*
 * Plain JUnit checks of RiskEngine.calculate on apps built by the installedApp helper. A
 * RiskContext supplies symptoms and local or server reputations. Each case asserts the resulting
 * level, score, evidence tags, recommended action and first steps. A second group calls
 * AdbFieldKnowledge directly for package look-ups, installer checks and suggested actions.
 */
package com.quameto.guardian.scanner

import com.quameto.guardian.installedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of RiskEngine and the public look-ups of AdbFieldKnowledge. */
class RiskRulesTest {
    /**
     * Passed as firstInstallTime to make an app freshly installed.
     */
    private val today = System.currentTimeMillis()

    @Test
    fun confirmedAdwareIsHighThreatToUninstall() {
        // This package reaches score 100 on its own. The count check shows the confirmed-blacklist
        // tag is added exactly once.
        val risk = RiskEngine.calculate(installedApp("com.ifg.shineboot", "Shine Boot"))
        assertEquals(RiskLevel.ALTA_AMENAZA, risk.level)
        assertEquals(100, risk.score)
        assertEquals(RecommendedAction.DESINSTALAR, risk.recommendedAction)
        assertEquals(1, risk.evidenceTags.count { it == "BLACKLIST_FENIX_CONFIRMADA" })
        assertEquals("Abrir la desinstalación oficial de Android.", risk.recommendedSteps.first())
    }

    @Test
    fun systemCriticalAndKnownPackagesAreDiscounted() {
        // A null installer, an install today and a cleaner word in the name would all raise risk
        // here. Critical-system protection still wins and the action is NO_TOCAR.
        val system = RiskEngine.calculate(
            installedApp("com.android.systemui.cleaner", installer = null, firstInstallTime = today, isSystemApp = true)
        )
        assertTrue("PROTECCION_SISTEMA_CRITICO" in system.evidenceTags)
        assertEquals(RecommendedAction.NO_TOCAR, system.recommendedAction)
        assertEquals("No eliminar esta app. Puede ser parte del sistema, Google o fabricante.", system.recommendedSteps.first())

        // The only difference from the next app is the installer. The helper's default installer
        // earns the trusted-origin tag, and null does not, so the sideloaded copy scores higher.
        val fromStore = RiskEngine.calculate(installedApp("com.whatsapp", "WhatsApp", canDrawOverAppsByPermission = true))
        val sideloaded = RiskEngine.calculate(installedApp("com.whatsapp", "WhatsApp", installer = null, canDrawOverAppsByPermission = true))
        assertTrue("KNOWN_PACKAGE_TRUSTED_ORIGIN" in fromStore.evidenceTags)
        assertFalse("KNOWN_PACKAGE_TRUSTED_ORIGIN" in sideloaded.evidenceTags)
        assertTrue(fromStore.score < sideloaded.score)
    }

    @Test
    fun highScoreWithoutHardEvidenceIsCappedAtSuspicious() {
        val name = installedApp("com.super.cleaner.booster", "Super Cleaner Booster Free", installer = null, firstInstallTime = today)
        val capped = RiskEngine.calculate(name)
        // A long cleaner-style name, a null installer and an install today leave the score held at
        // 59 with CAP_SIN_EVIDENCIA_FUERTE, so the level stays SOSPECHOSA.
        assertEquals(59, capped.score)
        assertEquals(RiskLevel.SOSPECHOSA, capped.level)
        assertEquals(RecommendedAction.REVISAR, capped.recommendedAction)
        assertTrue("CAP_SIN_EVIDENCIA_FUERTE" in capped.evidenceTags)

        // Active accessibility counts as strong evidence: the same app is no longer held and
        // becomes ALTA_AMENAZA.
        val withAccessibility = RiskEngine.calculate(name.copy(hasAccessibilityEnabled = true))
        assertEquals(RiskLevel.ALTA_AMENAZA, withAccessibility.level)
        assertEquals(RecommendedAction.DESINSTALAR, withAccessibility.recommendedAction)
    }

    @Test
    fun aShortCleanerWordCountsOnlyAsAWholeWord() {
        // Both apps share these permissions, so only package and label differ. "Telegram" holds
        // "ram" only inside a longer word and gets no cleaner tags, while "RAM Plus" has it as a
        // word of its own.
        val persistent = listOf("android.permission.INTERNET", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WAKE_LOCK")
        val messenger = RiskEngine.calculate(installedApp("org.telegram.messenger", "Telegram", permissions = persistent))
        assertFalse("FAMILIA_CLEANER_BOOSTER" in messenger.evidenceTags)
        assertFalse("PATRON_TECHSWEEP" in messenger.evidenceTags)
        assertEquals(RiskLevel.NORMAL, messenger.level)
        assertEquals(RecommendedAction.NO_TOCAR, messenger.recommendedAction)

        val ramTool = RiskEngine.calculate(installedApp("com.tools.memory", "RAM Plus", permissions = persistent))
        assertTrue("FAMILIA_CLEANER_BOOSTER" in ramTool.evidenceTags)
        assertTrue("PATRON_TECHSWEEP" in ramTool.evidenceTags)
    }

    @Test
    fun browserAdsOnChromePointToWebNotifications() {
        val chrome = installedApp("com.android.chrome", "Chrome", installer = null, firstInstallTime = today)
        val risk = RiskEngine.calculate(chrome, RiskContext(symptoms = setOf(GuardianSymptom.BROWSER_ADS)))
        // Although Chrome here is sideloaded and installed today, the BROWSER_ADS symptom leaves
        // POSIBLE_SPAM_WEB as the only tag, at score 25.
        assertEquals(listOf("POSIBLE_SPAM_WEB"), risk.evidenceTags)
        assertEquals(25, risk.score)
        assertEquals(listOf("Abrir Chrome.", "Ir a Configuración > Notificaciones > Sitios."), risk.recommendedSteps.take(2))
    }

    @Test
    fun reputationsCountOnlyForTheSameCertificate() {
        val app = installedApp("com.example.notes", "Notes", certSha256 = "AB12")
        // The app's hash is upper case and the reputations' hash is lower case, and they still
        // match, so the comparison ignores case.
        val local = LocalReputationSnapshot("com.example.notes", certSha256 = "ab12", status = "blacklist-local")
        val server = ServerReputation("com.example.notes", certSha256 = "ab12", status = "confirmed adware")
        val matching = RiskEngine.calculate(app, RiskContext(localReputations = mapOf(app.packageName to local), serverReputations = mapOf(app.packageName to server)))
        assertTrue(matching.evidenceTags.containsAll(listOf("MEMORIA_LOCAL_FENIX", "BLACKLIST_LOCAL_FENIX", "REPUTACION_BACKEND_FENIX", "BACKEND_BLACKLIST")))
        assertEquals(RecommendedAction.DESINSTALAR, matching.recommendedAction)

        // With another signer both reputations are ignored and the app falls back to NORMAL.
        val otherSigner = RiskEngine.calculate(
            app.copy(certSha256 = "CD34"),
            RiskContext(localReputations = mapOf(app.packageName to local), serverReputations = mapOf(app.packageName to server)),
        )
        assertFalse("MEMORIA_LOCAL_FENIX" in otherSigner.evidenceTags)
        assertFalse("REPUTACION_BACKEND_FENIX" in otherSigner.evidenceTags)
        assertEquals(RiskLevel.NORMAL, otherSigner.level)

        // A server status of SAFE, with no local reputation, gives NO_TOCAR.
        val serverSafe = RiskEngine.calculate(app, RiskContext(serverReputations = mapOf(app.packageName to server.copy(status = "SAFE"))))
        assertEquals(RecommendedAction.NO_TOCAR, serverSafe.recommendedAction)
    }

    @Test
    fun fieldKnowledgeLookups() {
        // The look-up trims spaces and ignores case.
        assertEquals(AdbFieldKnowledge.Reputation.TRUSTED, AdbFieldKnowledge.getKnownKnowledge(" COM.WhatsApp ")?.reputation)
        assertNull(AdbFieldKnowledge.getKnownKnowledge("com.android.settings"))
        // The settings package is only known when it is flagged as a system app.
        assertEquals(AdbFieldKnowledge.Reputation.SYSTEM_CRITICAL, AdbFieldKnowledge.getKnownKnowledge("com.android.settings", isSystemApp = true)?.reputation)
        assertTrue(AdbFieldKnowledge.isTrustedInstaller("com.android.vending"))
        // Installers must match exactly; a longer name with the same prefix is not trusted.
        assertFalse(AdbFieldKnowledge.isTrustedInstaller("com.android.vending.beta"))

        val unknown = AdbFieldKnowledge.suggestAction("com.example.notes", "Notes", "com.android.vending", emptyList())
        assertEquals(AdbFieldKnowledge.Reputation.UNKNOWN, unknown.reputation)
        // The same app with no installer and overlay access moves from UNKNOWN to KNOWN_REVIEW.
        val review = AdbFieldKnowledge.suggestAction("com.example.notes", "Notes", null, emptyList(), hasOverlayAccess = true)
        assertEquals(AdbFieldKnowledge.Reputation.KNOWN_REVIEW, review.reputation)
        val suspicious = AdbFieldKnowledge.suggestAction(
            "com.turbo.theme", "Turbo Theme", null, listOf("android.permission.READ_SMS"), hasLauncherIcon = false,
        )
        assertEquals(AdbFieldKnowledge.Reputation.SUSPICIOUS, suspicious.reputation)
        assertEquals(AdbFieldKnowledge.RecommendedAction.DISABLE_OR_UNINSTALL_WITH_TECHNICIAN, suspicious.action)
        assertTrue(suspicious.reason.contains("READ_SMS"))
        // A blank package name stays UNKNOWN even with overlay access.
        assertEquals(AdbFieldKnowledge.Reputation.UNKNOWN, AdbFieldKnowledge.suggestAction(" ", null, null, null, hasOverlayAccess = true).reputation)
        assertTrue(AdbFieldKnowledge.userFriendlyAdvice(suspicious).startsWith("App sospechosa."))
    }
}
