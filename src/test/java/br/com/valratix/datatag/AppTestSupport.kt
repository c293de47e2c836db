package br.com.valratix.datatag

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import br.com.valratix.datatag.ui.app.DataTagApp
import br.com.valratix.datatag.ui.theme.DataTagTheme
import org.robolectric.RuntimeEnvironment

/**
 * Composes the app as MainActivity does. Bumping the returned state drops the composition and
 * builds a new DataTagApp() over the same Context, as a restart would.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(context: Context = RuntimeEnvironment.getApplication()): MutableState<Int> {
    val generation = mutableIntStateOf(0)
    setContent {
        key(generation.intValue) {
            CompositionLocalProvider(LocalContext provides context) { DataTagTheme { DataTagApp() } }
        }
    }
    return generation
}

/** Taps the index-th clickable node that shows text, scrolled into view first. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String, index: Int = 0) {
    val node = onAllNodes(hasText(text) and hasClickAction())[index]
    // Nodes outside a scrolling column have nothing to scroll.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** The text field whose label is label. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))
