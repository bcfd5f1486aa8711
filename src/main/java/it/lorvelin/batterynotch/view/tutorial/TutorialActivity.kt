/*
 * Tutorial pager with three slides in order: storage permission, overlay permission, then the
 * choice of notch.
 */
package it.lorvelin.batterynotch.view.tutorial

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro

class TutorialActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addSlide(TutorialMemoryPermissionFragment.newInstance())
        addSlide(TutorialOverlayPermissionFragment.newInstance())
        addSlide(TutorialSelectNotchFragment.newInstance())
    }

    /**
     * Done just closes the tutorial and returns to the screen that started it.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        finish()
    }
}
