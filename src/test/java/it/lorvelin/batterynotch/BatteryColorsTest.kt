/*
 * Robolectric tests of the battery colour screen. An interval confirmed in the add dialog
 * recolours that range of percents, updates the list rows and saves all 101 entries as JSON under
 * customBatteryColors. Confirming without a start or a colour is refused with nothing saved, and a
 * colour typed into the custom picker is saved the same way as a swatch.
 */
package it.lorvelin.batterynotch

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.view.main.AddNotchIntervalColorFragment
import it.lorvelin.batterynotch.view.main.BatteryNotchColorFragment
import it.lorvelin.batterynotch.view.main.MainActivity
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatteryColorsTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own activity with the
     * colour fragment committed synchronously.
     */
    private val f = BatteryNotchColorFragment()
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().replace(R.id.mainContainer, f).commitNow()
    }
    private val prefs get() = Prefs.with(a).read("customBatteryColors")
    /**
     * The add-interval dialog is a fragment under the tag "dialog"; null means it has closed.
     */
    private val dlg get() = a.supportFragmentManager.findFragmentByTag("dialog") as AddNotchIntervalColorFragment?

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    // opens the add-interval dialog and returns its view
    private fun dialog(): View {
        f.requireView().findViewById<View>(R.id.addNewIntervalButton).performClick()
        idle()
        return dlg!!.requireView()
    }

    private fun View.fill(from: String, to: String) {
        findViewById<EditText>(R.id.fromEditText).setText(from)
        findViewById<EditText>(R.id.toEditText).setText(to)
    }

    private fun View.confirm() {
        findViewById<View>(R.id.confirmButton).performClick()
        idle()
    }

    /**
     * Scrolls first so the row is bound, since RecyclerView only has holders for rows that are
     * laid out.
     */
    private fun rowColor(i: Int): Int {
        val rv = f.requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView)
        rv.scrollToPosition(i)
        idle()
        val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
        return (row.findViewById<View>(R.id.colorView).background as ColorDrawable).color
    }

    @Test
    fun swatchIntervalRecoloursRowsAndSaves() {
        val d = dialog()
        d.fill("20", "30")
        d.findViewById<View>(R.id.color2).performClick()
        d.confirm()
        // The range 20 to 30 is inclusive, 11 entries; the end index 31 of subList is exclusive.
        assertEquals((20..30).map { "#d50000" }, f.intervals.subList(20, 31).map { it.color })
        // Percent 31 lies just outside the range and keeps the initial colour.
        assertEquals("#000000", f.intervals[31].color)
        assertEquals(0xffd50000.toInt(), rowColor(25))
        assertEquals(0xff000000.toInt(), rowColor(31))
        val saved = JSONArray(prefs)
        // One entry for each percent from 0 to 100.
        assertEquals(101, saved.length())
        assertEquals("#d50000", saved.getJSONObject(25).getString("color"))
        assertEquals(25, saved.getJSONObject(25).getInt("percent"))
        assertNull(dlg)
    }

    @Test
    fun confirmRefusesMissingFromOrColour() {
        val d = dialog()
        d.fill("", "30")
        d.confirm()
        // An empty start field sets an error and saves nothing.
        assertNotNull(d.findViewById<EditText>(R.id.fromEditText).error)
        assertEquals("", prefs)
        val hint = d.findViewById<View>(R.id.selectColorLayout)
        // The select-colour hint stays hidden while the numbers are what is wrong.
        assertNotEquals(View.VISIBLE, hint.visibility)
        d.fill("20", "30")
        // Clearing the chosen colour makes the colour check the only one that fails.
        dlg!!.color = null
        d.confirm()
        assertNull(d.findViewById<EditText>(R.id.fromEditText).error)
        assertEquals(View.VISIBLE, hint.visibility)
        // When no colour is chosen, the hint is shown fully opaque.
        assertEquals(1f, hint.alpha)
        assertEquals("", prefs)
        // Confirms that fail leave every interval at the initial colour.
        assertTrue(f.intervals.all { it.color == "#000000" })
        // closing the dialog before the hint's delayed hide must not crash
        dlg!!.dismiss()
        // Six seconds runs past the hint's delayed hide after the dialog is already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(dlg)
    }

    @Test
    fun pickedColourIsSaved() {
        val d = dialog()
        d.findViewById<View>(R.id.chooseYouColorButton).performClick()
        idle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // Types the hex value into the picker's text field and confirms it before the interval is
        // filled in.
        picker.findViewById<EditText>(android.R.id.edit).setText("#12ab34")
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        d.fill("50", "50")
        d.confirm()
        assertEquals("#12ab34", JSONArray(prefs).getJSONObject(50).getString("color"))
        assertEquals(0xff12ab34.toInt(), rowColor(50))
    }
}
