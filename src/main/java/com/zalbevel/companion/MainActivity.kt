/*
 * Runs the main screen of a companion app that collects photos from three sources (a USB camera
 * watched by UsbCameraManager, the phone camera, and the gallery) and queues each one for upload.
 * Every source ends in queuePhotoForUpload, which takes the server URL and event slug from the
 * settings fields, inserts a PENDING QueuedPhoto row and enqueues one UploadWorker request per
 * photo. Settings live in the "zalbevel_prefs" shared preferences and are shown locked until the
 * user unlocks, edits and saves them. A coroutine polls the server's /health endpoint every 15
 * seconds, and two database flows keep the queued and uploaded counters current. The background
 * sync switch starts or stops CameraLiveService, and turning it off also cancels all WorkManager
 * work.
 */
package com.zalbevel.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalbevel.companion.camera.UsbCameraManager
import com.zalbevel.companion.data.AppDatabase
import com.zalbevel.companion.data.QueuedPhoto
import com.zalbevel.companion.service.CameraLiveService
import com.zalbevel.companion.upload.UploadWorker
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the camera monitor for its whole life: initCameraManager starts it and onDestroy stops it.
 * All coroutines here run in lifecycleScope, so they end when the activity is destroyed but keep
 * running while it is only in the background.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before initCameraManager installs the listener and starts monitoring.
     */
    private lateinit var cameraManager: UsbCameraManager
    /**
     * Assigned first in onCreate; every DAO call below comes from a listener or coroutine set up
     * after that assignment.
     */
    lateinit var db: AppDatabase

    // UI Elements
    private lateinit var tvPipelineCameraStatus: TextView
    private lateinit var tvPipelineAppStatus: TextView
    private lateinit var tvPipelineCloudStatus: TextView

    private lateinit var tvCameraStatus: TextView
    private lateinit var tvCameraModel: TextView
    private lateinit var btnCapturePhonePhoto: Button
    private lateinit var btnPickGalleryPhotos: Button

    /**
     * Written only by the flow collectors in observeDatabase.
     */
    lateinit var tvQueuedCount: TextView
    lateinit var tvUploadedCount: TextView
    private lateinit var btnClearQueue: Button

    private lateinit var tvLockStatus: TextView
    private lateinit var etServerUrl: EditText
    private lateinit var etEventSlug: EditText
    private lateinit var btnSaveConfig: Button
    private lateinit var switchBackgroundSync: androidx.appcompat.widget.SwitchCompat
    private lateinit var btnMinimizeApp: Button

    /**
     * Only applyLockState writes this, and the save button reads it to choose between unlocking
     * and saving. loadSavedConfig calls applyLockState(true) so the views match the initial true.
     */
    private var isConfigLocked = true
    /**
     * Set before the camera app is launched and read back in its result callback; the saved
     * instance state keeps it when the activity is recreated meanwhile. The file exists from the
     * moment createTempFile runs, so the result check also requires a non-zero length.
     */
    private var tempPhotoFile: File? = null

    // OkHttpClient for cloud health checks
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // Activity Result Launcher for phone camera photo
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempPhotoFile != null && tempPhotoFile!!.exists() && tempPhotoFile!!.length() > 0) {
            // Reached only when the camera app reports success and the file has content; the slug
            // is read here just for the toast, since queuePhotoForUpload reads the fields again
            // itself.
            val slug = etEventSlug.text.toString().trim()
            Toast.makeText(this, "📸 Photo Captured! Syncing live to '$slug'...", Toast.LENGTH_SHORT).show()
            queuePhotoForUpload(tempPhotoFile!!.absolutePath)
        }
    }

    // Activity Result Launcher for multiple gallery photos
    private val pickMultiplePhotosLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            Toast.makeText(this, "🖼️ Selected ${uris.size} photos. Queuing for live R2 sync...", Toast.LENGTH_SHORT).show()
            // Copies run one after another off the main thread. Each file gets a millisecond
            // timestamp and createTempFile's unique part, so photos in one batch get distinct names.
            lifecycleScope.launch(Dispatchers.IO) {
                for (uri in uris) {
                    copyUriToLocalAndQueue(uri)
                }
            }
        }
    }

    /**
     * Used only when CAMERA is not yet granted. A grant goes straight on to
     * launchPhoneCameraCapture, and a denial just shows a toast.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            launchPhoneCameraCapture()
        } else {
            Toast.makeText(this, "Camera permission is required to capture photos directly", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The setup order matters: views are bound before anything touches them, and the saved switch
     * state is restored before its change listener is attached, so restoring it does not fire the
     * start/stop logic or its toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Restores the path written by onSaveInstanceState, so the camera result callback can
        // still find the file if the activity was recreated while the camera app was open.
        tempPhotoFile = savedInstanceState?.getString("temp_photo_file")?.let { File(it) }

        // An exception in any step is printed and swallowed, so the steps after it do not run.
        try {
            db = AppDatabase.getDatabase(this)
            cameraManager = UsbCameraManager(this)

            initViews()
            loadSavedConfig()
            setupListeners()
            setupBackPressHandler()
            observeDatabase()
            initCameraManager()
            startCloudHealthMonitor()

            // The switch holds the value loaded from preferences (default true), so with sync
            // enabled the service is started on every onCreate.
            if (switchBackgroundSync.isChecked) {
                CameraLiveService.startService(this, "Live Camera Ready")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds every view field and must run before any other method that uses them. The guide and
     * about icons are wired here instead of in setupListeners.
     */
    private fun initViews() {
        tvPipelineCameraStatus = findViewById(R.id.tv_pipeline_camera_status)
        tvPipelineAppStatus = findViewById(R.id.tv_pipeline_app_status)
        tvPipelineCloudStatus = findViewById(R.id.tv_pipeline_cloud_status)

        tvCameraStatus = findViewById(R.id.tv_camera_status)
        tvCameraModel = findViewById(R.id.tv_camera_model)
        btnCapturePhonePhoto = findViewById(R.id.btn_capture_phone_photo)
        btnPickGalleryPhotos = findViewById(R.id.btn_pick_gallery_photos)

        tvQueuedCount = findViewById(R.id.tv_queued_count)
        tvUploadedCount = findViewById(R.id.tv_uploaded_count)
        btnClearQueue = findViewById(R.id.btn_clear_queue)

        tvLockStatus = findViewById(R.id.tv_lock_status)
        etServerUrl = findViewById(R.id.et_server_url)
        etEventSlug = findViewById(R.id.et_event_slug)
        btnSaveConfig = findViewById(R.id.btn_save_config)
        switchBackgroundSync = findViewById(R.id.switch_background_sync)
        btnMinimizeApp = findViewById(R.id.btn_minimize_app)

        findViewById<android.widget.ImageView>(R.id.btn_open_guide).setOnClickListener {
            startActivity(Intent(this, GuideActivity::class.java))
        }

        findViewById<android.widget.ImageView>(R.id.btn_open_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    private fun loadSavedConfig() {
        val prefs = getSharedPreferences("zalbevel_prefs", MODE_PRIVATE)
        // The device counts as an emulator if any one of these four build-property substring
        // checks matches.
        val isEmulator = Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        // On an emulator the default targets the development host as the emulator sees it. Either
        // default applies only when no URL was ever saved.
        val defaultUrl = if (isEmulator) "http://10.0.2.2:8000" else "https://events.example"
        val savedUrl = prefs.getString("server_url", defaultUrl) ?: defaultUrl
        val savedSlug = prefs.getString("event_slug", "sample-event") ?: "sample-event"
        // Background sync is on unless the user has turned it off before.
        val savedBgSync = prefs.getBoolean("bg_sync_enabled", true)

        etServerUrl.setText(savedUrl)
        etEventSlug.setText(savedSlug)
        switchBackgroundSync.isChecked = savedBgSync

        // Configuration starts locked (read-only)
        applyLockState(true)
    }

    /**
     * Both branches set the same properties (enabled state, alpha, badge text and colors, button
     * text and colors) to opposite values, so a change to one branch needs the matching change in
     * the other. Only unlocking moves focus to the server URL field.
     */
    private fun applyLockState(locked: Boolean) {
        isConfigLocked = locked
        if (locked) {
            // Read-only mode
            etServerUrl.isEnabled = false
            etEventSlug.isEnabled = false
            etServerUrl.alpha = 0.85f
            etEventSlug.alpha = 0.85f

            // Update badge
            tvLockStatus.text = "🔒 Locked"
            tvLockStatus.setTextColor(ContextCompat.getColor(this, R.color.status_blue_text))
            tvLockStatus.setBackgroundResource(R.drawable.bg_pill_badge)
            tvLockStatus.backgroundTintList = ContextCompat.getColorStateList(this, R.color.status_blue_bg)

            // Update button visual
            btnSaveConfig.text = "✏️ Edit Configuration"
            btnSaveConfig.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_card_hover))
            btnSaveConfig.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        } else {
            // Editing mode
            etServerUrl.isEnabled = true
            etEventSlug.isEnabled = true
            etServerUrl.alpha = 1.0f
            etEventSlug.alpha = 1.0f

            // Update badge
            tvLockStatus.text = "✏️ Editable"
            tvLockStatus.setTextColor(ContextCompat.getColor(this, R.color.status_amber_text))
            tvLockStatus.setBackgroundResource(R.drawable.bg_pill_badge)
            tvLockStatus.backgroundTintList = ContextCompat.getColorStateList(this, R.color.status_amber_bg)

            // Update button visual
            btnSaveConfig.text = "💾 Save & Lock Settings"
            btnSaveConfig.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_primary))
            btnSaveConfig.setTextColor(Color.WHITE)
            etServerUrl.requestFocus()
        }
    }

    private fun setupListeners() {
        // One button does both jobs: while locked it unlocks, and while unlocked it validates,
        // saves and locks again.
        btnSaveConfig.setOnClickListener {
            if (isConfigLocked) {
                // Unlock it for editing
                applyLockState(false)
                Toast.makeText(this, "Settings unlocked for editing ✏️", Toast.LENGTH_SHORT).show()
            } else {
                // Save & Lock settings
                val serverUrl = etServerUrl.text.toString().trim()
                val eventSlug = etEventSlug.text.toString().trim()

                // Validation stops at the first empty field, sets its error and leaves the
                // settings unlocked, so nothing is saved.
                if (serverUrl.isEmpty()) {
                    etServerUrl.error = getString(R.string.error_server_url)
                    return@setOnClickListener
                }
                if (eventSlug.isEmpty()) {
                    etEventSlug.error = getString(R.string.error_event_slug)
                    return@setOnClickListener
                }

                // Only the URL and slug are saved here; the switch saves its own state in its
                // listener. apply() writes to disk asynchronously.
                val prefs = getSharedPreferences("zalbevel_prefs", MODE_PRIVATE)
                prefs.edit()
                    .putString("server_url", serverUrl)
                    .putString("event_slug", eventSlug)
                    .apply()

                applyLockState(true)
                Toast.makeText(this, "Settings saved & locked safely 🔒", Toast.LENGTH_SHORT).show()

                // Re-check cloud health with new settings
                lifecycleScope.launch(Dispatchers.IO) {
                    checkCloudHealth(serverUrl)
                }
            }
        }

        // Direct phone camera capture
        btnCapturePhonePhoto.setOnClickListener {
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            if (hasCameraPermission) {
                launchPhoneCameraCapture()
            } else {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        // Pick multiple photos from gallery
        btnPickGalleryPhotos.setOnClickListener {
            pickMultiplePhotosLauncher.launch("image/*")
        }

        // Background Sync Toggle
        switchBackgroundSync.setOnCheckedChangeListener { _, isChecked ->
            val prefs = getSharedPreferences("zalbevel_prefs", MODE_PRIVATE)
            prefs.edit().putBoolean("bg_sync_enabled", isChecked).apply()

            if (isChecked) {
                CameraLiveService.startService(this, "Live Camera Sync Active")
                tvPipelineAppStatus.text = "Active"
                tvPipelineAppStatus.setTextColor(ContextCompat.getColor(this, R.color.status_green_text))
                Toast.makeText(this, "Live Background Sync Enabled ⚡", Toast.LENGTH_SHORT).show()
            } else {
                CameraLiveService.stopService(this)
                WorkManager.getInstance(this).cancelAllWork()
                tvPipelineAppStatus.text = "Paused"
                tvPipelineAppStatus.setTextColor(ContextCompat.getColor(this, R.color.status_amber_text))
                Toast.makeText(this, "Live Sync Paused ⏸️", Toast.LENGTH_SHORT).show()
            }
        }

        // Clear Queue Button
        btnClearQueue.setOnClickListener {
            // Needs confirmation. Work is cancelled before clearPendingQueue runs, and the
            // background sync switch and service are left as they are.
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Stop Sync & Clear Queue?")
                .setMessage("Are you sure you want to stop background sync and clear all pending offline photos?")
                .setPositiveButton("Clear Queue") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        WorkManager.getInstance(applicationContext).cancelAllWork()
                        db.photoDao().clearPendingQueue()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Offline queue cleared successfully 🗑️", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Manual Minimize Button (Run in Background)
        btnMinimizeApp.setOnClickListener {
            minimizeToBackground()
        }
    }

    /**
     * Creates an empty file in the app's external pictures folder, or in cacheDir when that folder
     * is unavailable, and records it in tempPhotoFile before the camera app starts. The camera
     * gets a content URI whose authority must match the app's FileProvider declaration. The
     * timestamp has only seconds, so createTempFile's unique part is what keeps two captures in
     * the same second apart.
     */
    private fun launchPhoneCameraCapture() {
        try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: cacheDir
            val photoFile = File.createTempFile("ZALBEVEL_${timeStamp}_", ".jpg", storageDir)
            tempPhotoFile = photoFile

            val photoUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                photoFile
            )
            // On failure (for example, no FileProvider path covering storageDir) the user sees the
            // exception message and tempPhotoFile keeps the new empty file.
            takePictureLauncher.launch(photoUri)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error opening camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If openInputStream returns null, nothing is written, the file stays empty, and the photo
     * is skipped. Every copy is named .jpg whatever its actual type.
     */
    fun copyUriToLocalAndQueue(uri: Uri) {
        try {
            val contentResolver = applicationContext.contentResolver
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())
            val storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: cacheDir
            val destFile = File.createTempFile("GALLERY_${timeStamp}_", ".jpg", storageDir)

            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            if (destFile.exists() && destFile.length() > 0) {
                queuePhotoForUpload(destFile.absolutePath)
            }
        } catch (e: Exception) {
            // A failure here only skips this one URI; the caller's loop goes on with the rest.
            e.printStackTrace()
        }
    }

    /**
     * Reads the URL on the main thread, because it comes from a view, then checks on IO. An empty
     * URL skips the check and leaves the last status shown. Each pass blocks for the check's
     * duration, so passes are 15 seconds plus that time apart.
     */
    private fun startCloudHealthMonitor() {
        lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                val serverUrl = withContext(Dispatchers.Main) { etServerUrl.text.toString().trim() }
                if (serverUrl.isNotEmpty()) {
                    checkCloudHealth(serverUrl)
                }
                delay(15000) // Check every 15 seconds
            }
        }
    }

    /**
     * Blocks on the network, so callers run it on Dispatchers.IO. The live or offline result goes
     * to the UI through runOnUiThread.
     */
    fun checkCloudHealth(serverUrl: String) {
        var isLive = false
        try {
            val url = if (serverUrl.startsWith("http")) "$serverUrl/health" else "http://$serverUrl/health"
            val request = okhttp3.Request.Builder()
                .url(url)
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            // Any 2xx response counts as live. Another status code, a timeout or a malformed URL
            // (which makes the request builder throw) all show as offline.
            isLive = response.isSuccessful
            response.close()
        } catch (e: Exception) {
            isLive = false
        }

        runOnUiThread {
            if (isLive) {
                tvPipelineCloudStatus.text = "R2 Live 🟢"
                tvPipelineCloudStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_green_text))
            } else {
                tvPipelineCloudStatus.text = "Offline 🔴"
                tvPipelineCloudStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_red_text))
            }
        }
    }

    /**
     * The callback is always enabled, so every back press opens the exit dialog instead of
     * finishing the activity.
     */
    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitConfirmationDialog()
            }
        })
    }

    /**
     * "Run in Background" minimizes. "Stop & Exit" stops the service and closes every activity in
     * the task. Cancel just dismisses the dialog. The message mentions live sync whatever the
     * switch says.
     */
    private fun showExitConfirmationDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Exit ZalbeVel Companion?")
            .setMessage("Live camera sync is active. Do you want to minimize and keep uploading in the background, or stop everything and exit?")
            .setPositiveButton("📱 Run in Background") { _, _ ->
                minimizeToBackground()
            }
            .setNegativeButton("🛑 Stop & Exit") { _, _ ->
                CameraLiveService.stopService(this)
                finishAffinity()
            }
            .setNeutralButton("Cancel", null)
            .show()
    }

    /**
     * Starts the service only when sync is enabled. moveTaskToBack keeps the activity alive, so
     * the health monitor and database collectors keep running.
     */
    private fun minimizeToBackground() {
        if (switchBackgroundSync.isChecked) {
            CameraLiveService.startService(this, "Live Camera Sync Running in Background")
        }
        Toast.makeText(this, "Running in background ⚡ Use phone freely!", Toast.LENGTH_LONG).show()
        moveTaskToBack(true)
    }

    /**
     * The listener is installed before startMonitoring so that events from the start of monitoring
     * reach it. Each callback does its view work through runOnUiThread.
     */
    private fun initCameraManager() {
        try {
            cameraManager.setOnCameraStateListener(object : UsbCameraManager.CameraStateListener {
                override fun onCameraConnected(device: android.hardware.usb.UsbDevice, brand: String) {
                    runOnUiThread {
                        tvCameraStatus.text = getString(R.string.camera_connected)
                        tvCameraStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_green))
                        tvCameraModel.text = "Model: $brand (PTP Active)"

                        tvPipelineCameraStatus.text = "Connected"
                        tvPipelineCameraStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_green_text))

                        if (switchBackgroundSync.isChecked) {
                            // Restarts the service with the connected brand in its text, but only
                            // while sync is enabled.
                            CameraLiveService.startService(this@MainActivity, "Connected: $brand (PTP Live)")
                        }
                    }
                }

                override fun onCameraDisconnected() {
                    runOnUiThread {
                        tvCameraStatus.text = getString(R.string.no_camera_detected)
                        tvCameraStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_amber))
                        tvCameraModel.text = "Connect Sony, Canon, Nikon, Fuji via USB OTG"

                        tvPipelineCameraStatus.text = "Waiting USB"
                        tvPipelineCameraStatus.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.status_amber_text))
                    }
                }

                override fun onPhotoCaptured(photoFile: File) {
                    // queuePhotoForUpload reads the settings fields, so it runs on the main thread.
                    runOnUiThread { queuePhotoForUpload(photoFile.absolutePath) }
                }
            })
            cameraManager.startMonitoring()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun queuePhotoForUpload(filePath: String) {
        val file = File(filePath)
        val serverUrl = etServerUrl.text.toString().trim().removeSuffix("/")
        val eventSlug = etEventSlug.text.toString().trim()

        // The row is inserted before the work is enqueued, so the row already exists when the
        // worker runs. The worker receives only the server URL; the slug, path, name and size go
        // on the row. The file size is recorded at insert time.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                db.photoDao().insert(
                    QueuedPhoto(
                        eventSlug = eventSlug,
                        filePath = filePath,
                        fileName = file.name,
                        fileSize = file.length(),
                        status = "PENDING"
                    )
                )

                val inputData = Data.Builder()
                    .putString("server_url", serverUrl)
                    .build()

                val uploadWorkRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                    .setInputData(inputData)
                    .build()

                // A request is enqueued for every photo, whether or not background sync is on.
                WorkManager.getInstance(applicationContext).enqueue(uploadWorkRequest)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * lifecycleScope runs on the main dispatcher, so the collectors can set the text directly. If
     * either flow throws, its counter silently stops updating.
     */
    private fun observeDatabase() {
        lifecycleScope.launch {
            try {
                db.photoDao().getPendingCountFlow().collect { count ->
                    tvQueuedCount.text = count.toString()
                }
            } catch (e: Exception) {}
        }
        lifecycleScope.launch {
            try {
                db.photoDao().getCompletedCountFlow().collect { count ->
                    tvUploadedCount.text = count.toString()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Saves the pending camera file path, if any, for the restore in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tempPhotoFile?.let { outState.putString("temp_photo_file", it.absolutePath) }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Also covers a cameraManager that onCreate never assigned: reading the unset lateinit
            // throws, and the catch ignores that.
            cameraManager.stopMonitoring()
        } catch (e: Exception) {
            // Safely ignore
        }
    }
}
