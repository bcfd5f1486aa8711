/*
 * Decides how to obtain the storage permissions and routes the system's answer to the fragment's
 * annotated handlers. The check either calls the granted handler at once, goes through the
 * rationale handler with a request object, or requests directly. Both request paths use the same
 * code, so every result meets in one when.
 */
@file:JvmName("TutorialMemoryPermissionFragmentPermissionsDispatcher")

package it.lorvelin.batterynotch.view.tutorial

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE

import permissions.dispatcher.PermissionUtils

/**
 * Also used by proceed of the request class, so results from that path reach the when below too.
 */
internal const val REQUEST_ASKFORSTORAGEPERMISSION = 4

internal val PERMISSION_ASKFORSTORAGEPERMISSION = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

fun TutorialMemoryPermissionFragment.askForStoragePermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ASKFORSTORAGEPERMISSION)) {
        askForStoragePermission()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFORSTORAGEPERMISSION)) {
            showRationalForStoragePermission(TutorialMemoryPermissionFragmentAskForStoragePermissionPermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_ASKFORSTORAGEPERMISSION, REQUEST_ASKFORSTORAGEPERMISSION)
        }
    }
}

fun TutorialMemoryPermissionFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ASKFORSTORAGEPERMISSION -> {
            // Every entry must be granted; if one of the two is denied, the whole request counts
            // as denied.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                askForStoragePermission()
            } else {
                // A denial with no rationale advised, for example after the user ticked don't ask
                // again, counts as permanent; a denial where a rationale is still advised counts
                // as an ordinary denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ASKFORSTORAGEPERMISSION)) {
                    onStoragePermissionNeverAskAgain()
                } else {
                    onStoragePermissionDenied()
                }
            }
        }
    }
}
