/*
 * Defines the app's fixed light color palette and a composable wrapper that applies it to Material
 * 3 content. No dark scheme is defined, so the same palette applies in every system mode.
 */
package br.com.valratix.datatag.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiaryContainer, keep the defaults of lightColorScheme. The scheme
 * is built once as a private top-level value.
 */
private val DataTagColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF176B73),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD4ECEE),
    onPrimaryContainer = Color(0xFF103F43),
    secondary = Color(0xFF526568),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDDE7E8),
    onSecondaryContainer = Color(0xFF263638),
    tertiary = Color(0xFF5D696A),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFFF6F8F8),
    onBackground = Color(0xFF1A1C1D),
    surface = Color(0xFFFBFCFC),
    onSurface = Color(0xFF1A1C1D),
    surfaceVariant = Color(0xFFE6EAEA),
    onSurfaceVariant = Color(0xFF555F60),
    outline = Color(0xFF747E7F),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF)
)

/**
 * Only the color scheme is overridden; typography and shapes stay at MaterialTheme defaults.
 */
@Composable
fun DataTagTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DataTagColorScheme,
        content = content
    )
}
