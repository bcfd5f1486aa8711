/*
 * Decides how a fragment gets permission to draw over other apps. If the permission is already
 * held, askForOverlayPermission runs at once. If the platform says a rationale should be shown,
 * the fragment gets a request object for its prompt. Otherwise the overlay settings screen opens.
 * The result of that screen must be passed to onActivityResult, which checks again and calls
 * either askForOverlayPermission or onOverlayPermissionDenied. JvmName sets the class name that
 * Java callers see.
 */
@file:JvmName("TutorialOverlayPermissionFragmentPermissionsDispatcher")

package it.lorvelin.batterynotch.view.tutorial

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import permissions.dispatcher.PermissionUtils

/**
 * Also used by the request class, so its result reaches the dispatcher's check too.
 */
internal const val REQUEST_ASKFOROVERLAYPERMISSION_CODE = 5

private val PERMISSION_ASKFOROVERLAYPERMISSION =
    arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW)

fun TutorialOverlayPermissionFragment.askForOverlayPermissionWithPermissionCheck() {
    // canDrawOverlays is checked as well, because this permission is granted on the settings
    // screen rather than in a runtime dialog.
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFOROVERLAYPERMISSION)
        || Settings.canDrawOverlays(requireActivity())) {
        askForOverlayPermission()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFOROVERLAYPERMISSION)) {
        showRationalForOverlayPermission(TutorialOverlayPermissionFragmentAskForOverlayPermissionPermissionRequest(this))
    } else {
        startActivityForResult(Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + requireActivity().packageName)),
            REQUEST_ASKFOROVERLAYPERMISSION_CODE)
    }
}

fun TutorialOverlayPermissionFragment.onActivityResult(requestCode: Int) {
    // Other request codes fall through and are ignored.
    when (requestCode) {
        REQUEST_ASKFOROVERLAYPERMISSION_CODE -> {
            if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFOROVERLAYPERMISSION)
                || Settings.canDrawOverlays(requireActivity())) {
                askForOverlayPermission()
            } else {
                onOverlayPermissionDenied()
            }
        }
    }
}
