/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.rechavimzelaze.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RechavimzelazeTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
