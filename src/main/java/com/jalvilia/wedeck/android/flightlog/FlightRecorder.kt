/*
 * Records a flight as timestamped telemetry rows in a local SQLite database and reads them back.
 * startSession inserts a session row keyed by the current millisecond time. sample appends rows
 * tagged with that id only while isRecording is true, and stopSession writes the end time. Every
 * read and write goes through withDb, which opens the writable database via DbHelper and turns any
 * exception into a logged warning and a null result, so the query methods fall back to empty
 * lists. Booleans are stored as 1 or 0 integers and mapped back on read.
 */
package com.jalvilia.wedeck.android.flightlog

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Lightweight SQLite-based flight recorder.
 *
 * Uses Android's built-in SQLiteOpenHelper.
 *
 * Usage:
 *   val recorder = FlightRecorder(context)
 *   recorder.startSession()
 *   recorder.sample(...)
 *   recorder.stopSession()
 *
 *   val sessions = recorder.getSessions()
 *   val path = recorder.getSamples(sessionId)
 */
class FlightRecorder(context: Context) {

    private val TAG = "FlightRecorder"
    private val helper = DbHelper(context)

    /**
     * Holds the start time in epoch milliseconds, which also serves as the sessions primary key;
     * it is 0 until the first startSession and keeps its last value after stopSession.
     */
    var currentSessionId: Long = 0
        private set

    var isRecording = false
        private set

    // ── Session management ────────────────────────────────────────────────────

    fun startSession(): Long {
        // start_time is derived from the same value in whole seconds for SQLite's datetime(), for
        // example 5123 ms gives second 5.
        currentSessionId = System.currentTimeMillis()
        // isRecording is set before the insert runs, so sample() accepts rows even if this insert
        // fails inside withDb.
        isRecording = true
        withDb { db ->
            db.execSQL(
                "INSERT INTO sessions (id, start_time) VALUES (?, datetime(?, 'unixepoch'))",
                arrayOf(currentSessionId, currentSessionId / 1000)
            )
        }
        return currentSessionId
    }

    fun stopSession() {
        // Returns early when not recording, so a second call does not overwrite end_time.
        if (!isRecording) return
        isRecording = false
        withDb { db ->
            db.execSQL(
                "UPDATE sessions SET end_time = datetime(?, 'unixepoch') WHERE id = ?",
                arrayOf(System.currentTimeMillis() / 1000, currentSessionId)
            )
        }
    }

    // ── Sampling ──────────────────────────────────────────────────────────────

