/*
 * Holds a pending overlay request for the rationale dialog: proceed opens this app's overlay
 * settings screen, whose result returns under code 2, and cancel reports a denial.
 */
package it.lorvelin.batterynotch.view.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class PermissionFragmentAskForOverlayPermissionPermissionRequest(target: PermissionFragment) : PermissionRequest {
  /**
   * Held weakly; if the fragment has been collected, both methods do nothing.
   */
  private val weakTarget: WeakReference<PermissionFragment> = WeakReference(target)

  override fun proceed() {
      weakTarget.get()?.apply {
          startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireActivity().packageName}")), REQUEST_ASKFOROVERLAYPERMISSION)
      }
  }

  override fun cancel() {
    val target = this.weakTarget.get() ?: return
    target.onOverlayPermissionDenied()
  }
}
