/*
 * Single activity that enables edge-to-edge drawing and hands itself to WhorlApp as the Compose
 * root.
 */
package dev.aldafen.whorl

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        setContent { WhorlApp(activity = this) }
    }
}
