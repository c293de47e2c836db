/*
 * Starts MainActivity under Robolectric with the app's manifest and resources. It checks the
 * package and the theme, draws the window into a bitmap saved as a PNG, and counts the pixels that
 * exactly match the theme's primary colour.
 */
package br.com.valratix.datatag

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The start: MainActivity under the app's own manifest and resources, and a screenshot of it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsMainActivityAndShowsTheLabelList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("br.com.valratix.datatag", activity.packageName)
        // The activity must be started with this theme resource id from the manifest.
        assertEquals(0x7f0a000a, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)

        val decor = activity.window.decorView
        // Runs the pending main-looper work so the window is laid out and composed before it is
        // drawn.
        ShadowLooper.idleMainLooper()
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        // The screenshot is written under target/screenshots, and the folder is created first if
        // missing.
        val file = File("target/screenshots/datatag-start.png").apply { parentFile.mkdirs() }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The "Nova etiqueta" button is drawn in the theme's primary colour.
        val primary = 0xFF176B73.toInt()
        val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
        // Only exact matches count, so the check holds only if more than 500 pixels are drawn in
        // that colour.
        assertTrue(pixels.count { it == primary } > 500)
    }
}
