package it.lorvelin.batterynotch.utils

import android.app.AlertDialog
import android.content.Context
import android.provider.Settings
import it.lorvelin.batterynotch.R

/**
 * Adds (hide) or removes "battery" in the system's icon_blacklist, keeping the other entries.
 * Writing needs WRITE_SECURE_SETTINGS, granted only through adb; without it, showMessage tells the
 * user how to grant it.
 */
fun Context.handleBatteryIcon(hide: Boolean, showMessage: Boolean) {
    // Every "battery" entry and empty piece is dropped first, so hiding never adds it twice and
    // showing removes all copies; "rotate" with hide gives "rotate,battery".
    val icons = (Settings.Secure.getString(contentResolver, "icon_blacklist") ?: "")
        .split(",").filter { it.isNotEmpty() && it != "battery" }.toMutableList()
    if (hide) icons.add("battery")
    try {
        Settings.Secure.putString(contentResolver, "icon_blacklist", icons.joinToString(","))
    } catch (e: SecurityException) {
        if (showMessage) AlertDialog.Builder(this)
            .setMessage(R.string.batteryIconPermissionNeeded)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
