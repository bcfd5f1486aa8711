/*
 * Robolectric tests that drive NotchService through MainActivity and its ServiceController: the
 * enable switch starts the overlay service and stops it, a held arrow moves the notch and saves
 * its position per rotation, a battery broadcast recolours and narrows the notch, fullscreen and a
 * listed foreground app hide it, and leaving notch settings ends setup. Helpers chain in order:
 * main() builds the activity with overlay permission, service() starts the service and then
 * creates it from that intent, and settings() opens the notch screen on top of both. Posted work
 * runs only when a test idles the main looper, so assertions follow idle(). The static
 * NotchService.instance is shared state and is cleared after each test.
 */
package it.lorvelin.batterynotch

import android.content.Intent
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import com.google.gson.Gson
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.core.WindowChangeDetectingService
import it.lorvelin.batterynotch.model.BatteryLevelColor
import it.lorvelin.batterynotch.utils.px
import it.lorvelin.batterynotch.view.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.with(app)

    @After
    fun tearDown() {
        // The static instance would otherwise outlive this test's service;
        // switchRunsServiceWithOverlayAndStopsIt relies on destroy clearing it.
        NotchService.instance = null
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task due by then; with the
     * default 0 only tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun main(): MainActivity {
        // With overlay permission granted MainActivity stays on its main screen instead of
        // starting the tutorial.
        ShadowSettings.setCanDrawOverlays(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Creates the service from the intent last started, as the host would. */
    private fun host(): ServiceController<NotchService> =
        Robolectric.buildService(NotchService::class.java, shadowOf(app).nextStartedService).create()

    private fun service(): NotchService {
        // start only records the intent on the application; host() must follow to actually create
        // the service from it, and create() runs onCreate but not onStartCommand.
        NotchService.start(app)
        return host().get()
    }

    private fun settings(): Pair<MainActivity, NotchService> {
        val a = main()
        val s = service()
        // Opening the notch shape screen is what puts the service into setup, as
        // leavingNotchSettingsEndsSetup checks.
        a.findViewById<View>(R.id.shapeOfNotchRow).performClick()
        idle()
        return a to s
    }

    /**
     * DOWN at t, then idling ms lets any repeat callbacks posted while held fire before UP arrives
     * with event time t + ms; ms = 0 gives a single press.
     */
    private fun hold(v: View, ms: Long) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun switchRunsServiceWithOverlayAndStopsIt() {
        val switch = main().findViewById<CompoundButton>(R.id.enableNotchSwitch)
        switch.performClick()
        idle()
        assertEquals("Battery notch on", switch.text.toString())
        // The switch click started the service, so its intent is the last started one.
        val controller = host()
        val s = controller.get()
        val wm = s.getSystemService(WindowManager::class.java)
        val view = s.notchView
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (view.layoutParams as WindowManager.LayoutParams).type)
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.contains(view))
        switch.performClick()
        idle()
        assertEquals("Battery notch off", switch.text.toString())
        // stopSelf is only recorded by the shadow, so the controller destroys the service by hand
        // to check that the view leaves the window manager and the instance is cleared.
        assertTrue(shadowOf(s).isStoppedBySelf)
        controller.destroy()
        assertFalse(Shadow.extract<ShadowWindowManagerImpl>(wm).views.contains(view))
        assertNull(NotchService.instance)
    }

    @Test
    fun heldArrowMovesNotchAndSavesRotationKey() {
        val (a, s) = settings()
        val right = a.findViewById<View>(R.id.moveNotchRightButton)
        val x = s.x
        hold(right, 650)
        // About 650 ms of holding must move the notch by more than one dp in pixels.
        assertTrue(s.x - x > 1.px)
        // At rotation 0 the position is saved under "x"; the default -1 makes the check fail if
        // nothing was written.
        assertEquals(s.x, prefs.readInt("x", -1))
        // Rotation 1 is Surface.ROTATION_90; the service sees it only after
        // onConfigurationChanged, and from then on saves under the "90x" key.
        shadowOf(a.getSystemService(WindowManager::class.java).defaultDisplay).setRotation(1)
        s.onConfigurationChanged(Configuration())
        hold(right, 0)
        assertEquals(s.x, prefs.readInt("90x", -1))
    }

    @Test
    fun batteryRecoloursFromCustomColoursAndNarrows() {
        prefs.writeBoolean("animation", false)
        prefs.writeBoolean("resize", true)
        prefs.writeBoolean("batteryColorsDefault", false)
        // A single custom colour at level 40, which the broadcast below reports as 40 of a scale
        // of 100.
        prefs.write("customBatteryColors", Gson().toJson(listOf(BatteryLevelColor(40, "#123456"))))
        val s = service()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        idle()
        // "#123456" with full alpha, the value Color.parseColor gives for that string.
        assertEquals(0xFF123456.toInt(), s.notchView.imageTintList!!.defaultColor)
        // With resize on the width follows the level percentage: a width of 200 gives 80;
        // multiplying before dividing keeps small widths from dropping to 0.
        assertEquals(s.width * 40 / 100, s.notchView.layoutParams.width)
    }

    @Test
    fun fullscreenHidesNotchOnlyWithPref() {
        val view = service().notchView
        // Written after the service was created, so the preference is read at each visibility
        // change rather than once.
        prefs.writeBoolean("hideInFullscreen", true)
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(View.GONE, view.visibility)
        view.dispatchSystemUiVisibilityChanged(0)
        assertEquals(View.VISIBLE, view.visibility)
        prefs.writeBoolean("hideInFullscreen", false)
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun windowChangeHidesNotchForListedApp() {
        // A comma-separated package list; the trailing comma leaves "other" unmatched.
        prefs.write("forcehideapps", "pkg,")
        val view = service().notchView
        // A separate accessibility service built without an intent; its window events must reach
        // the notch view of the service started above.
        val detector = Robolectric.buildService(WindowChangeDetectingService::class.java).create().get()
        fun front(pkg: String) = detector.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        front("pkg")
        assertEquals(View.GONE, view.visibility)
        front("other")
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun leavingNotchSettingsEndsSetup() {
        val (a, s) = settings()
        assertTrue(s.setup)
        a.onBackPressed()
        idle()
        assertFalse(s.setup)
    }
}
