/*
 * Entry screen that hosts MainFragment in mainContainer and opens the tutorial when overlays
 * cannot be drawn.
 */
package it.lorvelin.batterynotch.view.main

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.PurchaseController
import it.lorvelin.batterynotch.view.tutorial.TutorialActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        PurchaseController.initialize(applicationContext)

        // A restored state already brings the fragment back, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContainer, MainFragment())
                .commit()
        }

        // Without the overlay permission the notch cannot be drawn, so the tutorial asks for it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(this, TutorialActivity::class.java))
        }
    }
}
