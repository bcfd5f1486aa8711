/*
 * Wraps a pending storage-permission request for the rationale path and holds the fragment only
 * weakly, so the fragment can still be collected; once it is gone, proceed and cancel both return
 * without acting.
 */
package it.lorvelin.batterynotch.view.tutorial

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class TutorialMemoryPermissionFragmentAskForStoragePermissionPermissionRequest(target: TutorialMemoryPermissionFragment) : PermissionRequest {
    private val weakTarget: WeakReference<TutorialMemoryPermissionFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_ASKFORSTORAGEPERMISSION, REQUEST_ASKFORSTORAGEPERMISSION)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onStoragePermissionDenied()
    }

}
