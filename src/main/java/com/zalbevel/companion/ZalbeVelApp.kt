/*
 * Application for the whole process; its one override gives WorkManager a configuration built with
 * every option left at the library's default.
 */
package com.zalbevel.companion

import android.app.Application
import androidx.work.Configuration

/**
 * Provides WorkManager's configuration, so WorkManager initialises itself on first use rather
 * than through androidx.startup's provider.
 */
class ZalbeVelApp : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
