/*
 * Builds the main settings screen: it inflates fragment_main, sets the initial widget state, and
 * wires each row and button to an action. The enable switch starts or stops NotchService. The
 * setup button and the settings panel switch the service's setup mode on and off while sliding
 * that panel in and out against scrollView. The arrow and size buttons change the current
 * NotchService instance's x, y, width and height through RepeatListener touch handlers. Rows swap
 * other fragments into the activity's mainContainer or open outside pages.
 */
package it.lorvelin.batterynotch.view.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.github.florent37.expectanim.ExpectAnim
import com.github.florent37.expectanim.core.Expectations
import com.robertlevonyan.components.kex.replaceFragment
import com.robertlevonyan.components.kex.string
import com.robertlevonyan.components.kex.visible

import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.NotchInfoController
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.utils.RepeatListener
import it.lorvelin.batterynotch.utils.px
import it.lorvelin.batterynotch.view.tutorial.NotchSettingsFragment

import kotlinx.android.synthetic.main.fragment_main.*

class MainFragment : Fragment() {
    // Every RepeatListener below receives this as its second argument, next to the fixed 400, so
    // all adjustment buttons share one value.
    val delayPressed = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        versionTextView.text = "v0.5"
        notchSettingsView.visibility = View.GONE
        // The switch mirrors whether a NotchService instance exists. It is set before the change
        // listener is attached below, so this first assignment neither starts nor stops the
        // service.
        enableNotchSwitch.isChecked = NotchService.getInstance() != null
        setupNotchButton.visibility = View.GONE

        // The switch label follows the new state of the switch.
        enableNotchSwitch.setOnCheckedChangeListener { button, isChecked ->
            NotchInfoController.getInstance().set(this.activity!!)
            // NotchInfoController receives the activity before the service is started or stopped.
            // The label strings hold HTML, so they go through Html.fromHtml rather than being set
            // as plain text.
            button.text = Html.fromHtml(
                if (isChecked) this.string(R.string.enableNotchBatteryServiceOnCdata)
                else this.string(R.string.enableNotchBatteryServiceOffCdata)
            )

            // Turning the switch on starts the service through its start helper with the context.
            // Turning it off asks the existing instance to stop itself, and does nothing when
            // getInstance returns null.
            if (isChecked) {
                NotchService.start(this.context!!)
            } else {
                NotchService.getInstance()?.stopSelf()
            }
        }

        // Enters setup mode on the service, skipped when no instance exists, and slides
        // notchSettingsView up until its top lines up with scrollView's top. The panel's own click
        // handler at the end undoes both.
        setupNotchButton.setOnClickListener {
            NotchService.getInstance()?.setSetup(true)

            ExpectAnim()
                .expect(notchSettingsView)
                .toBe(Expectations.alignTop(scrollView))
                .toAnimation()
                .start()
        }

        shapeOfNotchRow.setOnClickListener {
            // Each navigation row looks up mainContainer in the host activity on every click and
            // uses its id as the container for the new fragment. With activity?. the whole call,
            // arguments included, is skipped when the fragment has no activity.
            activity?.replaceFragment(
                NotchSettingsFragment.newInstance(),
                activity!!.findViewById<RelativeLayout>(R.id.mainContainer).id, true
            )
        }

        customizeRow.setOnClickListener {
            activity?.replaceFragment(
                CustomizationFragment.newInstance(),
                activity!!.findViewById<RelativeLayout>(R.id.mainContainer).id, true
            )
        }

        backupRow.setOnClickListener {
            activity?.replaceFragment(
                BackupRestoreFragment.newInstance(),
                activity!!.findViewById<RelativeLayout>(R.id.mainContainer).id, true
            )

        }

        permissionRow.setOnClickListener {
            activity?.replaceFragment(
                PermissionFragment(),
                activity!!.findViewById<RelativeLayout>(R.id.mainContainer).id, true
            )
        }

        infoRow.setOnClickListener {

        }

        beerRow.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.paypal.me/SampleDeveloper")
            );
            this.startActivity(intent);
        }

        unlockProRow.setOnClickListener {
            // Pops the top back-stack entry synchronously before leaving for the store listing.
            this.fragmentManager?.popBackStackImmediate()
            // The market scheme is tried first. If no installed app handles it, startActivity
            // throws ActivityNotFoundException and the same listing opens as a web address
            // instead.
            try {
                this.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=it.lorvelin.batterynotch.pro")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                this.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=it.lorvelin.batterynotch.pro")
                    )
                )
            }
        }
        unlockProRow.visible(true)

        // Each adjustment button wraps its action in a RepeatListener built from 400 and
        // delayPressed. The action changes one field of the current NotchService instance by 1.px,
        // read through !!.
        moveNotchUpButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.y -= 1.px
                }
            )
        )
        moveNotchBottomButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.y += 1.px
                }
            )
        )
        moveNotchCenterButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                }
            )
        )

        moveNotchRightButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.x += 1.px
                }
            )
        )

        moveNotchLeftButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.x -= 1.px
                }
            )
        )

        // The width and height buttons come in mirrored pairs: one adds 1.px to the field and the
        // other subtracts the same amount.
        increaseNotchWidthButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.width += 1.px
                }
            )
        )

        decreaseNotchWidthButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.width -= 1.px
                }
            )
        )

        increaseNotchheightButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.height += 1.px
                }
            )
        )

        decreaseNotchheightButton.setOnTouchListener(
            RepeatListener(
                400,
                delayPressed,
                View.OnClickListener {
                    NotchService.getInstance()!!.height -= 1.px
                }
            )
        )

        // Tapping the open panel leaves setup mode and slides the panel back below scrollView,
        // reversing the setup button's animation.
        notchSettingsView.setOnClickListener {
            NotchService.getInstance()?.setSetup(false)

            ExpectAnim()
                .expect(notchSettingsView)
                .toBe(Expectations.belowOf(scrollView))
                .toAnimation()
                .start()
        }
    }
}
