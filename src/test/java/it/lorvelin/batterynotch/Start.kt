package it.lorvelin.batterynotch

import android.graphics.Bitmap
import android.graphics.Canvas
import it.lorvelin.batterynotch.view.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start under its host: launches MainActivity as a launcher would and saves its screen
 * to target/screen.png. Run by README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending layout work so the decor view has its real size before drawing.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, so the view must be laid out first.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target folder must exist; opening the file fails otherwise.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png (${view.width}x${view.height})")
    }
}
