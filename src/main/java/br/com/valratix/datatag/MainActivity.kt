/*
 * Starts the app: on creation the activity sets its Compose content to DataTagApp inside
 * DataTagTheme.
 */
package br.com.valratix.datatag

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import br.com.valratix.datatag.ui.app.DataTagApp
import br.com.valratix.datatag.ui.theme.DataTagTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DataTagTheme { DataTagApp() } }
    }
}
