/*
 * Gives a rationale prompt a way to continue or abandon the overlay-permission request for a
 * fragment. It holds the fragment only weakly. If the fragment has already been collected, both
 * actions do nothing.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class TutorialOverlayPermissionFragmentAskForOverlayPermissionPermissionRequest(target: TutorialOverlayPermissionFragment) : PermissionRequest {
    /**
     * A weak reference, so that a pending request does not keep the fragment reachable.
     */
    private val weakTarget: WeakReference<TutorialOverlayPermissionFragment>

    override fun proceed() {
        val target: TutorialOverlayPermissionFragment = weakTarget.get() ?: return
        // Opens the overlay settings screen for this app's package. The shared request code sends
        // the result back to the dispatcher's onActivityResult.
        target.startActivityForResult(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + target.requireActivity().packageName)),
            REQUEST_ASKFOROVERLAYPERMISSION_CODE)
    }

    override fun cancel() {
        val target: TutorialOverlayPermissionFragment = weakTarget.get() ?: return
        target.onOverlayPermissionDenied()
    }

    init {
        weakTarget = WeakReference<TutorialOverlayPermissionFragment>(target)
    }
}
