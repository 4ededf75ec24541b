package com.zalbevel.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One photo waiting for upload or already uploaded. status is "PENDING" until the upload
 * succeeds, then "COMPLETED".
 */
@Entity(tableName = "queued_photos")
data class QueuedPhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventSlug: String,
    val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val status: String
)
