/*
 * Turns holding a view into repeated clicks. ACTION_DOWN clicks and schedules repeat on a
 * main-thread handler; repeat clicks and reschedules itself while touchedView is set; ACTION_UP or
 * ACTION_CANCEL removes it.
 */
package it.lorvelin.batterynotch.utils

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Clicks on press, again after initialInterval ms and then every normalInterval ms while held;
 * release or cancel stops it.
 */
class RepeatListener(
    private val initialInterval: Int,
    private val normalInterval: Int,
    private val clickListener: View.OnClickListener
) : View.OnTouchListener {

    private val handler = Handler(Looper.getMainLooper())
    private var touchedView: View? = null

    private val repeat = object : Runnable {
        override fun run() {
            // touchedView doubles as the running flag, so once a release has cleared it, a stray
            // run stops without clicking.
            val view = touchedView ?: return
            clickListener.onClick(view)
            handler.postDelayed(this, normalInterval.toLong())
        }
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                // Removes any repeat left over from an earlier press, so only one chain of clicks
                // runs.
                handler.removeCallbacks(repeat)
                touchedView = view
                view.isPressed = true
                clickListener.onClick(view)
                handler.postDelayed(repeat, initialInterval.toLong())
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(repeat)
                touchedView?.isPressed = false
                touchedView = null
                return true
            }
        }
        return false
    }
}
