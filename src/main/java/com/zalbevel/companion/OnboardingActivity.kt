/*
 * Walks the user through a fixed list of slides, one at a time, each with an icon, a title, a
 * description and a row of dot indicators. currentStep indexes the slide on screen. The Next
 * button advances it and redraws through updateUI. On the last slide Next ends onboarding through
 * finishOnboarding, and Skip does so at any step. finishOnboarding sets the is_onboarded flag in
 * zalbevel_prefs, which the splash screen reads, then opens MainActivity.
 */
package com.zalbevel.companion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class OnboardingActivity : AppCompatActivity() {

    data class Slide(val iconRes: Int, val title: String, val description: String)

    private val slides = listOf(
        Slide(
            R.drawable.ic_camera,
            "Connect Any Camera",
            "Plug your Sony, Canon, Nikon, or Fujifilm camera into your phone with a simple USB OTG cable. No bulky laptops needed at the venue."
        ),
        Slide(
            R.drawable.ic_bolt,
            "Lightning WebP Compression",
            "Every photo is captured and optimized into lightweight WebP format in under 50ms, pushing directly to Cloudflare R2 global storage over 4G/5G."
        ),
        Slide(
            R.drawable.ic_qr,
            "Live Guest QR Gallery",
            "Display your event QR code on your phone or venue standee. Guests scan and instantly download full albums in seconds."
        )
    )

    /**
     * Only the Next button changes this, and it never goes past slides.size - 1.
     */
    private var currentStep = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val icon = findViewById<ImageView>(R.id.onboard_icon)
        val title = findViewById<TextView>(R.id.onboard_title)
        val desc = findViewById<TextView>(R.id.onboard_desc)
        val btnNext = findViewById<Button>(R.id.btn_next)
        val btnSkip = findViewById<TextView>(R.id.btn_skip)
        
        val dot1 = findViewById<View>(R.id.dot_1)
        val dot2 = findViewById<View>(R.id.dot_2)
        val dot3 = findViewById<View>(R.id.dot_3)
        val dots = listOf(dot1, dot2, dot3)

        btnNext.setOnClickListener {
            // With three slides, taps on steps 0 and 1 move forward and redraw, and a tap on step
            // 2 ends onboarding instead.
            if (currentStep < slides.size - 1) {
                currentStep++
                updateUI(icon, title, desc, dots, btnNext)
            } else {
                finishOnboarding()
            }
        }

        btnSkip.setOnClickListener {
            finishOnboarding()
        }

        // Draws the first slide once, since the listeners only redraw after a tap.
        updateUI(icon, title, desc, dots, btnNext)
    }

    private fun updateUI(icon: ImageView, title: TextView, desc: TextView, dots: List<View>, btnNext: Button) {
        val slide = slides[currentStep]
        
        icon.setImageResource(slide.iconRes)
        title.text = slide.title
        desc.text = slide.description
        
        // Update dots indicator
        val density = resources.displayMetrics.density
        // Dot i is highlighted when i equals currentStep, so dots and slides pair up by index. The
        // active dot gets the accent colour and a width of 24 density units and the others 8, so
        // at density 2.0 that is 48 and 16 pixels. A dot without layout params only changes
        // colour.
        for (i in dots.indices) {
            val dot = dots[i]
            val params = dot.layoutParams
            if (i == currentStep) {
                dot.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_primary))
                if (params != null) {
                    params.width = (24 * density).toInt() // Extended pill
                    dot.layoutParams = params
                }
            } else {
                dot.setBackgroundColor(ContextCompat.getColor(this, R.color.border_subtle))
                if (params != null) {
                    params.width = (8 * density).toInt() // Circle
                    dot.layoutParams = params
                }
            }
        }

        // Update button text
        btnNext.text = if (currentStep == slides.size - 1) "Get Started 🚀" else "Continue ➔"
    }

    private fun finishOnboarding() {
        val prefs = getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE)
        // apply() saves in the background, and the flag makes SplashActivity route to MainActivity
        // on later launches.
        prefs.edit().putBoolean("is_onboarded", true).apply()
        
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing keeps this screen off the back stack, so Back from MainActivity does not
        // return to it.
        finish()
    }
}
