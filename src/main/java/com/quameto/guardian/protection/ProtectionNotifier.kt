/*
 * Posts one high-priority notification about scanned apps flagged for review, which opens
 * MainActivity when tapped. notifyRisk checks the permission, registers the channel, builds a
 * title and body from the app list and posts under a fixed ID. Because the ID is fixed, a later
 * alert replaces the earlier one instead of stacking.
 */
package com.quameto.guardian.protection

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quameto.guardian.MainActivity
import com.quameto.guardian.R
import com.quameto.guardian.scanner.ScannedApp

object ProtectionNotifier {
    private const val CHANNEL_ID = "fenix_guardian_security_alerts"
    private const val NOTIFICATION_ID = 360011

    fun notificationsAllowed(context: Context): Boolean {
        // Below Android 13 posting needs no runtime permission; from 13 on POST_NOTIFICATIONS must
        // be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    fun notifyRisk(context: Context, apps: List<ScannedApp>) {
        if (apps.isEmpty() || !notificationsAllowed(context)) return
        createChannel(context)

        // The body names at most three distinct apps, while the title counts every entry: five
        // apps where two share a name give a title of 5 and four distinct names, trimmed to three.
        val names = apps.map { it.installedApp.appName }.distinct().take(3)
        val title = if (apps.size == 1) {
            "FÉNIX Guardián encontró una app para revisar"
        } else {
            "FÉNIX Guardián encontró ${apps.size} apps para revisar"
        }
        // If every name is blank, the joined text is blank and a generic prompt is shown instead.
        val body = names.joinToString(", ").ifBlank { "Abre Guardián para revisar la alerta." }
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across alerts;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_fenix_guardian_client)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body. Guardián detectó señales técnicas de riesgo. Revisa la información antes de desinstalar."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Failures to post, such as a permission revoked after the check, are swallowed so the
        // caller continues.
        runCatching {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Creating a channel with an ID that already exists does not duplicate it, so this runs before
     * every post.
     */
    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Alertas de seguridad FÉNIX",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos importantes cuando Guardián detecta una aplicación que requiere revisión."
        }
        manager?.createNotificationChannel(channel)
    }
}
