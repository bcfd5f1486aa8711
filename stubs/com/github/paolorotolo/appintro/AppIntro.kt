// Stand-in for com.github.paolorotolo:appintro (AppIntro): an activity that pages through the added slides
// with a Next button, which reads Done on the last slide.
package com.github.paolorotolo.appintro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

open class AppIntro : AppCompatActivity() {

    private val slides = mutableListOf<Fragment>()
    private lateinit var pager: ViewPager
    private lateinit var nextButton: Button
    private var shown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The subclass adds fresh slides on every creation, so no old slide fragments are restored.
        super.onCreate(null)
        pager = ViewPager(this).apply { id = View.generateViewId() }
        // This stub builds one Next button that reads Done on the last slide. The AppIntro library
        // also shows a skip button and a page indicator, and neither is created here.
        nextButton = Button(this).apply { setOnClickListener { nextPressed() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(nextButton)
        })
        pager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getCount() = slides.size
            override fun getItem(position: Int) = slides[position]
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // a swipe forward is refused like Next
                if (position > shown && refused(shown)) {
                    pager.currentItem = shown
                    return
                }
                shown = position
                updateButton()
            }
        })
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(
                    fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?
                ) {
                    if (f is ISlideBackgroundColorHolder) f.setBackgroundColor(f.defaultBackgroundColor)
                }
            }, false
        )
        updateButton()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyDataSetChanged()
        updateButton()
    }

    /** Called by Done on the last slide. */
    open fun onDonePressed(currentFragment: Fragment?) {
    }

    private fun refused(position: Int): Boolean {
        val policy = slides.getOrNull(position) as? ISlidePolicy ?: return false
        if (policy.isPolicyRespected) return false
        policy.onUserIllegallyRequestedNextPage()
        return true
    }

    private fun nextPressed() {
        val position = pager.currentItem
        if (refused(position)) return
        if (position >= slides.size - 1) onDonePressed(slides.getOrNull(position))
        else pager.currentItem = position + 1
    }

    private fun updateButton() {
        nextButton.text = if (pager.currentItem >= slides.size - 1) "Done" else "Next"
    }
}
