/*
 * Shows the overlay-permission tutorial slide and holds the intro on it until the app may draw
 * over other apps. The button starts the overlay permission check. onActivityResult passes each
 * returning request code on to a single-argument overload. onResume re-checks
 * Settings.canDrawOverlays whenever the slide returns, disabling and relabelling the button once
 * the grant exists.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder
import com.github.paolorotolo.appintro.ISlidePolicy

import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class TutorialOverlayPermissionFragment  : Fragment(), ISlideBackgroundColorHolder, ISlidePolicy {
    companion object {
        fun newInstance(): TutorialOverlayPermissionFragment {
            return TutorialOverlayPermissionFragment()
        }
    }

    /**
     * Reads the live overlay setting, so a change made on the system settings screen counts as
     * soon as the slide is checked again.
     */
    override fun isPolicyRespected() = Settings.canDrawOverlays(context!!)


    /**
     * Called when the user tries to advance without the overlay grant; the alert's callback does
     * nothing.
     */
    override fun onUserIllegallyRequestedNextPage() {
        AlertController.acceptOverlayPermissionPlease(context!!){}.show(activity!!)

    }

    override fun getDefaultBackgroundColor() = resources.getColor(R.color.tutorial3, context?.theme)
    override fun setBackgroundColor(backgroundColor: Int) {
        view?.setBackgroundColor(backgroundColor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tutorial_page_3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.permissionButton).setOnClickListener {
            askForOverlayPermissionWithPermissionCheck()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from the settings screen, so the button state follows the current
        // setting.
        requireView().findViewById<Button>(R.id.permissionButton).isEnabled = !isPolicyRespected
        if(!requireView().findViewById<Button>(R.id.permissionButton).isEnabled)
            requireView().findViewById<Button>(R.id.permissionButton).text = getString(R.string.permissionenabled)
    }

    /**
     * Reached only once the overlay permission counts as held.
     */
    @NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun askForOverlayPermission() {
    }

    @OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun showRationalForOverlayPermission(request: PermissionRequest) {
        //no rationale is shown, the request goes on directly
        request.proceed()
    }

    /**
     * Shows the denial alert; no never-ask-again handler is declared for this permission.
     */
    @OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
    fun onOverlayPermissionDenied() {
        AlertController.deniedOverlayPermissions(context!!){}.show(activity!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The superclass call runs first; only the request code is forwarded, while the result
        // code and data are dropped.
        onActivityResult(requestCode)
    }
}
