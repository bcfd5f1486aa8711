/*
 * Robolectric tests of MainActivity's start and of TutorialActivity and PermissionFragment. With
 * overlay permission the main fragment shows its rows and starts nothing; without it the tutorial
 * activity is started. In the tutorial the Next button stays on the storage slide until both
 * storage permissions are granted, and the shape pager stores the chosen drawable. The permission
 * screen requests both storage permissions and shows an alert for each denial, and the beer and
 * unlock rows start view intents. idle() here runs only tasks that are already due, without moving
 * the clock.
 */
package it.lorvelin.batterynotch

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.view.main.MainActivity
import it.lorvelin.batterynotch.view.main.MainFragment
import it.lorvelin.batterynotch.view.main.PermissionFragment
import it.lorvelin.batterynotch.view.tutorial.SelectNotchPagerAdapter
import it.lorvelin.batterynotch.view.tutorial.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartTutorialPermissionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Every test starts with no service instance left from an earlier test.
        NotchService.instance = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main(overlay: Boolean = true): MainActivity {
        // This flag decides whether MainActivity starts TutorialActivity, as
        // firstStartWithoutOverlayOpensTutorial shows.
        ShadowSettings.setCanDrawOverlays(overlay)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun alert() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Both permissions are granted on the shadow application; the Next button advances only once
     * they are granted.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    // AppIntro stand-in content: a LinearLayout holding the slide pager and the Next button.
    private fun intro(a: Activity) = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout

    @Test
    fun startShowsMainFragmentRows() {
        val a = main()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.mainContainer) is MainFragment)
        for (id in listOf(R.id.shapeOfNotchRow, R.id.customizeRow, R.id.backupRow, R.id.permissionRow, R.id.beerRow, R.id.unlockProRow))
            assertEquals(View.VISIBLE, a.findViewById<View>(id).visibility)
        // With overlay permission nothing else is started on launch.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun firstStartWithoutOverlayOpensTutorial() {
        assertEquals(TutorialActivity::class.java.name, shadowOf(main(false)).nextStartedActivity.component!!.className)
    }

    @Test
    fun storageSlideNextNeedsPermission() {
        val a = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val pager = intro(a).getChildAt(0) as ViewPager
        val next = intro(a).getChildAt(1) as Button
        // Without storage permission Next shows the alert and the pager stays on slide 0.
        next.performClick(); idle()
        assertEquals(app.getString(R.string.acceptStoragePermissionPlease), alert())
        assertEquals(0, pager.currentItem)
        grantStorage()
        next.performClick(); idle()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun shapePagerWritesNotchDrawable() {
        grantStorage()
        ShadowSettings.setCanDrawOverlays(true)
        val a = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        (intro(a).getChildAt(0) as ViewPager).currentItem = 2; idle()
        a.findViewById<ViewPager>(R.id.notchViewPager).currentItem = 3; idle()
        // Selecting page 3 must store notches[3]; the default 0 makes the check fail if nothing
        // was written.
        assertEquals(SelectNotchPagerAdapter.notches[3], Prefs.with(app).readInt("notchDrawable", 0))
    }

    @Test
    fun permissionScreenRequestsAndShowsDenials() {
        val a = main(false)
        // Built without overlay permission, so the overlay denial is still in force when the
        // result arrives at the end.
        a.findViewById<View>(R.id.permissionRow).performClick(); idle()
        val f = a.supportFragmentManager.findFragmentById(R.id.mainContainer) as PermissionFragment
        a.findViewById<Switch>(R.id.storagePermissionSwitch).performClick(); idle()
        val req = shadowOf(a).lastRequestedPermission
        // Both storage permissions are requested together, write before read.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), req.requestedPermissions.toList())
        // Sets shouldShowRequestPermissionRationale to true for both, the case in which the denial
        // alert is expected.
        for (p in req.requestedPermissions) shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(p, true)
        // The result is fed in by hand with both entries denied, as if the system dialog had
        // answered.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED }); idle()
        assertEquals(app.getString(R.string.deniedStoragePermissions), alert())
        // Request code 2 with RESULT_CANCELED stands for returning from the overlay settings
        // screen without permission.
        f.onActivityResult(2, Activity.RESULT_CANCELED, null); idle()
        assertEquals(app.getString(R.string.deniedOverlayPermissions), alert())
    }

    @Test
    fun beerAndUnlockRowsOpenTheirPages() {
        val a = main()
        fun opened(row: Int): Intent {
            a.findViewById<View>(row).performClick(); idle()
            // Each click is expected to start exactly one activity; nextStartedActivity takes it
            // off the queue.
            return shadowOf(a).nextStartedActivity
        }
        for ((row, uri) in listOf(
            R.id.beerRow to "https://www.paypal.me/SampleDeveloper",
            R.id.unlockProRow to "market://details?id=it.lorvelin.batterynotch.pro"
        )) opened(row).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(uri, it.dataString)
        }
    }
}
