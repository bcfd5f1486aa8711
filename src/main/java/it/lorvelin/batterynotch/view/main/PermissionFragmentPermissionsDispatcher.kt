/*
 * Decides how each permission request starts and routes the system's answers back to the
 * fragment's annotated methods. Each check first tests whether the permission is already held,
 * then whether a rationale should be shown, and otherwise starts the request. Storage goes through
 * the runtime dialog under code 3 and overlay through the settings screen under code 2. The
 * fragment's result overrides forward here, and each when branch matches only its own code, so
 * other codes are ignored.
 */
@file:JvmName("PermissionFragmentPermissionsDispatcher")

package it.lorvelin.batterynotch.view.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import permissions.dispatcher.PermissionUtils

/**
 * Must differ from the overlay code 2, or results would be routed to the wrong branch.
 */
internal const val REQUEST_ASKFORSTORAGEPERMISSION = 3

internal val PERMISSION_ASKFORSTORAGEPERMISSION = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

internal const val REQUEST_ASKFOROVERLAYPERMISSION = 2

private val PERMISSION_ASKFOROVERLAYPERMISSION = arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW)


fun PermissionFragment.askForStoragePermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFORSTORAGEPERMISSION)) {
        askForStoragePermission()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFORSTORAGEPERMISSION)) {
        showRationalForStoragePermission(PermissionFragmentAskForStoragePermissionPermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_ASKFORSTORAGEPERMISSION, REQUEST_ASKFORSTORAGEPERMISSION)
    }
}

fun PermissionFragment.askForOverlayPermissionWithPermissionCheck() {
    // Either the runtime check or canDrawOverlays counts as granted.
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFOROVERLAYPERMISSION) || Settings.canDrawOverlays(requireActivity())) {
        askForOverlayPermission()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFOROVERLAYPERMISSION)) {
        showRationalForOverlayPermission(PermissionFragmentAskForOverlayPermissionPermissionRequest(this))
    } else {
        startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireActivity().packageName}")), REQUEST_ASKFOROVERLAYPERMISSION)
    }
}

fun PermissionFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ASKFORSTORAGEPERMISSION -> {
            // Every result must be granted; for example, write granted but read refused takes the
            // else branch.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                askForStoragePermission()
            } else {
                // After a refusal, no rationale means the user chose not to be asked again; a
                // rationale still available means a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFORSTORAGEPERMISSION)) {
                    onStoragePermissionNeverAskAgain()
                } else {
                    onStoragePermissionDenied()
                }
            }
        }
    }
}

fun PermissionFragment.onActivityResult(requestCode: Int) {
    when (requestCode) {
        REQUEST_ASKFOROVERLAYPERMISSION -> {
            // No never-ask-again case here: returning from settings without the permission is
            // always treated as a denial.
            if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFOROVERLAYPERMISSION) || Settings.canDrawOverlays(requireActivity())) {
                askForOverlayPermission()
            } else {
                onOverlayPermissionDenied()
            }
        }
    }
}
