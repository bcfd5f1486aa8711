/*
 * Shows two switches that mirror whether the app holds storage access and the draw-over-other-apps
 * permission, and lets the user request each one. Toggling a switch calls the matching
 * WithPermissionCheck extension. That extension runs the annotated granted method, shows a
 * rationale, or starts the system request. The answer returns through onRequestPermissionsResult
 * or onActivityResult and reaches the annotated granted, denied or never-ask-again methods. Each
 * of these calls updateUI, so the switches are reset from the real permission state rather than
 * from the user's toggle.
 */
package it.lorvelin.batterynotch.view.main

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.robertlevonyan.components.kex.onChecked
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import permissions.dispatcher.RuntimePermissions

/**
 * Callbacks use view!!, context!! and a cast of the host to AppCompatActivity, so they must run
 * while the fragment is attached and its view exists; otherwise they throw.
 */
@RuntimePermissions
class PermissionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permission, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-reads the permission state, including after returning from the overlay
        // settings screen.
        updateUI()
        // The listener ignores the new checked value and always starts the storage check.
        view!!.findViewById<Switch>(R.id.storagePermissionSwitch).onChecked { _, _ ->
            askForStoragePermissionWithPermissionCheck()
        }
        view!!.findViewById<Switch>(R.id.overlayPermissionSwitch).onChecked { _, _ ->
            askForOverlayPermissionWithPermissionCheck()
        }
    }

    //
    // Mark: Storage permissions
    //
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun askForStoragePermission() {
        updateUI()
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showRationalForStoragePermission(request : PermissionRequest) {
        updateUI()
        // proceed re-issues the system request under code 3, whose answer returns through
        // onRequestPermissionsResult.
        AlertController.rationalForStoragePermission(context!!) { request.proceed() }
            .show(activity as AppCompatActivity)
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        updateUI()
        // The empty callback means dismissing does nothing more; updateUI has already reset the
        // switch.
        AlertController.deniedStoragePermissions(context!!) { }.show(activity as AppCompatActivity)
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onStoragePermissionNeverAskAgain() {
        updateUI()
        // Reached when a refusal leaves no rationale to show.
        AlertController.neverAskAgainPermissions(context!!) { }.show(activity as AppCompatActivity)
    }

    //
    // Mark: Overlay permissions
    //
    @NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun askForOverlayPermission() {
        updateUI()
    }

    @OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun showRationalForOverlayPermission(request: PermissionRequest) {
        updateUI()
        // proceed opens the overlay settings screen instead of a runtime dialog.
        AlertController.rationalForOverlayPermission(context!!) { request.proceed() }.show(activity as AppCompatActivity)
    }

    @OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun onOverlayPermissionDenied() {
        updateUI()
        // Also reached from the request object's cancel and when the settings screen returns
        // without the permission.
        AlertController.deniedOverlayPermissions(context!!) { }.show(activity as AppCompatActivity)
    }

    //
    // Mark: UI
    //
    fun updateUI() {
        val storageSwitch = view!!.findViewById<Switch>(R.id.storagePermissionSwitch)
        val hasStoragePermission = PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        storageSwitch.isChecked = hasStoragePermission

        val overlaySwitch = view!!.findViewById<Switch>(R.id.overlayPermissionSwitch)
        val hasOverlayPermission = Settings.canDrawOverlays(context!!)
        overlaySwitch.isChecked = hasOverlayPermission

        // The checks are repeated for isEnabled: with storage granted, the switch is checked=true
        // and enabled=false, so it can't be toggled here again.
        storageSwitch.isEnabled = !PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        overlaySwitch.isEnabled = !Settings.canDrawOverlays(context!!)
    }

    //
    // Mark: State management
    //
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two-argument call resolves to the dispatcher's extension function, not to this
        // override, so it doesn't recurse.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The one-argument call likewise goes to the extension, which handles only code 2.
        onActivityResult(requestCode)
    }
}
