/*
 * Lets the user pick a notch shape and adjust its position and size on the running
 * NotchService.instance while the service's setup flag is on. The pager shows previews from
 * SelectNotchPagerAdapter, and each page selection writes the matching entry of its notches list
 * to the service's notchDrawable. Hold-to-repeat touch listeners change x, y, width or height of
 * the instance by 1.px per call. The setup flag is raised in onViewCreated and onResume and
 * cleared in onPause. When no instance exists, onResume shows an enable panel instead, and its
 * button fades the panel out before leaving the screen.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.github.florent37.expectanim.ExpectAnim
import com.github.florent37.expectanim.core.Expectations.invisible
import com.github.florent37.expectanim.listener.AnimationEndListener
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.utils.RepeatListener
import it.lorvelin.batterynotch.utils.px
import kotlinx.android.synthetic.main.notch_settings.*
import kotlinx.android.synthetic.main.notch_settings.view.*

class NotchSettingsFragment : Fragment() {

    companion object {
        fun newInstance(): NotchSettingsFragment {
            return NotchSettingsFragment()
        }
    }

    // Second argument to all nine RepeatListener instances in onViewCreated, so changing it
    // changes every adjust button at once.
    val delayPressed = 50

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.notch_settings,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raised here as well as in onResume so the flag is on as soon as the view exists; onPause
        // clears it.
        NotchService.instance?.setup = true
        view.notchViewPager?.adapter = SelectNotchPagerAdapter(context!!)
        view.notchViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // The pager position indexes both adapter lists, e.g. page 10 previews s10n and sets
            // notchDrawable to s10. This is not called for the initial page 0, so notchDrawable is
            // left unchanged until the user swipes.
            override fun onPageSelected(position: Int) {
                NotchService.instance?.apply {
                    notchDrawable = SelectNotchPagerAdapter.notches[position]
                }
            }
        })

        // Fades enableNotchView to invisible, then on animation end sets it to GONE and leaves the
        // screen through onBackPressed.
        view.enableNotchButton?.setOnClickListener {
            ExpectAnim().expect(enableNotchView).toBe(invisible()).toAnimation()
                .addEndListener(object : AnimationEndListener {
                    override fun onAnimationEnd(anim: ExpectAnim?) {
                        enableNotchView?.visibility = View.GONE
                        activity?.onBackPressed()
                    }
                }).start()
        }

        // Each of the eight adjust buttons changes exactly one field of NotchService.instance by
        // 1.px in one direction per listener call.
        view.moveNotchUpButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.y -= 1.px
        })
        view.moveNotchBottomButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.y += 1.px
        })
        view.moveNotchRightButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.x += 1.px
        })
        view.moveNotchLeftButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.x -= 1.px
        })
        view.increaseNotchWidthButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.width += 1.px
        })
        view.decreaseNotchWidthButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.width -= 1.px
        })
        view.increaseNotchheightButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.height += 1.px
        })
        view.decreaseNotchheightButton?.setOnTouchListener(RepeatListener(400, delayPressed) {
            NotchService.instance!!.height -= 1.px
        })
        // centering does nothing yet
        view.moveNotchCenterButton?.setOnTouchListener(RepeatListener(400, delayPressed) {

        })
    }

    override fun onResume() {
        super.onResume()
        // Raised again on every resume because onPause clears it.
        NotchService.instance?.setup = true
        // With an instance the enable panel is GONE and the warning alert may appear; without one
        // the panel is VISIBLE.
        enableNotchView?.visibility =
            if (NotchService.instance != null) {
                // The default false means the alert is shown on every resume until the key holds
                // true.
                if (!Prefs.with(context!!).readBoolean("notchSettingsMessageNotShowAgain", false))
                    AlertController.readBeforeNotchSettings(activity!!).show(activity!!)
                View.GONE
            } else View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        NotchService.instance?.setup = false
    }

}
