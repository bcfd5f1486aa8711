/*
 * Shows the storage-permission tutorial slide and keeps the intro from moving past it until write
 * and read external storage are both granted. Tapping the button starts the permission check in
 * the dispatcher extensions. The system's answer comes back through onRequestPermissionsResult,
 * which passes it to the two-argument overload that picks the granted, denied or never-ask-again
 * handler. onResume re-reads the grant state each time the slide returns, so the button reflects a
 * change made in the system dialog.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Bundle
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
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class TutorialMemoryPermissionFragment  : Fragment(), ISlideBackgroundColorHolder, ISlidePolicy {

    companion object {
        fun newInstance(): TutorialMemoryPermissionFragment {
            return TutorialMemoryPermissionFragment()
        }
    }
    /**
     * Both permissions must be held; with only read granted this is false, so the slider stays on
     * this page.
     */
    override fun isPolicyRespected() = PermissionUtils.hasSelfPermissions(context, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    /**
     * Called by the slider when the user tries to advance while the policy is false; the alert's
     * callback does nothing.
     */
    override fun onUserIllegallyRequestedNextPage() {
        AlertController.acceptStoragePermissionPlease(context!!){}.show(activity!!)
    }

    /**
     * context?.theme passes a null theme if the fragment is detached.
     */
    override fun getDefaultBackgroundColor() = resources.getColor(R.color.tutorial2, context?.theme)
    override fun setBackgroundColor(backgroundColor: Int) {
        view?.setBackgroundColor(backgroundColor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tutorial_page_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap runs the full check rather than requesting directly, so an already granted
        // state skips the dialog.
        requireView().findViewById<Button>(R.id.permissionButton).setOnClickListener {
            askForStoragePermissionWithPermissionCheck()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after the system dialog closes, so the button is
        // disabled and relabelled once both grants exist.
        requireView().findViewById<Button>(R.id.permissionButton).isEnabled = !isPolicyRespected
        if(!requireView().findViewById<Button>(R.id.permissionButton).isEnabled)
            requireView().findViewById<Button>(R.id.permissionButton).text = getString(R.string.permissionenabled)
    }
    /**
     * Reached only when both permissions are held, either straight from the check or from a result
     * whose entries are all granted.
     */
    @NeedsPermission(WRITE_EXTERNAL_STORAGE , READ_EXTERNAL_STORAGE)
    fun askForStoragePermission() {

    }

    /**
     * Proceeding sends the same request code as the direct path, so both paths reach the same
     * result handling.
     */
    @OnShowRationale(WRITE_EXTERNAL_STORAGE , READ_EXTERNAL_STORAGE)
    fun showRationalForStoragePermission(request: PermissionRequest) {
        //no rationale is shown, the request goes on directly
        request.proceed()
    }

    @OnPermissionDenied(WRITE_EXTERNAL_STORAGE , READ_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        // Also reached when a rationale request object is cancelled.
        AlertController.deniedStoragePermissions(context!!){}.show(activity!!)
    }

    @OnNeverAskAgain(WRITE_EXTERNAL_STORAGE , READ_EXTERNAL_STORAGE)
    fun onStoragePermissionNeverAskAgain() {
        // Chosen when a denial leaves the system no longer advising a rationale.
        AlertController.neverAskAgainPermissions(context!!){}.show(activity!!)

    }

    /**
     * The superclass call comes first; the overload then acts only on
     * REQUEST_ASKFORSTORAGEPERMISSION and ignores any other code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }


}
