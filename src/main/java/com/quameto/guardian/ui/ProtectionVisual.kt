package com.quameto.guardian.ui

import androidx.compose.ui.graphics.Color

/** Título, subtítulo y colores con los que se presenta el estado de protección. */
private data class ProtectionVisual(
    val title: String,
    val subtitle: String,
    val color: Color,
    val container: Color,
)
