package com.example.rechavimzelaze

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

import com.example.rechavimzelaze.ui.theme.RechavimzelazeTheme


class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so content draws behind the system bars and must handle insets
        // itself.
        enableEdgeToEdge()

        setContent {
            RechavimzelazeTheme {
                MainScreen()
            }
        }
    }
}
