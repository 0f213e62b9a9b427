/*
 * Wraps content in a Material 3 theme whose colours come from the context's view-based theme
 * through createMdc3Theme, with fixed shapes and VykeTypography.
 */
package com.belbelio.android.ui.activity.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.google.accompanist.themeadapter.material3.createMdc3Theme

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun VykeTheme(
    content: @Composable () -> Unit
) {
    val (colorScheme, typography) = createMdc3Theme(
        context = LocalContext.current,
        layoutDirection = LocalLayoutDirection.current
    )
    // Small and medium shapes use 4dp rounded corners and large shapes have square corners.
    val shapes = Shapes(
        small = RoundedCornerShape(4.dp),
        medium = RoundedCornerShape(4.dp),
        large = RoundedCornerShape(0.dp),
    )
    // createMdc3Theme returns a nullable colour scheme, and the non-null assertion throws if the
    // context theme yields none.
    MaterialTheme(
        colorScheme = colorScheme!!,
        shapes = shapes,
        typography = VykeTypography,
        content = content
    )
}
