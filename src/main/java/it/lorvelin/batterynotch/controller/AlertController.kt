/*
 * Builds the app's dialogs as Alert values that hold a finished message, button labels and
 * callbacks. Factories with a message resource go through ok, which gives one OK button, or ask,
 * which adds a Cancel button; the purchase messages come in as finished strings. Alert.show wires
 * the callbacks into an AlertDialog on the activity it is given.
 */
package it.lorvelin.batterynotch.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog

import es.dmoral.prefs.Prefs

import it.lorvelin.batterynotch.R

/**
 * Every alert the screens show. Each method only prepares the alert; it appears when the caller
 * passes the hosting activity to show.
 */
object AlertController {

    /**
     * Holds the message as text and the button labels as string resource ids; a null negative
     * means the dialog has a single button.
     */
    class Alert internal constructor(
        private val message: String,
        private val positive: Int,
        private val onPositive: () -> Unit,
        private val negative: Int? = null,
        private val onNegative: () -> Unit = {}
    ) {
        fun show(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ -> onPositive() }
            // The negative button is added only when a label was given, so alerts built by ok show
            // just the positive one.
            negative?.let { builder.setNegativeButton(it) { _, _ -> onNegative() } }
            builder.show()
        }
    }

    /**
     * One-button alert labelled OK; onOk defaults to doing nothing, so tapping it just closes the
     * dialog.
     */
    private fun ok(context: Context, message: Int, onOk: () -> Unit = {}) =
        Alert(context.getString(message), R.string.ok, onOk)

    /**
     * Two-button alert whose second button is labelled Cancel and runs onCancel, which by default
     * does nothing.
     */
    private fun ask(context: Context, message: Int, positive: Int, onPositive: () -> Unit, onCancel: () -> Unit = {}) =
        Alert(context.getString(message), positive, onPositive, R.string.cancel, onCancel)

    fun backupNotValid(context: Context) = ok(context, R.string.backupNotValid)

    fun restoreBackupNotSame(context: Context, onRestore: () -> Unit, onCancel: () -> Unit) =
        ask(context, R.string.restoreBackupNotSame, R.string.restore, onRestore, onCancel)

    fun needToUnlock(context: Context, onUnlock: () -> Unit) =
        ask(context, R.string.needToUnlock, R.string.unlock, onUnlock)

    fun enableAccessibilityService(context: Context) =
        ask(context, R.string.enableAccessibilityService, R.string.openSettings, {
            // Opens the system list of accessibility services, using the same context the alert
            // was built with.
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        })

    /**
     * Purchase results arrive as text, so the message is used as given and OK only closes the
     * dialog.
     */
    fun iapSuccess(context: Context, message: String) = Alert(message, R.string.ok, {})

    fun iapFailed(context: Context, message: String) = Alert(message, R.string.ok, {})

    fun inAppPurchaseError(view: View, message: String) = Alert(message, R.string.ok, {})

    fun rationalForStoragePermission(context: Context, onProceed: () -> Unit) =
        ask(context, R.string.rationalForStoragePermission, R.string.proceed, onProceed)

    fun rationalForOverlayPermission(context: Context, onProceed: () -> Unit) =
        ask(context, R.string.rationalForOverlayPermission, R.string.proceed, onProceed)

    fun deniedStoragePermissions(context: Context, onOk: () -> Unit) =
        ok(context, R.string.deniedStoragePermissions, onOk)

    fun neverAskAgainPermissions(context: Context, onOk: () -> Unit) =
        ok(context, R.string.neverAskAgainPermissions, onOk)

    fun deniedOverlayPermissions(context: Context, onOk: () -> Unit) =
        ok(context, R.string.deniedOverlayPermissions, onOk)

    fun acceptStoragePermissionPlease(context: Context, onOk: () -> Unit) =
        ok(context, R.string.acceptStoragePermissionPlease, onOk)

    fun acceptOverlayPermissionPlease(context: Context, onOk: () -> Unit) =
        ok(context, R.string.acceptOverlayPermissionPlease, onOk)

    /**
     * OK only closes it; "don't show again" stores the flag NotchSettingsFragment reads before
     * showing it.
     */
    fun readBeforeNotchSettings(context: Context) =
        Alert(context.getString(R.string.readBeforeNotchSettings), R.string.ok, {}, R.string.dontShowAgain, {
            Prefs.with(context).writeBoolean("notchSettingsMessageNotShowAgain", true)
        })
}
