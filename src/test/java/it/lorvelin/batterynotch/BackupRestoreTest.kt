/*
 * Robolectric tests of the backup and restore screen reached from MainFragment. A backup is a file
 * of 22 fields separated by "|", opening with a fixed marker and the device name and closing with
 * the marker again. The tests edit those fields to check three things: a backup from another
 * device asks before restoring, a file without the closing field is rejected with nothing changed,
 * and a restore writes prefs and recolours a running NotchService. The last test checks that the
 * notch settings warning stops after "don't show again".
 */
package it.lorvelin.batterynotch

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaredrummler.android.device.DeviceName
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.view.main.BackupRestoreFragment
import it.lorvelin.batterynotch.view.main.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.with(ctx)
    private val all get() = PreferenceManager.getDefaultSharedPreferences(ctx).all
    private lateinit var act: MainActivity

    @Before fun start() {
        // With overlays allowed, MainActivity does not open the tutorial on top of itself.
        ShadowSettings.setCanDrawOverlays(true)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * instance is static, so without this a service created in one test would leak into the next.
     */
    @After fun reset() { NotchService.instance = null }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open(row: Int): Any? {
        act.findViewById<View>(row).performClick(); idle()
        return act.supportFragmentManager.findFragmentById(R.id.mainContainer)
    }
    private fun service(): NotchService {
        // Animation off makes colour changes apply at once instead of over one second of animator
        // frames.
        prefs.writeBoolean("animation", false)
        NotchService.start(ctx)
        // Builds the service from the intent that start queued, so onCreate runs for that same
        // start.
        return Robolectric.buildService(NotchService::class.java, shadowOf(ctx).nextStartedService).create().get()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the message text of the newest dialog; the assertion fails if that dialog has no
     * message view.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Seeds x and width, opens the screen from MainFragment and taps Backup. */
    private fun backup(): Pair<BackupRestoreFragment, File> {
        // Distinct values let the tests find x and width by their position in the file.
        prefs.writeInt("x", 33); prefs.writeInt("width", 200)
        val f = open(R.id.backupRow) as BackupRestoreFragment
        f.requireView().findViewById<View>(R.id.backupButton).performClick()
        return f to File(ctx.filesDir, "batterynotch.bck")
    }
    /**
     * Rewrites the file with fields changed by index, keeping the "|" separators.
     */
    private fun edit(file: File, change: (MutableList<String>) -> Unit) =
        file.writeText(file.readText().split("|").toMutableList().apply(change).joinToString("|"))

    private fun restore(f: BackupRestoreFragment, file: File) {
        f.requireView().findViewById<View>(R.id.restoreButton).performClick()
        // Restore first opens a content picker; the test hands the file URI straight to
        // onActivityResult in its place.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(act).nextStartedActivity.action)
        f.onActivityResult(999, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test fun backupWritesPrefsInFieldOrderAndShares() {
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share"; name = "Share" } })
        val (_, file) = backup()
        val fields = file.readText().split("|")
        assertEquals(listOf("BatteryNotch", DeviceName.getDeviceName()), fields.take(2))
        // Field 5 holds width, field 7 holds x and field 21 holds the closing marker, matching the
        // seeded 200 and 33.
        assertEquals(listOf("200", "33", "BatteryNotch"), listOf(fields[5], fields[7], fields[21]))
        assertEquals(22, fields.size)
        val share = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream must point at the same content that was just written.
        assertEquals(file.readText(), File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readText())
    }

    @Test fun restoreOnSameDeviceWritesPrefsAndRecoloursNotch() {
        val s = service()
        prefs.writeBoolean("batteryColorsDefault", false)
        prefs.write("customBatteryColors", """[{"percent":100,"color":"#0000FF"}]""")
        val (f, file) = backup()
        // Clearing every pref means any value read afterwards came from the backup.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
        restore(f, file)
        assertEquals(listOf(33, 200), listOf(prefs.readInt("x", 0), prefs.readInt("width", 0)))
        assertFalse(prefs.readBoolean("batteryColorsDefault", true))
        // The tint equals the custom colour saved for 100 percent, which shows the service read
        // the colours again after the restore.
        assertEquals(0xFF0000FF.toInt(), s.notchView.imageTintList!!.defaultColor)
    }

    @Test fun otherDeviceAsksAndRestoresOnlyOnRestore() {
        val (f, file) = backup()
        // Field 1 is the device name; changing it makes the backup look as if it came from another
        // device.
        edit(file) { it[1] = "Other phone" }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
        restore(f, file)
        assertEquals(ctx.getString(R.string.restoreBackupNotSame), message())
        dialog().getButton(BUTTON_NEGATIVE).performClick(); idle()
        // Cancel writes nothing at all.
        assertTrue(all.isEmpty())
        restore(f, file)
        assertEquals(ctx.getString(R.string.restore), dialog().getButton(BUTTON_POSITIVE).text)
        dialog().getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals(33, prefs.readInt("x", 0))
    }

    @Test fun fileWithoutEndMarkerIsNotValidAndChangesNothing() {
        val (f, file) = backup()
        // Dropping field 21 removes the closing marker and leaves 21 fields.
        edit(file) { it.removeAt(21) }
        prefs.writeInt("x", 1)
        val before = all.toMap()
        restore(f, file)
        assertEquals(ctx.getString(R.string.backupNotValid), message())
        // An invalid file must leave every pref as it was, including the changed x.
        assertEquals(before, all)
    }

    @Test fun notchSettingsWarnsUntilDontShowAgain() {
        service()
        open(R.id.shapeOfNotchRow)
        assertEquals(ctx.getString(R.string.readBeforeNotchSettings), message())
        // The negative button of this warning is "don't show again", which stores the flag.
        dialog().getButton(BUTTON_NEGATIVE).performClick(); idle()
        act.onBackPressed(); idle()
        open(R.id.shapeOfNotchRow)
        // The latest dialog is still the dismissed one, so no new warning was shown.
        assertFalse(dialog().isShowing)
    }
}
