/*
 * Shows the guide layout, whose back image closes this screen with finish() and returns to the
 * activity beneath it.
 */
package com.zalbevel.companion

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        findViewById<ImageView>(R.id.btn_back_guide).setOnClickListener {
            finish()
        }
    }
}
