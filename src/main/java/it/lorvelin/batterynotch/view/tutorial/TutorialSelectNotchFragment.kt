/*
 * Shows a tutorial slide where the user picks a notch style by swiping a ViewPager. Each page the
 * user selects writes the matching entry of SelectNotchPagerAdapter.notches to the "notchDrawable"
 * preference. The slide gives the intro library its background color, and its slide policy never
 * blocks moving on.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder
import com.github.paolorotolo.appintro.ISlidePolicy

import es.dmoral.prefs.Prefs

import it.lorvelin.batterynotch.R

class TutorialSelectNotchFragment : Fragment(), ISlideBackgroundColorHolder, ISlidePolicy {
    override fun getDefaultBackgroundColor(): Int {
        return resources.getColor(R.color.tutorial5, context?.theme)
    }

    /**
     * The safe call skips this if the view is not yet created.
     */
    override fun setBackgroundColor(backgroundColor: Int) {
        view?.setBackgroundColor(backgroundColor)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_page_5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.notchViewPager).apply {
            // context!! throws if the fragment is detached, but onViewCreated runs while it is
            // attached.
            adapter = SelectNotchPagerAdapter(this@TutorialSelectNotchFragment.context!!)
        }

        requireView().findViewById<ViewPager>(R.id.notchViewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {}

            override fun onPageSelected(position: Int) {
                // The page position is used as an index into notches, so every page needs an
                // entry; swiping to page 2 stores notches[2]. ViewPager does not report the first
                // page on attach, so nothing is written until the page changes.
                Prefs.with(context!!).writeInt("notchDrawable", SelectNotchPagerAdapter.notches[position])
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Always true, so the library never treats the next-page request as illegal and the method
     * below is not reached.
     */
    override fun isPolicyRespected(): Boolean {
        return true
    }

    override fun onUserIllegallyRequestedNextPage() {

    }

    companion object {
        fun newInstance(): TutorialSelectNotchFragment {
            return TutorialSelectNotchFragment()
        }
    }
}
