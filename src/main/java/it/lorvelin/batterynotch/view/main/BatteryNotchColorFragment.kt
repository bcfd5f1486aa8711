/*
 * Lets the user pick a notch colour for each battery percent from 0 to 100 and keeps the choice as
 * JSON in preferences under "customBatteryColors". onCreate builds a 101-entry list from that
 * JSON, and onViewCreated shows it in a RecyclerView. Tapping a row or the add button opens
 * AddNotchIntervalColorFragment, and its result recolours every entry in the chosen range, writes
 * the whole list back under the same key, refreshes the rows and sets colorHasChanged on
 * NotchService.instance when that is set. A switch stores the inverse of its checked state as
 * "batteryColorsDefault".
 */
package it.lorvelin.batterynotch.view.main

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.robertlevonyan.components.kex.create
import com.robertlevonyan.components.kex.onChecked
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.model.BatteryLevelColor

class BatteryNotchColorFragment : Fragment() {

    /**
     * Shared by the adapter and both dialog callbacks, so a change made here is what gets saved
     * and redrawn.
     */
    var intervals: MutableList<BatteryLevelColor> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val notchColorListType = object : TypeToken<List<BatteryLevelColor>>() {}.type

        val gson = Gson()
        // The result is null when nothing has been stored yet, and every later step allows for
        // that.
        val storedColors = gson.fromJson<List<BatteryLevelColor>>(
            Prefs.with(context!!).read("customBatteryColors"),
            notchColorListType
        )

        storedColors?.sortedBy {
            it.percent
        }

        // one entry per percent from 0 to 100, black where nothing is stored
        for (i in 0..100) {
            // Entries are matched by position, not by percent. The list saved by this fragment is
            // written in ascending percent order, so position i holds percent i.
            val item = if (storedColors != null && i in 0..storedColors.lastIndex)
                storedColors[i] else null
            // Inserting at the front leaves the list in reverse order, for example percent 100
            // first and percent 0 last, so it has to be sorted afterwards.
            intervals.add(0, item ?: BatteryLevelColor(i, "#000000"))
        }
        // Sorting by percent puts the list back in 0..100 order, so row i shows percent i.
        if (intervals.size > 1) {
            intervals.sortBy {
                it.percent
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_battery_notch_color, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored flag defaults to true, so on first run the switch starts unchecked.
        requireView().findViewById<Switch>(R.id.customColorsSwitch).isChecked =
            !Prefs.with(context!!)
                .readBoolean("batteryColorsDefault", true)
        // Checking the switch stores false for "batteryColorsDefault", which means custom colours
        // are in use.
        requireView().findViewById<Switch>(R.id.customColorsSwitch).onChecked { _, isChecked ->
            Prefs.with(context!!).writeBoolean("batteryColorsDefault", !isChecked)
            if (isChecked) {
                // enable intervals controls
                requireView().findViewById<Button>(R.id.addNewIntervalButton).isEnabled = true
                requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView).isEnabled =
                    true
            } else {
                // disable intervals controls
                requireView().findViewById<Button>(R.id.addNewIntervalButton).isEnabled = false
                requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView).isEnabled =
                    false
            }
            // Tells the service to pick up the new setting. The safe call makes this do nothing
            // when no service instance exists.
            NotchService.instance?.colorHasChanged = true
        }

        val gson = Gson()
        // Each row shows one percent and a swatch of its colour, and tapping a row opens the
        // interval dialog for that row.
        requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView)
            .create(
                R.layout.intervals_item,
                intervals,
                LinearLayoutManager(context!!),
                { itemView, _, i ->
                    itemView.findViewById<TextView>(R.id.textView).text = getString(
                        R.string.from_1_s_to_2_s,
                        intervals[i].percent.toString(),
                        "%"
                    )
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse, so stored colours must stay in a form it accepts, such as "#000000".
                    itemView.findViewById<View>(R.id.colorView)
                        .setBackgroundColor(Color.parseColor(intervals[i].color))
                },
                listener = { item: BatteryLevelColor, _: Int ->
                    val ft: FragmentTransaction = fragmentManager!!.beginTransaction()
                    val prev: Fragment? = fragmentManager!!.findFragmentByTag("dialog")
                    if (prev != null) {
                        ft.remove(prev)
                    }
                    ft.addToBackStack(null)
                    val dialogFragment = AddNotchIntervalColorFragment()
                    dialogFragment.apply {
                        // Prefilling from and to with the same percent makes the default range
                        // just the tapped row.
                        from = item.percent.toString()
                        to = item.percent.toString()
                        color = item.color
                        intervalSelected = object : AddNotchIntervalColorFragment.Result {
                            override fun intervalSelected(from: String, to: String, color: String) {
                                dialogFragment.dismiss()
                                // The range is inclusive. For example, "20" to "25" recolours six
                                // entries. If from is greater than to, the range is empty and
                                // nothing changes. Integer.parseInt throws on text that is not a
                                // whole number.
                                for (j in Integer.parseInt(from)..Integer.parseInt(to)) {
                                    intervals.find { it.percent == j }?.color = color
                                }
                                // Saves the full list, not just the changed entries, so onCreate
                                // can rebuild it by position next time.
                                Prefs.with(this@BatteryNotchColorFragment.context!!)
                                    .write("customBatteryColors", gson.toJson(intervals))
                                this@BatteryNotchColorFragment.requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView).adapter?.notifyDataSetChanged()
                                NotchService.instance?.colorHasChanged = true
                            }
                        }
                    }
                    dialogFragment.show(ft, "dialog")
                }
            )

        requireView().findViewById<Button>(R.id.addNewIntervalButton)
            .setOnClickListener {
                val ft: FragmentTransaction = fragmentManager!!.beginTransaction()
                val prev: Fragment? = fragmentManager!!.findFragmentByTag("dialog")
                if (prev != null) {
                    ft.remove(prev)
                }
                ft.addToBackStack(null)
                val dialogFragment = AddNotchIntervalColorFragment()
                dialogFragment.apply {
                    // A new interval starts white, and from and to are left for the user to fill
                    // in the dialog.
                    color = "#ffffff"
                    intervalSelected = object : AddNotchIntervalColorFragment.Result {
                        override fun intervalSelected(from: String, to: String, color: String) {
                            dialogFragment.dismiss()
                            for (j in Integer.parseInt(from)..Integer.parseInt(to)) {
                                intervals.find { it.percent == j }?.color = color
                            }
                            Prefs.with(this@BatteryNotchColorFragment.context!!)
                                .write("customBatteryColors", gson.toJson(intervals))
                            this@BatteryNotchColorFragment.requireView().findViewById<RecyclerView>(R.id.intervalsRecyclerView).adapter?.notifyDataSetChanged()
                            NotchService.instance?.colorHasChanged = true
                        }
                    }
                }
                dialogFragment.show(ft, "dialog")
            }
    }

    companion object {
        @JvmStatic
        fun newInstance(): BatteryNotchColorFragment {
            return BatteryNotchColorFragment()
        }

    }
}