    fun sample(
        lat: Double, lon: Double, alt: Double,
        heading: Double, groundSpeed: Double, verticalSpeed: Double,
        pitch: Double, roll: Double, onGround: Boolean,
        airspeedIAS: Double, engineCount: Int, fuelTotalKg: Double,
        com1Freq: Double, com2Freq: Double, apEngaged: Boolean,
        headingBug: Double, altBug: Double
    ) {
        // Calls outside a started session are dropped without touching the database.
        if (!isRecording) return
        // Each call runs its own INSERT; the timestamp is taken here in milliseconds rather than
        // from the caller, and onGround and apEngaged are stored as 1 or 0.
        withDb { db ->
            db.execSQL(
                """INSERT INTO samples (session_id, timestamp, lat, lon, alt, heading, gs, vs, pitch, roll,
                   on_ground, ias, engine_count, fuel_kg, com1, com2, ap_on, hdg_bug, alt_bug)
                   VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                arrayOf<Any>(
                    currentSessionId, System.currentTimeMillis(),
                    lat, lon, alt, heading, groundSpeed, verticalSpeed, pitch, roll,
                    if (onGround) 1 else 0,
                    airspeedIAS, engineCount, fuelTotalKg, com1Freq, com2Freq,
                    if (apEngaged) 1 else 0, headingBug, altBug
                )
            )
        }
    }

    // ── Querying ──────────────────────────────────────────────────────────────

    data class FlightSession(
        val id: Long,
        val startTime: String?,
        val endTime: String?,
        val sampleCount: Int
    )

    data class FlightSample(
        val timestamp: Long,
        val lat: Double, val lon: Double, val alt: Double,
        val heading: Double, val groundSpeed: Double, val verticalSpeed: Double,
        val pitch: Double, val roll: Double, val onGround: Boolean,
        val ias: Double, val engineCount: Int, val fuelKg: Double,
        val com1: Double, val com2: Double, val apOn: Boolean,
        val hdgBug: Double, val altBug: Double
    )

    /**
     * The LEFT JOIN keeps sessions that have no samples, and COUNT(p.id) gives 0 for them; ORDER
     * BY id DESC lists the newest session first because ids are start times.
     */
    fun getSessions(): List<FlightSession> =
        withDb { db ->
            val result = mutableListOf<FlightSession>()
            val cursor = db.rawQuery(
                """
                SELECT s.id, s.start_time, s.end_time, COUNT(p.id) as cnt
                FROM sessions s LEFT JOIN samples p ON s.id = p.session_id
                GROUP BY s.id ORDER BY s.id DESC
            """, null)
            /**
             * use closes the cursor even if reading a row throws; the exception then reaches
             * withDb, which returns null, so the caller gets an empty list.
             */
            cursor.use { c ->
                while (c.moveToNext()) {
                    result.add(FlightSession(
                        id = c.getLong(0),
                        startTime = c.getString(1),
                        endTime = c.getString(2),
                        sampleCount = c.getInt(3)
                    ))
                }
            }
            result
        } ?: emptyList()

    fun getSamples(sessionId: Long): List<FlightSample> =
        withDb { db ->
            val result = mutableListOf<FlightSample>()
            val cursor = db.rawQuery(
                """SELECT timestamp, lat, lon, alt, heading, gs, vs, pitch, roll, on_ground,
                   ias, engine_count, fuel_kg, com1, com2, ap_on, hdg_bug, alt_bug
                   FROM samples WHERE session_id = ? ORDER BY timestamp""",
                arrayOf(sessionId.toString()))
            cursor.use { c ->
                while (c.moveToNext()) {
                    // Column indexes must follow the SELECT list order; on_ground and ap_on read
                    // as true for any nonzero value.
                    result.add(FlightSample(
                        timestamp = c.getLong(0), lat = c.getDouble(1), lon = c.getDouble(2),
                        alt = c.getDouble(3), heading = c.getDouble(4), groundSpeed = c.getDouble(5),
                        verticalSpeed = c.getDouble(6), pitch = c.getDouble(7), roll = c.getDouble(8),
                        onGround = c.getInt(9) != 0, ias = c.getDouble(10), engineCount = c.getInt(11),
                        fuelKg = c.getDouble(12), com1 = c.getDouble(13), com2 = c.getDouble(14),
                        apOn = c.getInt(15) != 0, hdgBug = c.getDouble(16), altBug = c.getDouble(17)
                    ))
                }
            }
            result
        } ?: emptyList()

    /**
     * Samples are deleted before their session row, and the two deletes run without a transaction.
     */
    fun deleteSession(sessionId: Long) {
        withDb { db ->
            db.delete("samples", "session_id = ?", arrayOf(sessionId.toString()))
            db.delete("sessions", "id = ?", arrayOf(sessionId.toString()))
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private inline fun <T> withDb(block: (SQLiteDatabase) -> T): T? {
        // The catch covers both opening the database and the block, so schema creation errors are
        // also logged and returned as null.
        return try {
            // The writable database is requested on every call, reads included; SQLiteOpenHelper
            // reuses the open connection, and the first open runs onCreate.
            val db = helper.writableDatabase
            block(db)
        } catch (e: Exception) {
            Log.w(TAG, "DB error: ${e.message}")
            null
        }
    }

    // ── Database helper (SQLiteOpenHelper) ────────────────────────────────────

    private class DbHelper(context: Context) :
        SQLiteOpenHelper(context, "flight_log.db", null, 1) {

        /**
         * Session ids are supplied by startSession, while sample ids autoincrement; the index on
         * session_id serves the per-session query, the join and the delete.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE sessions (
                id INTEGER PRIMARY KEY, start_time TEXT, end_time TEXT)""")
            db.execSQL("""CREATE TABLE samples (
                id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER,
                timestamp INTEGER, lat REAL, lon REAL, alt REAL, heading REAL,
                gs REAL, vs REAL, pitch REAL, roll REAL, on_ground INTEGER,
                ias REAL, engine_count INTEGER, fuel_kg REAL, com1 REAL, com2 REAL,
                ap_on INTEGER, hdg_bug REAL, alt_bug REAL)""")
            db.execSQL("CREATE INDEX idx_samples_session ON samples(session_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only schema version 1 exists; nothing to migrate.
        }
    }
}
