/*
 * Supplies the notch preview images for the settings pager, one page per entry of notchesVP. It
 * also keeps a parallel list, notches, whose entry at the same index is the drawable the fragment
 * gives the service when that page is selected.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.novoda.viewpageradapter.ViewPagerAdapter
import com.robertlevonyan.components.kex.drawable
import it.lorvelin.batterynotch.R

class SelectNotchPagerAdapter(val context: Context) : ViewPagerAdapter<ImageView>() {
    companion object {
        /**
         * Both lists are matched by index and hold 12 entries each. Adding a shape to one list
         * without adding it to the other at the same position previews one notch and applies
         * another, or indexes past the end of notches.
         */
        val notchesVP = arrayListOf(
            R.drawable.a100n,
            R.drawable.a100bn,
            R.drawable.a100cn,
            R.drawable.a100dn,
            R.drawable.a100en,
            R.drawable.a100fn,
            R.drawable.a100gn,
            R.drawable.a100hn,
            R.drawable.a100in,
            R.drawable.a100jn,
            R.drawable.s10n,
            R.drawable.s10pn
        )
        val notches = arrayListOf(
            R.drawable.a100,
            R.drawable.a100b,
            R.drawable.a100c,
            R.drawable.a100d,
            R.drawable.a100e,
            R.drawable.a100f,
            R.drawable.a100g,
            R.drawable.a100h,
            R.drawable.a100i,
            R.drawable.a100j,
            R.drawable.s10,
            R.drawable.s10p
        )
    }

    /**
     * The view is only inflated here and its image is set in bindView; the layout's root must be
     * an ImageView or the cast throws.
     */
    override fun createView(container: ViewGroup, position: Int): ImageView {
        return LayoutInflater.from(container.context).inflate(
            R.layout.select_notch_pager_adapter_item,
            container,
            false
        ) as ImageView
    }

    override fun bindView(view: ImageView, position: Int) {
        view.setImageDrawable(context.drawable(notchesVP[position]))
    }

    /**
     * The page count comes from notchesVP alone.
     */
    override fun getCount() = notchesVP.size
}
