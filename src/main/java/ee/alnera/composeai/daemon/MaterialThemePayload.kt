/*
 * Flattens a Material theme into a ThemePayload of plain values. Each part picks a fixed set of
 * named roles into a map, then maps every value: colours become hex text, text styles become their
 * font size, and shapes become their toString text. Roles not named here are left out.
 */
package ee.alnera.composeai.daemon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.toArgb
import ee.alnera.composeai.data.theme.ThemePayload
import java.util.Locale

fun themePayloadFromMaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    shapes: Shapes,
): ThemePayload =
    ThemePayload(
        colors =
            with(colorScheme) {
                // These are the twelve colour roles. toArgb packs each colour into an Int, and
                // "%08X" prints it as eight hex digits even when the alpha byte makes it negative,
                // so Color(0xFF123456) becomes "#FF123456". Locale.US keeps the digits Latin.
                mapOf(
                    "primary" to primary, "onPrimary" to onPrimary, "secondary" to secondary,
                    "onSecondary" to onSecondary, "tertiary" to tertiary, "onTertiary" to onTertiary,
                    "background" to background, "onBackground" to onBackground, "surface" to surface,
                    "onSurface" to onSurface, "error" to error, "onError" to onError,
                )
            }.mapValues { (_, color) -> "#" + String.format(Locale.US, "%08X", color.toArgb()) },
        typography =
            with(typography) {
                // Only fontSize.value is kept: the number of sp, without its unit.
                mapOf(
                    "displayLarge" to displayLarge, "displayMedium" to displayMedium, "displaySmall" to displaySmall,
                    "headlineLarge" to headlineLarge, "headlineMedium" to headlineMedium,
                    "headlineSmall" to headlineSmall, "titleLarge" to titleLarge, "titleMedium" to titleMedium,
                    "titleSmall" to titleSmall, "bodyLarge" to bodyLarge, "bodyMedium" to bodyMedium,
                    "bodySmall" to bodySmall, "labelLarge" to labelLarge, "labelMedium" to labelMedium,
                    "labelSmall" to labelSmall,
                )
            }.mapValues { (_, style) -> style.fontSize.value },
        shapes =
            with(shapes) {
                // The shape text is whatever each shape's toString returns.
                mapOf(
                    "extraSmall" to extraSmall, "small" to small, "medium" to medium,
                    "large" to large, "extraLarge" to extraLarge,
                )
            }.mapValues { (_, shape) -> shape.toString() },
    )
