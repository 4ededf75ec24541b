/*
 * Drains the pending part of the queue in one pass: rows are read once, each file goes up in turn
 * over one shared OkHttp client, each success is recorded at once, and the retry-or-success choice
 * waits until the end, so one failure never stops later photos.
 */
package com.zalbevel.companion.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalbevel.companion.data.AppDatabase
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads every PENDING photo to the event server given as input "server_url", as
 * PUT {server_url}/api/events/{event_slug}/photos/{file_name}, and marks each uploaded row
 * COMPLETED. When any upload fails the work is retried later.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result {
        val serverUrl = inputData.getString("server_url").orEmpty()
        // A missing URL fails the work for good instead of retrying; the rows stay PENDING.
        if (serverUrl.isEmpty()) return Result.failure()
        val base = if (serverUrl.startsWith("http")) serverUrl else "http://$serverUrl"
        val dao = AppDatabase.getDatabase(applicationContext).photoDao()

        var failed = false
        for (photo in dao.getPendingPhotos()) {
            val file = File(photo.filePath)
            val uploaded = try {
                // addPathSegment percent-encodes each part, so a name like "a b.jpg" stays one
                // segment, a%20b.jpg.
                val request = Request.Builder()
                    .url(
                        "$base/api/events".toHttpUrl().newBuilder()
                            .addPathSegment(photo.eventSlug)
                            .addPathSegment("photos")
                            .addPathSegment(photo.fileName)
                            .build()
                    )
                    .put(file.asRequestBody("image/jpeg".toMediaType()))
                    .build()
                httpClient.newCall(request).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                // A missing file, a malformed URL or a network error all count as a failed upload.
                false
            }
            if (uploaded) dao.updateStatus(photo.id, "COMPLETED") else failed = true
        }
        // On retry only rows still PENDING are read again, so COMPLETED photos are not sent twice.
        return if (failed) Result.retry() else Result.success()
    }
}
