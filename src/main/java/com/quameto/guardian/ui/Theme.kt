/*
 * Sets the app's fixed light palette and wraps content in MaterialTheme with it. The named colors
 * are public, so other screens, such as the protection card, use the safe, warning and danger
 * tones directly.
 */
package com.quameto.guardian.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val FenixBlue = Color(0xFF1877F2)
val FenixBlueDark = Color(0xFF0F5FCC)
val FenixBlueSoft = Color(0xFFEAF3FF)
val FenixBackground = Color(0xFFF7F9FC)
val FenixText = Color(0xFF172033)
val FenixTextSecondary = Color(0xFF667085)
val FenixSafe = Color(0xFF16A34A)
val FenixWarning = Color(0xFFF59E0B)
val FenixDanger = Color(0xFFDC2626)

/**
 * Only a light scheme is built; any role not set here keeps the default that lightColorScheme
 * gives it.
 */
private val FenixColorScheme = lightColorScheme(
    primary = FenixBlue,
    onPrimary = Color.White,
    primaryContainer = FenixBlueSoft,
    onPrimaryContainer = FenixBlueDark,
    secondary = FenixBlueDark,
    onSecondary = Color.White,
    tertiary = FenixText,
    onTertiary = Color.White,
    background = FenixBackground,
    onBackground = FenixText,
    surface = Color.White,
    onSurface = FenixText,
    surfaceVariant = Color(0xFFF0F4F8),
    onSurfaceVariant = FenixTextSecondary,
    error = FenixDanger,
    onError = Color.White,
)

@Composable
fun FenixGuardianTheme(content: @Composable () -> Unit) {
    // Typography is taken from the enclosing MaterialTheme, so this theme changes only the colors.
    MaterialTheme(
        colorScheme = FenixColorScheme,
        typography = MaterialTheme.typography,
        content = content,
    )
}
