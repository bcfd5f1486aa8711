package it.lorvelin.batterynotch.core

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import es.dmoral.prefs.Prefs

/**
 * Hides the running notch while an app listed in forcehideapps ("name," entries) is in front, and
 * shows it again when another app comes up.
 */
class WindowChangeDetectingService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName ?: return
        // A leading comma makes the first entry match as well; "a,b," becomes ",a,b," and contains
        // ",b,". With no service running nothing happens.
        NotchService.getInstance()?.forceHidden =
            ",${Prefs.with(this).read("forcehideapps")}".contains(",$packageName,")
    }

    override fun onInterrupt() {
    }
}
