// Stand-in for androidx.compose.ui.platform.LocalContext of Compose for Android: the desktop Compose
// artifacts used here have none. Whoever hosts the composition provides the Context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
