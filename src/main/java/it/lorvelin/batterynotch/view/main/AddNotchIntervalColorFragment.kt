/*
 * Shows a dialog where the user enters a from and a to bound and picks a color, then hands the
 * three strings to a Result listener. The host may preset from, to and color before the view
 * exists, and onViewCreated copies from and to into the text fields and wires every control. Text
 * watchers keep from and to in step with the fields, while the eight swatches and the external
 * color picker each overwrite color and adjust the swatch highlighting. The confirm button checks
 * from, to and color in that order and calls intervalSelected only when all three are non-empty.
 */
package it.lorvelin.batterynotch.view.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.azeesoft.lib.colorpicker.ColorPickerDialog
import com.github.florent37.expectanim.ExpectAnim
import com.github.florent37.expectanim.core.Expectations.alpha
import com.github.florent37.expectanim.core.Expectations.invisible
import com.github.florent37.expectanim.core.Expectations.visible
import com.github.florent37.expectanim.listener.AnimationEndListener
import com.robertlevonyan.components.kex.onTextChanged

import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.utils.px

/**
 * The three string properties are the dialog's whole state; they are plain fields and are not
 * written to any Bundle, so a fragment recreated by the system starts with them null.
 */
class AddNotchIntervalColorFragment : DialogFragment() {

    /**
     * Lower bound as text; the literal "-1" means unset and is shown as an empty field. Confirm
     * only requires it to be non-empty and passes it on exactly as typed.
     */
    var from: String? = null
    /**
     * Upper bound, with the same "-1" and non-empty rules as from.
     */
    var to: String? = null
    /**
     * Chosen color as a string that Color.parseColor must accept, since the picker is preloaded
     * from it; null or empty means no color yet and makes confirm reveal the reminder instead of
     * finishing.
     */
    var color: String? = null
    /**
     * Contract for a confirmed interval; when called from the confirm handler all three arguments
     * are non-null and non-empty.
     */
    interface Result{
        fun intervalSelected(from: String, to: String, color: String)
    }

