/*
 * Shows the splash layout, then opens MainActivity when is_onboarded in zalbevel_prefs is true, or
 * OnboardingActivity when it is false or unset, and closes itself.
 */
package com.zalbevel.companion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so the delayed routing block runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Routing waits 1500 ms on the main thread, unless the splash is destroyed first.
        handler.postDelayed({
            val prefs = getSharedPreferences("zalbevel_prefs", Context.MODE_PRIVATE)
            // The flag defaults to false, so a first launch, before OnboardingActivity has saved
            // it, goes to onboarding.
            val isOnboarded = prefs.getBoolean("is_onboarded", false)

            if (isOnboarded) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, OnboardingActivity::class.java)
                startActivity(intent)
            }
            // Finishing after either start keeps the splash out of the back stack.
            finish()
        }, 1500)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
