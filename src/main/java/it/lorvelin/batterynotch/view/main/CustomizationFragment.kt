/*
 * Builds a settings screen whose switches and buttons read their starting state from secure system
 * settings, the running NotchService instance or stored preferences, and write changes back to the
 * same places. Several options are gated: before acting, a handler reads one or more stored
 * strings and checks the character at index 6; if no listed string has '1' there, an unlock dialog
 * is shown that can open InAppPurchaseFragment. The blacklist entry also requires the
 * WindowChangeDetectingService accessibility service to be enabled before the unlock check runs.
 * Sub-screens replace the fragment in the activity's mainContainer.
 */
package it.lorvelin.batterynotch.view.main

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.robertlevonyan.components.kex.replaceFragment
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController
import it.lorvelin.batterynotch.core.NotchService
import it.lorvelin.batterynotch.core.WindowChangeDetectingService
import it.lorvelin.batterynotch.utils.handleBatteryIcon

class CustomizationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_customization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The switch reflects whether the secure "icon_blacklist" string contains "battery"; a
        // missing setting yields null and so false.
        requireView().findViewById<Switch>(R.id.batterySwitch).isChecked = Settings.Secure.getString(
            requireActivity().contentResolver,
            "icon_blacklist"
        )?.contains("battery") ?: false

        requireView().findViewById<Switch>(R.id.batterySwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                context?.let { it.handleBatteryIcon(isChecked, true) }
                // After handleBatteryIcon runs, the switch is set again from the setting itself
                // rather than from isChecked. If the change did not take effect, the switch
                // returns to the real state.
                requireView().findViewById<Switch>(R.id.batterySwitch).isChecked =
                    Settings.Secure.getString(
                        requireActivity().contentResolver,
                        "icon_blacklist"
                    )?.contains("battery") ?: false

                // The stored "battery" flag is copied from the same secure setting, so it matches
                // the switch rather than the user's tap.
                Prefs.with(requireContext()).writeBoolean(
                    "battery", Settings.Secure.getString(
                        requireContext().contentResolver,
                        "icon_blacklist"
                    )?.contains("battery") ?: false
                )
            }

        // A running service's resize value wins; only when getInstance() returns null is the
        // stored "resize" preference used, defaulting to true.
        requireView().findViewById<Switch>(R.id.resizeSwitch).isChecked =
            NotchService.getInstance()?.resize
                ?: Prefs.with(requireContext()).readBoolean("resize", true)
        requireView().findViewById<Switch>(R.id.resizeSwitch)
            .setOnCheckedChangeListener { _, isChecked ->

                val sharedPrefs = (Prefs.with(requireContext())
                    .read("unlock_resize_on_percentage", "0000000000").toCharArray())

                // Either key unlocks the option. For example, "0000001000" has '1' at index 6 and
                // passes, while the default "0000000000" fails for both keys and leads to the
                // dialog.
                if (sharedPrefs[6] != '1' && (Prefs.with(requireContext())
                        .read("unlockall", "0000000000").toCharArray())[6] != '1'
                ) {

                    // By the time the listener runs, the switch has already flipped visually, so
                    // it is reset to the effective value before the dialog is shown.
                    requireView().findViewById<Switch>(R.id.resizeSwitch).isChecked =
                        NotchService.getInstance()?.resize
                            ?: Prefs.with(requireContext()).readBoolean("resize", true)

                    // The lambda runs from the dialog and opens the purchase screen in
                    // mainContainer; the boolean passed to replaceFragment is true.
                    AlertController.needToUnlock(requireContext()) {
                        activity?.replaceFragment(
                            InAppPurchaseFragment.newInstance(),
                            requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                            true
                        )
                    }.show(requireActivity())
                    return@setOnCheckedChangeListener
                }

                // The preference is written even when no service is running; the live instance is
                // updated only if one exists.
                Prefs.with(requireContext()).writeBoolean("resize", isChecked)
                NotchService.getInstance()?.resize = isChecked
            }

        // Animation is not gated. It uses the same service-first, preference-fallback order as
        // resize, with a default of true.
        requireView().findViewById<Switch>(R.id.animationSwitch).isChecked =
            NotchService.getInstance()?.animation
                ?: Prefs.with(requireContext()).readBoolean("animation", true)
        requireView().findViewById<Switch>(R.id.animationSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                Prefs.with(requireContext()).writeBoolean("animation", isChecked)
                NotchService.getInstance()?.animation = isChecked
            }

        // This is a click target, not a toggle, so a locked state needs no revert. It only shows
        // the dialog and returns.
        view.findViewById<View>(R.id.colorSwitch).setOnClickListener {

            if ((Prefs.with(requireContext())
                    .read("unlock_battery_notch_color", "0000000000")
                    .toCharArray())[6] != '1'
                && (Prefs.with(requireContext())
                    .read("unlockall", "0000000000")
                    .toCharArray())[6] != '1'
            ) {

                AlertController.needToUnlock(requireContext()) {
                    activity?.replaceFragment(
                        InAppPurchaseFragment.newInstance(),
                        requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                        true
                    )
                }.show(requireActivity())
                return@setOnClickListener
            }

            // Reached only when one of the two keys has '1' at index 6.
            activity?.replaceFragment(
                BatteryNotchColorFragment.newInstance(),
                requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                true
            )


        }

        // Unlike resize and animation, this state lives only in preferences and no service field
        // is read or written.
        requireView().findViewById<Switch>(R.id.hideInFullscreenSwitch).isChecked =
            Prefs.with(requireContext()).readBoolean("hideInFullscreen", false)
        requireView().findViewById<Switch>(R.id.hideInFullscreenSwitch)
            .setOnCheckedChangeListener { _, isChecked ->

                if ((Prefs.with(requireContext())
                        .read("hide_in_fullscreen", "0000000000")
                        .toCharArray())[6] != '1'
                    && (Prefs.with(requireContext())
                        .read("unlockall", "0000000000")
                        .toCharArray())[6] != '1'
                    && (Prefs.with(requireContext())
                        .read("blacklist_hide_fullscreen", "0000000000")
                        .toCharArray())[6] != '1'
                ) {

                    requireView().findViewById<Switch>(R.id.hideInFullscreenSwitch).isChecked =
                        Prefs.with(requireContext()).readBoolean("hideInFullscreen", false)

                    AlertController.needToUnlock(requireContext()) {
                        activity?.replaceFragment(
                            InAppPurchaseFragment.newInstance(),
                            requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                            true
                        )
                    }.show(requireActivity())
                    return@setOnCheckedChangeListener
                }
                // Only the preference changes here; nothing in this handler tells a running
                // service.
                Prefs.with(requireContext()).writeBoolean("hideInFullscreen", isChecked)

            }


        requireView().findViewById<View>(R.id.blackListSwitch).setOnClickListener {

            // Accessibility service is required for the blacklist
            if (!isAccessibilityServiceEnabled(
                    requireContext(),
                    WindowChangeDetectingService::class.java
                )
            ) {
                AlertController.enableAccessibilityService(requireContext()).show(requireActivity())
                return@setOnClickListener
            }


            // This check runs only after the accessibility check passes, so a user without the
            // service enabled sees that prompt first, whatever the unlock state.
            if ((Prefs.with(requireContext()).read("blacklist", "0000000000")
                    .toCharArray())[6] != '1'
                && (Prefs.with(requireContext()).read("unlockall", "0000000000")
                    .toCharArray())[6] != '1'
                && (Prefs.with(requireContext())
                    .read("blacklist_hide_fullscreen", "0000000000")
                    .toCharArray())[6] != '1'
            ) {
                AlertController.needToUnlock(requireContext()) {
                    activity?.replaceFragment(
                        InAppPurchaseFragment.newInstance(),
                        requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                        true
                    )
                }.show(requireActivity())
                return@setOnClickListener
            }

            activity?.replaceFragment(
                BlacklistFragment.newInstance(),
                requireActivity().findViewById<RelativeLayout>(R.id.mainContainer).id,
                true
            )
        }
    }

    /**
     * Reads the secure setting that lists enabled accessibility services and reports whether the
     * given service class appears in it. Returns false when the setting is null.
     */
    fun isAccessibilityServiceEnabled(
        context: Context,
        accessibilityService: Class<*>
    ): Boolean {
        val expectedComponentName = ComponentName(context, accessibilityService)

        val enabledServicesSetting = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // Entries are colon-separated flattened component names, for example "pkg/.A:pkg/.B",
        // which gives two entries to compare.
        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServicesSetting)

        while (colonSplitter.hasNext()) {
            val componentNameString = colonSplitter.next()
            // unflattenFromString returns null for an entry it cannot parse, so that entry is
            // skipped instead of failing the whole check.
            val enabledService = ComponentName.unflattenFromString(componentNameString)
            // ComponentName equality compares package and class name, and the context's package is
            // the one used for the expected name.
            if (enabledService != null && enabledService == expectedComponentName)
                return true
        }

        return false
    }

    companion object {
        /**
         * Takes no arguments, so every instance starts the same and rebuilds its state in
         * onViewCreated.
         */
        fun newInstance() = CustomizationFragment()
    }
}
