/*
 * Holds a pending storage request for the rationale dialog: proceed asks the system for both
 * storage permissions under code 3, and cancel reports a denial. The fragment is held weakly, so
 * once it is collected both calls do nothing.
 */
package it.lorvelin.batterynotch.view.main

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class PermissionFragmentAskForStoragePermissionPermissionRequest(target: PermissionFragment) : PermissionRequest {
  private val weakTarget: WeakReference<PermissionFragment> = WeakReference(target)

  override fun proceed() {
    val target = this.weakTarget.get() ?: return
    target.requestPermissions(PERMISSION_ASKFORSTORAGEPERMISSION, REQUEST_ASKFORSTORAGEPERMISSION)
  }

  override fun cancel() {
    val target = this.weakTarget.get() ?: return
    target.onStoragePermissionDenied()
  }
}
