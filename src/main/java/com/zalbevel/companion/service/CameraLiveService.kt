/*
 * Keeps an ongoing foreground notification up while background sync is wanted. Callers never bind;
 * they call startService with a status text, and each call re-runs onStartCommand, which rebuilds
 * the notification under the one fixed id so the text is replaced in place rather than stacked.
 * stopService ends the service and its notification.
 */
package com.zalbevel.companion.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalbevel.companion.R

/**
 * Foreground service that keeps the app alive for background sync. Its notification shows the
 * app's name and the latest status text.
 */
class CameraLiveService : Service() {

    companion object {
        private const val CHANNEL_ID = "camera_live_sync"
        private const val NOTIFICATION_ID = 1001
        const val EXTRA_STATUS_TEXT = "status_text"

        /** Starts the service, or updates its text when it runs already. */
        fun startService(context: Context, statusText: String) {
            val intent = Intent(context, CameraLiveService::class.java)
                .putExtra(EXTRA_STATUS_TEXT, statusText)
            // Going through startForegroundService lets the start work while the app is in the
            // background on API 26 and later, which in turn requires startForeground soon after,
            // done on every onStartCommand.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, CameraLiveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process is killed arrives with a null intent, so the app name
        // is shown then.
        val statusText = intent?.getStringExtra(EXTRA_STATUS_TEXT) ?: getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps its importance, so repeating this
            // on every start still leaves one channel.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_camera)
            .setOngoing(true)
            .build()
        // API 29 onwards takes the foreground type, here data sync; older versions have no such
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_STICKY
    }
}
