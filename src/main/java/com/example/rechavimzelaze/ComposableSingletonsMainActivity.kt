/*
 * Keeps the app's top-level composable lambdas as values of one object, so each lambda is created
 * once and the same instance is reused. The activity sets themedMainScreenContent as its content,
 * and that lambda wraps mainScreenContent in the app theme. MainScreen passes retryButtonContent
 * to its retry Button and shows loadingContent inside an AnimatedVisibility as the splash over the
 * page.
 */
package com.example.rechavimzelaze

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rechavimzelaze.ui.theme.RechavimzelazeTheme

object ComposableSingletonsMainActivity {
    internal val mainScreenContent: @Composable () -> Unit = {
        MainScreen()
    }

    /**
     * Wrapping here puts MainScreen and everything it composes inside the theme.
     */
    internal val themedMainScreenContent: @Composable () -> Unit = {
        RechavimzelazeTheme(content = mainScreenContent)
    }

    /**
     * Takes RowScope because it fills a Button's content slot; the text is the retry label.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("נסה שוב")
    }

    // Full-screen loading splash
    internal val loadingContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xFF1E3A8A)),
            contentAlignment = Alignment.Center,
        ) {
            // The Box centres this column on the dark blue backdrop, and the column stacks icon,
            // title and status line with 16 dp and 8 dp gaps.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "🚗",
                    fontSize = 70.sp,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "רכבים זה לזה",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "טוען את הפורום...",
                    color = Color.LightGray,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
