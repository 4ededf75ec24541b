/*
 * Room queries over queued_photos: pending rows are read for upload in id order, each success is
 * flipped by updateStatus, and the two count Flows re-emit whenever the table changes, so shown
 * counters follow inserts, uploads and clears.
 */
package com.zalbevel.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {

    @Insert
    suspend fun insert(photo: QueuedPhoto): Long

    @Query("SELECT * FROM queued_photos WHERE status = 'PENDING' ORDER BY id")
    suspend fun getPendingPhotos(): List<QueuedPhoto>

    /**
     * An unknown id matches no row and leaves the table unchanged.
     */
    @Query("UPDATE queued_photos SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("SELECT COUNT(*) FROM queued_photos WHERE status = 'PENDING'")
    fun getPendingCountFlow(): Flow<Int>

    @Query("SELECT COUNT(*) FROM queued_photos WHERE status = 'COMPLETED'")
    fun getCompletedCountFlow(): Flow<Int>

    /** Deletes the photos not yet uploaded; uploaded rows stay. */
    @Query("DELETE FROM queued_photos WHERE status = 'PENDING'")
    suspend fun clearPendingQueue()
}
