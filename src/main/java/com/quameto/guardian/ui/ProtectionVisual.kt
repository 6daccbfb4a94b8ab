/*
 * Turns an AutoProtectionState into a status card. protectionVisual picks a title, a subtitle, a
 * text color and a lighter tint of that color for the background, and ProtectionCard draws them in
 * a full-width card. A worker error wins over everything else, the active state needs both
 * scheduling and a ready baseline, and any other mix shows as pending. formatGuardianTime turns
 * epoch milliseconds into a Spanish-locale "day/month/year hours:minutes" text.
 */
package com.quameto.guardian.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.guardian.protection.AutoProtectionState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Título, subtítulo y colores con los que se presenta el estado de protección. */
private data class ProtectionVisual(
    val title: String,
    val subtitle: String,
    val color: Color,
    val container: Color,
)

/** Error first, then active (scheduled with a baseline), otherwise still pending. */
private fun protectionVisual(state: AutoProtectionState): ProtectionVisual {
    /**
     * Copied to a local so the null check below can smart-cast it to a non-null String for the
     * subtitle.
     */
    val error = state.lastWorkerError
    return when {
        error != null -> ProtectionVisual(
            title = "Protección automática con error",
            subtitle = error,
            color = FenixDanger,
            container = FenixDanger.copy(alpha = 0.08f),
        )
        // Both flags are required: scheduled without a baseline, or a baseline without scheduling,
        // falls through to the pending branch.
        state.scheduled && state.baselineReady -> ProtectionVisual(
            title = "Protección automática activa",
            subtitle = buildList {
                // The subtitle is built one line at a time and joined with newlines. With no
                // recorded run the first line says pending and leaves out the trigger; a null
                // trigger still prints empty parentheses after the time.
                val lastRun = state.lastProtectionEpochMs
                add(
                    if (lastRun != null) "Última revisión: ${formatGuardianTime(lastRun)} (${state.lastTrigger.orEmpty()})"
                    else "Última revisión: pendiente"
                )
                add(
                    "Apps analizadas: ${state.lastScannedApps} · Nuevas: ${state.lastNewPackages} · " +
                        "Actualizadas: ${state.lastUpdatedPackages} · Alertas: ${state.lastAlertPackages}"
                )
                val receiverTrigger = state.lastReceiverTrigger
                if (receiverTrigger != null) {
                    // The system-event line is added only when a receiver trigger exists, and its
                    // time in parentheses is added only when that time is known as well.
                    val at = state.lastReceiverEpochMs?.let { " (${formatGuardianTime(it)})" }.orEmpty()
                    add("Último evento del sistema: $receiverTrigger$at")
                }
            }.joinToString("\n"),
            color = FenixSafe,
            container = FenixSafe.copy(alpha = 0.08f),
        )
        else -> ProtectionVisual(
            title = "Protección automática pendiente",
            subtitle = "Guardián aún no completó su inventario de apps en segundo plano.",
            color = FenixWarning,
            container = FenixWarning.copy(alpha = 0.10f),
        )
    }
}

@Composable
internal fun ProtectionCard(state: AutoProtectionState, modifier: Modifier = Modifier) {
    val visual = protectionVisual(state)
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = visual.container),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(visual.title, color = visual.color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(visual.subtitle, color = FenixText, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Makes a new formatter on each call and uses the device's default time zone; the pattern puts the
 * day first and uses a 24-hour clock.
 */
internal fun formatGuardianTime(epochMs: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es")).format(Date(epochMs))
