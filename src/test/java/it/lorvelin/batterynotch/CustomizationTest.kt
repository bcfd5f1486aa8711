/*
 * Robolectric tests of the customisation screen and the app blacklist. They check that locked
 * options ask to unlock instead of changing, and that the battery switch adds and removes battery
 * in icon_blacklist while keeping other entries. They also check that the blacklist needs the
 * accessibility service, that tapping an app row toggles its comma-terminated entry in
 * forcehideapps, and that leaving the blacklist while apps load raises no error on the loader
 * threads.
 */
package it.lorvelin.batterynotch

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.view.main.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomizationTest {
    private lateinit var act: MainActivity
    private val prefs get() = Prefs.with(act)

    @Before
    fun setUp() {
        // Static state is reset before each test, so no service from another test remains.
        NotchService.instance = null
        BillingClient.reset()
        ShadowSettings.setCanDrawOverlays(true)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    /**
     * Each click is followed by two seconds of main-looper time so posted work and fragment
     * transactions finish.
     */
    private fun click(id: Int) = act.findViewById<View>(id).performClick().also { idle() }
    private fun top() = act.supportFragmentManager.findFragmentById(R.id.mainContainer)
    private fun customize() = click(R.id.customizeRow).also { assertTrue(top() is CustomizationFragment) }

    /**
     * Returns the newest dialog after checking that it is showing the expected message.
     */
    private fun alert(msg: Int): AlertDialog {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        assertEquals(act.getString(msg), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return d
    }

    private fun positive(d: AlertDialog) = d.getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    @Test
    fun lockedFeaturesAskToUnlock() {
        customize()
        val resize = act.findViewById<Switch>(R.id.resizeSwitch)
        assertTrue(resize.isChecked)
        click(R.id.resizeSwitch)
        // While the feature is locked, the switch bounces back and the pref keeps its value.
        assertTrue(resize.isChecked)
        assertTrue(prefs.readBoolean("resize", true))
        positive(alert(R.string.needToUnlock))
        // The unlock button leads to the purchase screen.
        assertTrue(top() is InAppPurchaseFragment)

        act.supportFragmentManager.popBackStackImmediate()
        click(R.id.colorSwitch)
        // Dismissing the prompt leaves the user on the customisation screen.
        alert(R.string.needToUnlock).dismiss()
        assertTrue(top() is CustomizationFragment)
        // With the unlock pref written, the colour switch opens the colour screen directly.
        prefs.write("unlock_battery_notch_color", "0000001000")
        click(R.id.colorSwitch)
        assertTrue(top() is BatteryNotchColorFragment)
    }

    @Test
    fun batterySwitchEditsIconBlacklist() {
        val cr = act.contentResolver
        Settings.Secure.putString(cr, "icon_blacklist", "rotate")
        customize()
        val sw = act.findViewById<Switch>(R.id.batterySwitch)
        assertFalse(sw.isChecked)
        click(R.id.batterySwitch)
        // Compared as sets because only membership matters; the existing rotate entry is kept.
        assertEquals(setOf("rotate", "battery"), Settings.Secure.getString(cr, "icon_blacklist").split(",").toSet())
        assertTrue(sw.isChecked && prefs.readBoolean("battery", false))
        click(R.id.batterySwitch)
        // The second click removes battery and nothing else.
        assertEquals("rotate", Settings.Secure.getString(cr, "icon_blacklist"))
        assertFalse(sw.isChecked || prefs.readBoolean("battery", true))
    }

    @Test
    fun blacklistNeedsAccessibilityService() {
        customize()
        click(R.id.blackListSwitch)
        positive(alert(R.string.enableAccessibilityService))
        assertTrue(top() is CustomizationFragment)
        // The positive button starts the system accessibility settings without leaving this
        // screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).nextStartedActivity.action)
    }

    @Test
    fun blacklistTogglesHiddenApps() {
        val pkg = "com.example.game"
        val cn = ComponentName(pkg, "$pkg.Main")
        // A launcher activity makes the package appear in the app list.
        shadowOf(act.packageManager).apply {
            addActivityIfNotPresent(cn)
            addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Entries end with a comma, so a new one is appended after the existing entry.
        prefs.write("forcehideapps", "other.app,")
        act.supportFragmentManager.beginTransaction()
            .replace(R.id.mainContainer, BlacklistFragment.newInstance()).commitNow()
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        val end = System.currentTimeMillis() + 5000
        // The list fills from work off the main thread, so the test polls for up to five seconds
        // until an adapter is set.
        while (rv.adapter == null && System.currentTimeMillis() < end) Thread.sleep(20).also { idle() }
        idle()
        fun row() = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.appDescriptionTextView).text == pkg }
        fun state() = row().findViewById<TextView>(R.id.stateTextView).text.toString()

        assertEquals("SHOW", state())
        row().performClick().also { idle() }
        // One tap appends the package with its comma and marks the row HIDE.
        assertEquals("other.app,$pkg,", prefs.read("forcehideapps"))
        assertEquals("HIDE", state())
        row().performClick().also { idle() }
        // A second tap removes it again and leaves the other entry untouched.
        assertEquals("other.app,", prefs.read("forcehideapps"))
        assertEquals("SHOW", state())
    }

    @Test
    fun leavingBlacklistWhileAppsLoadDoesNotCrash() {
        // Threads that exist before the fragment opens are excluded, so the difference is the
        // loader threads it started.
        val before = Thread.getAllStackTraces().keys
        act.supportFragmentManager.beginTransaction()
            .replace(R.id.mainContainer, BlacklistFragment.newInstance()).addToBackStack(null).commit()
        act.supportFragmentManager.executePendingTransactions()
        val loaders = Thread.getAllStackTraces().keys - before
        val errors = mutableListOf<Throwable>()
        // Uncaught exceptions on those threads are collected here instead of being lost.
        loaders.forEach { it.setUncaughtExceptionHandler { _, e -> errors += e } }
        act.supportFragmentManager.popBackStackImmediate()
        // Waits up to five seconds for each loader to finish after the fragment is gone.
        loaders.forEach { it.join(5000) }
        idle()
        assertEquals(emptyList<Throwable>(), errors)
        assertTrue(top() is MainFragment)
    }
}
