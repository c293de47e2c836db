// Stand-in for androidx.activity.compose.setContent: hosts the composition in the activity's window
// through a View that owns a desktop ImageComposeScene sized to the view. The view draws the
// rendered frame, forwards touches to the scene and provides LocalContext as the activity.
package androidx.activity.compose

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    setContentView(ComposeSceneView(this, content))
}

@SuppressLint("ViewConstructor")
private class ComposeSceneView(
    private val activity: Activity,
    private val content: @Composable () -> Unit,
) : View(activity) {
    private var scene: ImageComposeScene? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        scene?.close()
        scene = if (w > 0 && h > 0) {
            ImageComposeScene(w, h, Density(resources.displayMetrics.density)) {
                CompositionLocalProvider(LocalContext provides activity, content = content)
            }
        } else {
            null
        }
    }

    override fun onDraw(canvas: Canvas) {
        val currentScene = scene ?: return
        val frame = org.jetbrains.skia.Bitmap.makeFromImage(currentScene.render(System.nanoTime()))
        // N32 pixels are BGRA bytes, which read as ARGB ints in little-endian order.
        val bytes = frame.readPixels() ?: return
        val pixels = IntArray(frame.width * frame.height)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
        canvas.drawBitmap(Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888), 0f, 0f, null)
        if (currentScene.hasInvalidations()) invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        scene?.sendPointerEvent(type, Offset(event.x, event.y))
        invalidate()
        return true
    }
}
