/*
 * Hosts the app's Compose interface: on creation it sets FenixGuardianApp as the activity's whole
 * content.
 */
package com.quameto.guardian

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * FenixGuardian — Activity principal
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FenixGuardianApp() }
    }
}