    /**
     * Assigned by the host; when it is null, confirm still validates the form but the result
     * reaches no one.
     */
    var intervalSelected: Result? = null
    var prevColorViewSelected: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Resizes the window on every start, after super.onStart. DialogFragment has no dialog when
     * showsDialog is false, and then there is no window to size, hence the early return.
     */
    override fun onStart() {
        super.onStart()
        if(dialog== null)
            return

        // The display width comes from the window manager, so the dialog spans the screen less
        // 32.px, while the height is a fixed 582.px whatever the screen size.
        val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height = 582.px
        // For example, on a display 1080 pixels wide, if 32.px came to 84 the window would be 996
        // pixels wide.
        val width = (wm.getDefaultDisplay().width - 32.px)
        dialog?.window?.setLayout(width, height)


    }
    /**
     * Inflates without attaching, since the fragment manager adds the view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_notch_interval_color, container, false)
    }

    /**
     * Wires the whole form; every lookup goes through requireView, which holds from here on
     * because the view has just been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the color reminder at once with a 1 ms animation, so that confirm can later fade
        // it in with visible().
        ExpectAnim()
                .expect(requireView().findViewById(R.id.selectColorLayout))
                .toBe(
                    invisible()
                )
                .toAnimation()
                .setDuration(1)
                .start()

        // Each edit copies the whole field text into from, so from mirrors the field after any
        // change, including one that empties it.
        requireView().findViewById<EditText>(R.id.fromEditText).onTextChanged { _, _, _, _ ->
            from = requireView().findViewById<EditText>(R.id.fromEditText).text.toString()
        }

        // Keeps to in step with its field the same way.
        requireView().findViewById<EditText>(R.id.toEditText).onTextChanged { _, _, _, _ ->
            to = requireView().findViewById<EditText>(R.id.toEditText).text.toString()
        }

        // "-1" stands for a bound that has not been set yet
        requireView().findViewById<EditText>(R.id.fromEditText).setText(
            if(from!="-1"){
                // The watcher above is already attached, so this setText also writes the shown
                // text back into from; a preset "-1" thus becomes an empty from, which confirm
                // rejects until the user types a value.
                from
            }else{
                ""
            }
        )

        requireView().findViewById<EditText>(R.id.toEditText).setText(
            if(to!="-1"){
                // A null to also reaches setText, which shows an empty field, and the watcher then
                // stores an empty string.
                to
            }else{
                ""
            }
        )

        // Opens the external color picker, starting from the current color when there is one.
        requireView().findViewById<Button>(R.id.chooseYouColorButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val colorPicker = ColorPickerDialog.createColorPickerDialog(context)
                // Preselects the last choice, so reopening the picker starts from the last swatch
                // or picked color.
                color?.let { colorPicker.setLastColor(Color.parseColor(it)) }
                colorPicker.setOnColorPickedListener(object: ColorPickerDialog.OnColorPickedListener{
                    override fun onColorPicked(colorInt: Int, hexVal: String?) {
                        // A picked color matches none of the swatches, so all eight are dimmed to
                        // 0.5 alpha and none looks selected.
                        ExpectAnim()
                            .expect(requireView().findViewById<View>(R.id.color1))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color2))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color3))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color4))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color5))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color6))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color7))
                            .toBe(alpha(0.5f))
                            .expect(requireView().findViewById<View>(R.id.color8))
                            .toBe(alpha(0.5f))
                            .toAnimation()
                            .start()

                        // hexVal is stored as given; a null here leaves color null, and confirm
                        // would then ask for a color again.
                        color = hexVal
                    }
                })
                // The listener above is the only path by which the picker changes color.
                colorPicker.show()
            }
        })

        // Validates in a fixed order and stops at the first missing value, so at most one problem
        // is flagged per tap.
        requireView().findViewById<Button>(R.id.confirmButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Null and empty both fail; the error stays on the field until a later tap gets
                // past this check and clears it.
                if(from.isNullOrEmpty()){
                    requireView().findViewById<EditText>(R.id.fromEditText).error = getString(R.string.inserminvaluepercentage)
                    return
                }
                requireView().findViewById<EditText>(R.id.fromEditText).error = null

                // Checked only after from passes, so a tap with both fields empty marks just the
                // from field.
                if(to.isNullOrEmpty()){
                    requireView().findViewById<EditText>(R.id.toEditText).error = getString(R.string.inserminvaluepercentage)
                    return
                }
                requireView().findViewById<EditText>(R.id.toEditText).error = null

                // A missing color has no field to flag, so the hidden reminder layout is faded in
                // instead.
                if(color.isNullOrEmpty()){
                    ExpectAnim()
                            .expect(requireView().findViewById(R.id.selectColorLayout))
                            .toBe(
                                visible()
                            )
                            .toAnimation()
                            .addEndListener(object : AnimationEndListener {
                                // The countdown starts only once the reveal has finished, so the
                                // reminder stays up for the animation time plus 5000 ms.
                                override fun onAnimationEnd(anim: ExpectAnim?) {
                                    // The Handler binds to the current thread's looper, which is
                                    // the main thread inside a click listener. The delayed hide
                                    // is skipped when the dialog was closed within those 5 seconds.
                                    Handler().postDelayed({
                                        if (this@AddNotchIntervalColorFragment.view == null) return@postDelayed
                                        // Each confirm tap without a color schedules its own hide,
                                        // so with repeated taps the earliest pending hide clears
                                        // the reminder first.
                                        ExpectAnim()
                                                .expect(requireView().findViewById(R.id.selectColorLayout))
                                                .toBe(
                                                    invisible()
                                                )
                                                .toAnimation()
                                                .start()
                                    }, 5000L)

                                }

                            })
                            .start()
                    // Returning here keeps the callback from firing without a color.
                    return
                }

                // The three checks above guarantee that these non-null assertions hold. Nothing in
                // this handler dismisses the dialog.
                intervalSelected?.intervalSelected(from!!, to!!, color!!)
            }
        })

        // Every swatch handler follows one pattern: store a fixed color string, then animate its
        // own view to full alpha and the other seven to 0.5, so exactly one swatch looks selected
        // and it matches color until the picker or another swatch overwrites it.
        requireView().findViewById<View>(R.id.color1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The fixed string must stay in a form Color.parseColor accepts, because the
                // picker is later preloaded from it.
                color = "#43a047"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping an already selected swatch replays the same targets, so it simply stays
                // highlighted.
                color = "#d50000"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only color3 ends at full alpha; the list must name all eight views, or a
                // previously highlighted swatch would stay bright.
                color = "#546e7a"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // This value is written in upper case; Color.parseColor accepts either case, so it
                // behaves like the others.
                color = "#FFEB3B"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color5).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Overwrites any color set by the picker, and the dimmed swatches become
                // highlighted again according to this choice.
                color = "#009688"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color6).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // As with every swatch, color changes before the animation starts, so a quick
                // confirm tap already sees the new value.
                color = "#ff5722"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color7).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Same pattern, with color7 as the one kept at full alpha.
                color="#4caf50"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(1f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(0.5f))
                        .toAnimation()
                        .start()
            }
        })

        requireView().findViewById<View>(R.id.color8).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The last swatch; adding a ninth would need its view added to all nine alpha
                // lists, including the picker's.
                color = "#03a9f4"
                ExpectAnim()
                        .expect(requireView().findViewById<View>(R.id.color1))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color2))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color3))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color4))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color5))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color6))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color7))
                        .toBe(alpha(0.5f))
                        .expect(requireView().findViewById<View>(R.id.color8))
                        .toBe(alpha(1f))
                        .toAnimation()
                        .start()
            }
        })

    }

}
