package it.lorvelin.batterynotch.utils

import android.app.Activity
import android.content.res.Resources
import android.view.DisplayCutout
import kotlin.math.roundToInt

/**
 * Java code reaches the top-level px below as NotchUtilsKt.getPx; 24 dp at density 2.75 rounds to
 * 66 px.
 */
object NotchUtils {
    /**
     * The cutout from the window's root insets; null before the decor view is attached or on a
     * screen without a cutout.
     */
    fun getDisplayCutout(activity: Activity): DisplayCutout? =
        activity.window.decorView.rootWindowInsets?.displayCutout
}

/**
 * Dp to px by the display density.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
