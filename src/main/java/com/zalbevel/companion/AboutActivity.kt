/*
 * Inflates the about layout and wires its back icon to close the screen, so the previous screen
 * shows again.
 */
package com.zalbevel.companion

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * About screen whose only control is the back icon.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // No result is set before finishing.
        findViewById<ImageView>(R.id.btn_back_about).setOnClickListener {
            finish()
        }
    }
}
