/*
 * Room DAO over the attempts, ratings, reviews, sessions and packages tables. Flow-returning
 * queries re-emit whenever their table changes, while the suspend variants read a single snapshot.
 * The sessions table holds a fixed 'active' row for the current session and may also hold a
 * 'migration-notice' row, which the database migration writes and `clearMigrationNotice` removes.
 */
package cn.bravovan.classics.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao interface StudyDao {
    @Insert suspend fun insertAttempt(row: AttemptRow): Long
    @Query("SELECT * FROM attempts WHERE id=:id") suspend fun attempt(id: String): AttemptRow?
    @Update suspend fun updateAttempt(row: AttemptRow)
    /**
     * Newest-started first, whereas allAttempts orders by finishedAt instead.
     */
    @Query("SELECT * FROM attempts ORDER BY startedAt DESC") fun attempts(): Flow<List<AttemptRow>>
    @Query("SELECT * FROM attempts ORDER BY finishedAt DESC") suspend fun allAttempts(): List<AttemptRow>
    /**
     * ABORT makes inserting a rating with an existing key throw rather than overwrite it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertRating(row: RatingRow)
    @Query("SELECT * FROM ratings") suspend fun allRatings(): List<RatingRow>
    /**
     * Removes every rating row.
     */
    @Query("DELETE FROM ratings") suspend fun clearRatings()
    @Query("SELECT * FROM reviews") fun reviews(): Flow<List<ReviewRow>>
    @Query("SELECT * FROM reviews") suspend fun allReviews(): List<ReviewRow>
    @Query("SELECT * FROM reviews WHERE groupKey=:key") suspend fun review(key: String): ReviewRow?
    @Query("DELETE FROM reviews") suspend fun clearReviews()
    /**
     * REPLACE overwrites any conflicting row, so saving a review for an existing key swaps its
     * state.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveReview(row: ReviewRow)
    /**
     * Only the 'active' row counts, so a leftover 'migration-notice' row keeps this false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM sessions WHERE id='active')") fun hasSession(): Flow<Boolean>
    /**
     * Null when no active session row exists.
     */
    @Query("SELECT * FROM sessions WHERE id='active'") suspend fun session(): SessionRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveSession(row: SessionRow)
    @Query("DELETE FROM sessions WHERE id='active'") suspend fun clearSession()
    /**
     * Removes every attempt row.
     */
    @Query("DELETE FROM attempts") suspend fun clearAttempts()
    @Query("SELECT * FROM packages ORDER BY installedAt DESC") fun packages(): Flow<List<PackageRow>>
    @Query("SELECT * FROM packages") suspend fun allPackages(): List<PackageRow>
    /**
     * ABORT makes saving an already-installed package id throw instead of replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun savePackage(row: PackageRow)
    @Query("DELETE FROM packages WHERE id=:id") suspend fun removePackage(id: String)
    /**
     * Sets origin and revoked together; an unknown id changes no row.
     */
    @Query("UPDATE packages SET origin=:origin, revoked=:revoked WHERE id=:id") suspend fun markRevoked(id: String, origin: String, revoked: Boolean)
    /**
     * Returns the notice text from the json column, or null once cleared or never written.
     */
    @Query("SELECT json FROM sessions WHERE id='migration-notice'") suspend fun migrationNotice(): String?
    @Query("DELETE FROM sessions WHERE id='migration-notice'") suspend fun clearMigrationNotice()
}
