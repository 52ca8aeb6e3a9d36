/*
 * Reads a prebuilt SQLite navigation database for an Android app and turns its rows into immutable
 * data classes for airports, runways, navaids, waypoints, airways, airspaces, taxiway graphs,
 * parkings, towers and instrument procedures. The companion builds the database file once from a
 * bundled SQL script, and its returned path is what an instance is constructed with. The single
 * nullable db handle is the only state: open must succeed before any query yields data. A null
 * handle makes a query return an empty list or null, and most queries log any exception rather
 * than throwing it. Procedure legs stored at (0,0) get their coordinates by looking fixes up in
 * the navaid, airport and waypoint tables near a reference point, and nearestSearch ranks
 * everything within a radius by great-circle distance.
 */
package com.jalvilia.wedeck.android.navdata

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * dbPath is only read by open, so the file it names must exist before open is called, for example
 * the path returned by ensureDatabase.
 */
class NavdataProvider(private val dbPath: String) {

    companion object {
        /** 首次启动时用 assets/navdata/navdata.sql 建库 (databases/navdata.db)，返回库文件路径 */
        fun ensureDatabase(context: Context): String {
            // The script runs only when this file is missing, so an existing navdata.db is never
            // rebuilt, even if the bundled script differs from it.
            val file = context.getDatabasePath("navdata.db")
            if (!file.exists()) {
                // Building into a ".tmp" sibling and renaming it at the end means an interrupted
                // build never leaves a half-filled navdata.db, so the next launch retries the
                // build. delete() clears a tmp file left by an earlier failed run, and mkdirs
                // creates the databases directory if it does not exist yet.
                val tmp = File(file.path + ".tmp").apply { parentFile?.mkdirs(); delete() }
                val sql = context.assets.open("navdata/navdata.sql").bufferedReader().use { it.readText() }
                SQLiteDatabase.openOrCreateDatabase(tmp, null).use { db ->
                    db.beginTransaction()
                    // Splitting works line by line: lines that start with "--" in the first column
                    // are dropped, and the rest is cut wherever a semicolon ends a line. For
                    // example "INSERT ...;\nINSERT ...;" gives two statements. Blank pieces are
                    // skipped, so a trailing newline adds no statement. The script must therefore
                    // not end a line with ";" inside a string literal.
                    sql.lines().filterNot { it.startsWith("--") }.joinToString("\n").split(";\n")
                        .filter { it.isNotBlank() }.forEach { db.execSQL(it) }
                    // If any execSQL throws, these two calls are skipped, use still closes the
                    // handle, and the exception leaves ensureDatabase before the rename. No
                    // navdata.db is created, and the leftover tmp file is removed on the next
                    // attempt.
                    db.setTransactionSuccessful(); db.endTransaction()
                }
                tmp.renameTo(file)
            }
            return file.path
        }
    }

    private val tag = "Navdata"
    /**
     * Null until open succeeds and again after close. Each query copies it into a local val first
     * and returns its empty result when it is null.
     */
    private var db: SQLiteDatabase? = null

    /**
     * True only when a handle exists and SQLite still reports it open, so a closed-but-not-cleared
     * handle also reads as false.
     */
    val isOpen: Boolean get() = db?.isOpen == true

    /**
     * Reports failure as false instead of throwing: a missing file, an unreadable file, and any
     * exception from opening or counting all end here.
     */
    fun open(): Boolean {
        val file = File(dbPath)
        if (!file.exists()) { Log.e(tag, "DB file not found: $dbPath"); return false }
        if (!file.canRead()) { Log.e(tag, "DB file not readable: $dbPath"); return false }
        try {
            // The database is opened read-only. The count below throws if the airports table is
            // missing, and open then closes it again and returns false.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            // The count is only logged; -1 would mean the query returned no row at all.
            val cnt = db!!.rawQuery("SELECT COUNT(*) FROM airports", null).use { c -> if (c.moveToFirst()) c.getInt(0) else -1 }
            Log.w(tag, "DB opened OK: $dbPath, airports=$cnt")
            return true
        } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}")
            close() // a handle left open would make isOpen report true
            return false
        }
    }

    /**
     * Calling close twice, or before open, only leaves db null.
     */
    fun close() { db?.close(); db = null }

    // ── Airports ──

    data class Airport(
        val icao: String, val name: String, val lat: Double, val lon: Double,
        val elevation: Int, val hasTower: Boolean, val runwayCount: Int,
        val longestRunway: String?,
        val runways: List<Runway> = emptyList()
    )

    /**
     * Box bounds are inclusive on both ends because of BETWEEN. For example lat 30..32 and lon
     * 120..122 returns airports at exactly 32.0. When minLon is greater than maxLon no row can
     * match, so a box that crosses the antimeridian returns nothing.
     */
    fun queryAirports(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): List<Airport> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Airport>()
        try {
            db.rawQuery(
                "SELECT icao, name, lat, lon, elevation, has_tower, runway_count, longest_runway FROM airports " +
                "WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                arrayOf(minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // icao is read first because it is also the key for the nested runway query,
                    // which runs once per airport row on the same handle.
                    val icao = cursor.getString(0)
                    result.add(Airport(
                        icao = icao,
                        name = cursor.getString(1),
                        lat = cursor.getDouble(2),
                        lon = cursor.getDouble(3),
                        elevation = cursor.getInt(4),
                        hasTower = cursor.getInt(5) != 0,
                        runwayCount = cursor.getInt(6),
                        longestRunway = cursor.getString(7),
                        runways = queryRunways(icao)
                    ))
                }
            }
        } catch (e: Exception) {
            // Rows read before the error stay in result, so a failure can return a partial list
            // rather than an empty one.
            Log.e(tag, "queryAirports error: ${e.message}")
        }
        return result
    }

    // ── Runways ──

    data class Runway(
        val airportIcao: String, val ident: String, val length: Int, val width: Int,
        val heading: Double, val lat: Double, val lon: Double, val surface: String
    )

    /**
     * Matches airport_icao exactly, with no ORDER BY, so the runway order is whatever SQLite
     * returns. A NULL surface becomes "".
     */
    fun queryRunways(airportIcao: String): List<Runway> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Runway>()
        try {
            db.rawQuery(
                "SELECT airport_icao, ident, length, width, heading, lat, lon, surface " +
                "FROM runways WHERE airport_icao=?", arrayOf(airportIcao)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Runway(
                        airportIcao = cursor.getString(0), ident = cursor.getString(1),
                        length = cursor.getInt(2), width = cursor.getInt(3),
                        heading = cursor.getDouble(4), lat = cursor.getDouble(5),
                        lon = cursor.getDouble(6), surface = cursor.getString(7) ?: ""
                    ))
                }
            }
        } catch (e: Exception) { Log.e(tag, "queryRunways error: ${e.message}") }
        /**
         * Empty when the airport has no runway rows, when db is null, or when the query failed.
         */
        return result
    }

    // ── Navaids ──

    data class Navaid(
        val ident: String, val type: String, val lat: Double, val lon: Double,
        val freq: Double, val rangeNm: Double, val hasDme: Boolean, val isVortac: Boolean,
        val dmeOnly: Boolean = false,
        val ilsHeading: Double = 0.0,
        val ilsWidth: Double = 0.0,
        val ilsHasGs: Boolean = false
    )

    /**
     * Uses the same inclusive box as queryAirports. The integer flag columns become true for any
     * non-zero value, and the ILS fields are read from the same row as the navaid.
     */
    fun queryNavaids(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): List<Navaid> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Navaid>()
        try {
            db.rawQuery(
                "SELECT ident, type, lat, lon, freq, range_nm, has_dme, is_vortac, dme_only, ils_heading, ils_width, ils_has_gs FROM navaids " +
                "WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                arrayOf(minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Navaid(
                        ident = cursor.getString(0), type = cursor.getString(1),
                        lat = cursor.getDouble(2), lon = cursor.getDouble(3),
                        freq = cursor.getDouble(4), rangeNm = cursor.getDouble(5),
                        hasDme = cursor.getInt(6) != 0, isVortac = cursor.getInt(7) != 0,
                        dmeOnly = cursor.getInt(8) != 0,
                        ilsHeading = cursor.getDouble(9),
                        ilsWidth = cursor.getDouble(10),
                        ilsHasGs = cursor.getInt(11) != 0
                    ))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryNavaids error: ${e.message}")
        }
        return result
    }

    // ── Waypoints ──

    data class Waypoint(
        val ident: String, val lat: Double, val lon: Double, val type: String?, val airportIdent: String?
    )

    /**
     * type and airportIdent stay null when the columns are SQL NULL, because getString returns
     * null for them.
     */
    fun queryWaypoints(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): List<Waypoint> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Waypoint>()
        try {
            db.rawQuery(
                "SELECT ident, lat, lon, type, airport_ident FROM waypoints " +
                "WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                arrayOf(minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Waypoint(
                        ident = cursor.getString(0), lat = cursor.getDouble(1),
                        lon = cursor.getDouble(2), type = cursor.getString(3), airportIdent = cursor.getString(4)
                    ))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryWaypoints error: ${e.message}")
        }
        return result
    }

    // ── Airways ──

    data class AirwaySegment(
        val name: String, val level: String, val fromIdent: String, val toIdent: String,
        val fromLat: Double, val fromLon: Double, val toLat: Double, val toLon: Double
    )

    /**
     * A segment is kept if either endpoint lies in the box. A segment that crosses the box with
     * both ends outside is missed: with lat 30..32 and lon 120..122, (31,121)→(35,125) is returned
     * but (29,119)→(33,123) is not. Rows whose from_lat or to_lat is exactly 0 are always
     * excluded. The eight arguments are the box repeated once for each endpoint.
     */
    fun queryAirways(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): List<AirwaySegment> {
        val db = db ?: return emptyList()
        val result = mutableListOf<AirwaySegment>()
        try {
            db.rawQuery(
                "SELECT name, level, from_ident, to_ident, from_lat, from_lon, to_lat, to_lon FROM airways " +
                "WHERE ((from_lat BETWEEN ? AND ? AND from_lon BETWEEN ? AND ?) " +
                "OR (to_lat BETWEEN ? AND ? AND to_lon BETWEEN ? AND ?)) " +
                "AND from_lat != 0 AND to_lat != 0",
                arrayOf(
                    minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString(),
                    minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString()
                )
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A NULL level defaults to "HIGH", and NULL endpoint idents become "", so
                    // callers never see nulls in these fields.
                    result.add(AirwaySegment(
                        name = cursor.getString(0),
                        level = cursor.getString(1) ?: "HIGH",
                        fromIdent = cursor.getString(2) ?: "",
                        toIdent = cursor.getString(3) ?: "",
                        fromLat = cursor.getDouble(4), fromLon = cursor.getDouble(5),
                        toLat = cursor.getDouble(6), toLon = cursor.getDouble(7)
                    ))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryAirways error: ${e.message}")
        }
        return result
    }

    // ── Airport Detail ──

    fun queryAirportDetail(icao: String): AirportDetail? {
        // Returns null in three cases: no handle, no airport row for icao, or any exception thrown
        // by the four queries below.
        val db = db ?: run { Log.e(tag, "queryAirportDetail: db is null"); return null }
        try {
            // Debug: check table existence
            val airportsTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='airports'", null).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            Log.w(tag, "queryAirportDetail($icao) tables=$airportsTable")

            val airport = db.rawQuery("SELECT icao, name, lat, lon, elevation, has_tower, runway_count FROM airports WHERE icao = ?", arrayOf(icao))
                .use { cursor ->
                    Log.w(tag, "queryAirportDetail($icao) count=${cursor.count}")
                    // Because use is inline, this return leaves queryAirportDetail itself, and use
                    // still closes the cursor on the way out.
                    if (!cursor.moveToFirst()) return null
                    // longestRunway is not selected here and is set to null. The runway data comes
                    // from the separate query below.
                    Airport(icao = cursor.getString(0), name = cursor.getString(1),
                        lat = cursor.getDouble(2), lon = cursor.getDouble(3),
                        elevation = cursor.getInt(4), hasTower = cursor.getInt(5) != 0,
                        runwayCount = cursor.getInt(6), longestRunway = null)
                }

            val runways = mutableListOf<RunwayInfo>()
            // ORDER BY ident yields the runways in string order, for example "07L" before "25R".
            db.rawQuery("SELECT ident, length, width, heading, surface FROM runways WHERE airport_icao = ? ORDER BY ident",
                arrayOf(icao)).use { cursor ->
                while (cursor.moveToNext()) {
                    runways.add(RunwayInfo(name = cursor.getString(0), lengthFt = cursor.getInt(1),
                        widthFt = cursor.getInt(2), heading = cursor.getDouble(3),
                        surface = cursor.getString(4) ?: ""))
                }
            }

            val freqs = mutableListOf<FrequencyInfo>()
            // A NULL name becomes "". The rows are grouped by type through ORDER BY.
            db.rawQuery("SELECT type, frequency, name FROM frequencies WHERE airport_icao = ? ORDER BY type",
                arrayOf(icao)).use { cursor ->
                while (cursor.moveToNext()) {
                    freqs.add(FrequencyInfo(type = cursor.getString(0), frequency = cursor.getDouble(1),
                        name = cursor.getString(2) ?: ""))
                }
            }

            // Stays 0.0 when the airport has no tower row. Only the first tower row is used.
            var towerFreq = 0.0
            db.rawQuery("SELECT frequency FROM towers WHERE airport_icao = ?", arrayOf(icao)).use { cursor ->
                if (cursor.moveToFirst()) towerFreq = cursor.getDouble(0)
            }

            return AirportDetail(
                icao = airport.icao, name = airport.name,
                lat = airport.lat, lon = airport.lon,
                elevation = airport.elevation, hasTower = airport.hasTower,
                runwayCount = airport.runwayCount,
                runways = runways, frequencies = freqs, towerFreq = towerFreq
            )
        } catch (e: Exception) {
            Log.e(tag, "queryAirportDetail error: ${e.message}")
            return null
        }
    }

    // ── Airspaces ──

    data class Airspace(
        val name: String, val type: String, val bottomAlt: Int, val topAlt: Int,
        val boundary: List<DoubleArray> // [lat, lon] pairs
    )

    /**
     * Reads the whole airspaces table and filters in Kotlin. A row is kept only if at least three
     * boundary points parse and at least one vertex falls inside the inclusive box. An airspace
     * that fully encloses the box, with every vertex outside it, is therefore not returned.
     */
    fun queryAirspaces(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): List<Airspace> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Airspace>()
        try {
            db.rawQuery(
                "SELECT name, type, bottom_alt, top_alt, boundary FROM airspaces",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val boundaryStr = cursor.getString(4) ?: ""
                    val points = parseBoundary(boundaryStr)
                    if (points.size >= 3) {
                        val hasPointInView = points.any { it[0] in minLat..maxLat && it[1] in minLon..maxLon }
                        if (hasPointInView) {
                            result.add(Airspace(
                                name = cursor.getString(0), type = cursor.getString(1),
                                bottomAlt = cursor.getInt(2), topAlt = cursor.getInt(3),
                                boundary = points
                            ))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryAirspaces error: ${e.message}")
        }
        return result
    }

    /**
     * Expects "lat,lon;lat,lon;…". Malformed pairs are dropped without error and fields after the
     * second are ignored, so "31.2,121.5;bad;31.1,121.7,0" gives two points.
     */
    private fun parseBoundary(boundaryStr: String): List<DoubleArray> {
        if (boundaryStr.isBlank()) return emptyList()
        return boundaryStr.split(";").mapNotNull { pair ->
            val parts = pair.trim().split(",")
            if (parts.size >= 2) {
                val lat = parts[0].trim().toDoubleOrNull()
                val lon = parts[1].trim().toDoubleOrNull()
                if (lat != null && lon != null) doubleArrayOf(lat, lon) else null
            } else null
        }
    }

    // ── Taxiway Nodes/Edges ──

    data class TaxiwayNode(val nodeId: Int, val lat: Double, val lon: Double, val nodeName: String?)
    /**
     * Edges refer to nodes by nodeId; pairing queryTaxiwayEdges with queryTaxiwayNodes for the
     * same airport gives the taxiway graph.
     */
    data class TaxiwayEdge(val fromNodeId: Int, val toNodeId: Int, val taxiwayName: String?, val restriction: String?)

    /**
     * Nodes for one airport in unspecified order. node_name stays null when the column is NULL.
     */
    fun queryTaxiwayNodes(airportIcao: String): List<TaxiwayNode> {
        val db = db ?: return emptyList()
        val result = mutableListOf<TaxiwayNode>()
        try {
            db.rawQuery("SELECT node_id, lat, lon, node_name FROM taxiway_nodes WHERE airport_icao = ?",
                arrayOf(airportIcao)).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(TaxiwayNode(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3)))
                }
            }
        } catch (e: Exception) { Log.e(tag, "queryTaxiwayNodes error: ${e.message}") }
        return result
    }

    /**
     * Edges for one airport in unspecified order. taxiwayName and restriction stay null when their
     * columns are NULL.
     */
    fun queryTaxiwayEdges(airportIcao: String): List<TaxiwayEdge> {
        val db = db ?: return emptyList()
        val result = mutableListOf<TaxiwayEdge>()
        try {
            db.rawQuery("SELECT from_node_id, to_node_id, taxiway_name, restriction FROM taxiway_edges WHERE airport_icao = ?",
                arrayOf(airportIcao)).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(TaxiwayEdge(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)))
                }
            }
        } catch (e: Exception) { Log.e(tag, "queryTaxiwayEdges error: ${e.message}") }
        return result
    }

    // ── Parkings ──

    data class Parking(val name: String, val lat: Double, val lon: Double, val heading: Double)

    /**
     * A NULL parking name becomes "". The rows have no ORDER BY.
     */
    fun queryParkings(airportIcao: String): List<Parking> {
        val db = db ?: return emptyList()
        val result = mutableListOf<Parking>()
        try {
            db.rawQuery("SELECT name, lat, lon, heading FROM parkings WHERE airport_icao = ?",
                arrayOf(airportIcao)).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(Parking(cursor.getString(0) ?: "", cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3)))
                }
            }
        } catch (e: Exception) { Log.e(tag, "queryParkings error: ${e.message}") }
        return result
    }

    // ── Towers ──

    data class TowerInfo(val lat: Double, val lon: Double, val frequency: Double)

    /**
     * Returns the first tower row only, or null when there is none, when db is null, or when the
     * query throws.
     */
    fun queryTower(airportIcao: String): TowerInfo? {
        val db = db ?: return null
        try {
            db.rawQuery("SELECT lat, lon, frequency FROM towers WHERE airport_icao = ?",
                arrayOf(airportIcao)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return TowerInfo(cursor.getDouble(0), cursor.getDouble(1), cursor.getDouble(2))
                }
            }
        } catch (e: Exception) { Log.e(tag, "queryTower error: ${e.message}") }
        return null
    }

    // ── Procedures (SID/STAR/Approach) ──

    data class ProcedureInfo(
        val name: String, val runway: String
    )

    /**
     * When queryProcedureLegs fills lat/lon from the waypoints table, a leg's coordinates may not
     * be the ones stored with it.
     */
    data class ProcedureLeg(
        val seq: Int, val fixIdent: String, val legType: String,
        val lat: Double, val lon: Double
    )

    /**
     * 查询指定机场+跑道的程序列表 (SID/STAR/APPCH)，去重
     * 特殊处理：双跑道"07B"匹配"07L"和"07R"，无后缀"08"匹配"08L"/"08R"
     */
    fun queryProcedures(airportIcao: String, type: String, runwayIdent: String): List<ProcedureInfo> {
        /**
         * Collects every distinct (name, runway) row sorted by name, then decides per row. Rows
         * with an explicit runway match the requested one by equality, by a "B" runway with the
         * same digits, or by a bare-number runway. Rows with no runway are kept unless they are
         * APPCH procedures whose name encodes a different runway.
         */
        val db = db ?: return emptyList()
        try {
            // 第一步：查全部去重程序名
            val allProcs = mutableListOf<ProcedureInfo>()
            db.rawQuery(
                "SELECT DISTINCT name, COALESCE(runway_ident,'') FROM procedures WHERE airport_icao = ? AND type = ? ORDER BY name",
                arrayOf(airportIcao, type)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    allProcs.add(ProcedureInfo(cursor.getString(0), cursor.getString(1)))
                }
            }

            // 第二步：无跑道信息时返回全部（去重）
            if (runwayIdent.isEmpty()) {
                // With no runway given, the first row of each name is returned, in name order.
                return allProcs.distinctBy { it.name }
            }

            // 第三步：跑道匹配
            val rwyNum = runwayIdent.takeWhile { it.isDigit() }
            val rwySuffix = if (runwayIdent.isNotEmpty() && runwayIdent.last() != 'L') {
                runwayIdent.last()  // B/R/C等
            } else ' '

            // A set, so a procedure name that matches through any of its runway rows is kept once.
            val matchedNames = mutableSetOf<String>()
            for (p in allProcs) {
                // 显式跑道字段
                if (p.runway.isNotEmpty()) {
                    // Examples for request "07L": "07L" matches exactly; "07B" matches through the
                    // shared digits; "07" matches as a bare number; "07R" and "07C" do not.
                    val exactMatch = p.runway == runwayIdent
                    val bothMatch = p.runway.isNotEmpty() && p.runway.last() == 'B' &&
                        p.runway.takeWhile { it.isDigit() } == rwyNum
                    val noSuffixMatch = !p.runway.any { it in "LRB" } && p.runway == rwyNum
                    if (exactMatch || bothMatch || noSuffixMatch) {
                        matchedNames.add(p.name)
                    }
                } else {
                    // 全局程序：APPCH根据程序名中的跑道匹配
                    if (type == "APPCH" && p.name.length >= 3) {
                        // Examples for request "09L": "A09LA00" yields "09L" and matches;
                        // "A09RA00" yields "09R" and is left out; "D09" yields "09" and matches as
                        // a bare number.
                        val progRwyRaw = extractRunwayFromProcName(p.name)
                        if (progRwyRaw != null) {
                            val progNum = progRwyRaw.takeWhile { it.isDigit() }
                            val exactMatch = progRwyRaw == runwayIdent
                            val bothMatch = progRwyRaw.isNotEmpty() && progRwyRaw.last() == 'B' && progNum == rwyNum
                            val noSuffixMatch = !progRwyRaw.any { it in "LRB" } && progNum == rwyNum
                            // 09L程序→仅09L；09B→09L/09R
                            val reversedNum = progNum.toIntOrNull()?.let {
                                (if (it <= 18) it + 18 else it - 18).toString()
                            } ?: ""
                            val reversedSuffix = if (progRwyRaw.contains('L')) reversedNum + "R"
                                else if (progRwyRaw.contains('R')) reversedNum + "L"
                                else reversedNum
                            if (exactMatch || bothMatch || noSuffixMatch) {
                                matchedNames.add(p.name)
                            }
                        } else {
                            // 无法提取跑道，保守包含
                            matchedNames.add(p.name)
                        }
                    } else {
                        // 其他全局程序：包含
                        matchedNames.add(p.name)
                    }
                }
            }

            // 第四步：返回匹配的程序名（去重，保持顺序）
            val seen = mutableSetOf<String>()
            // seen.add is true only the first time, so each name appears once in the SQL's name
            // order. The ProcedureInfo kept carries the runway of that name's first row, which
            // need not be the row that matched.
            return allProcs.filter { it.name in matchedNames && seen.add(it.name) }
        } catch (e: Exception) {
            Log.e(tag, "queryProcedures: ${e.message}")
            return emptyList()
        }
    }

    /** 从APPCH程序名提取跑道号: "A09LA00.I09LA12" → "09L" */
    private fun extractRunwayFromProcName(name: String): String? {
        val firstPart = name.substringBefore('.')  // "A09LA00"
        if (firstPart.length < 3) return null
        // The first character is skipped whatever it is, so "D25" → digits "25" and "X7R" → digits
        // "7".
        val digits = firstPart.substring(1).takeWhile { it.isDigit() }
        if (digits.isEmpty()) return null
        val afterNum = firstPart.substring(1 + digits.length)
        // Only L, R or C directly after the digits becomes a suffix. Any other letter gives none,
        // so "R07BX" → "07".
        val sfx = when {
            afterNum.startsWith("L") -> "L"
            afterNum.startsWith("R") -> "R"
            afterNum.startsWith("C") -> "C"
            else -> ""
        }
        return digits + sfx
    }

    /**
     * 查询指定程序的航点序列
     */
    fun queryProcedureLegs(airportIcao: String, procName: String, procType: String, runway: String): List<ProcedureLeg> {
        // Returns legs of one procedure for the given runway plus the runway-independent legs
        // (empty or NULL runway), merged in seq order.
        val db = db ?: return emptyList()
        val result = mutableListOf<ProcedureLeg>()
        try {
            // 跑道匹配：精确匹配，或无跑道的公共航段
            val sql = "SELECT seq, fix_ident, leg_type, lat, lon FROM procedure_legs " +
                "WHERE airport_icao = ? AND proc_name = ? AND proc_type = ? AND (runway = ? OR runway = '' OR runway IS NULL) ORDER BY seq"
            // coordCache lives only for this call. Only successful lookups are stored, so a fix
            // that fails to resolve is looked up again each time it recurs.
            db.rawQuery(sql, arrayOf(airportIcao, procName, procType, runway)).use { cursor ->
                // Build fix_ident -> (lat, lon) cache for entries with 0,0 coords
                val coordCache = mutableMapOf<String, Pair<Double, Double>>()
                while (cursor.moveToNext()) {
                    val seq = cursor.getInt(0)
                    val ident = cursor.getString(1)
                    val legType = cursor.getString(2)
                    var lat = cursor.getDouble(3)
                    var lon = cursor.getDouble(4)
                    // 坐标为(0,0)时用cache/waypoints补坐标
                    if (lat == 0.0 && lon == 0.0 && ident.isNotEmpty()) {
                        val cached = coordCache[ident]
                        if (cached != null) {
                            lat = cached.first; lon = cached.second
                        } else {
                            // Passing (0,0) as the reference makes resolveWaypointCoord skip its
                            // box search and take the first waypoint row with that ident, whatever
                            // its location.
                            val resolved = resolveWaypointCoord(ident, 0.0, 0.0)
                            if (resolved != null) { lat = resolved.first; lon = resolved.second; coordCache[ident] = resolved }
                        }
                    }
                    result.add(ProcedureLeg(seq, ident, legType, lat, lon))
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "queryProcedureLegs: ${e.message}")
        }
        return result
    }

    // ── 航点解析: 将 procedure_legs 的 fix_ident 解析为坐标 ──

    data class ResolvedLeg(
        val fixIdent: String,
        val lat: Double,
        val lon: Double,
        val fixRole: String = ""   // "IAF","FAF","MAPt","HOLD",""(ordinary)
    )

    /**
     * 查询并解析程序航点为完整坐标数据
     * 查询共同腿(runway='')与当前跑道专属腿,
     * 排列顺序: SID→专属优先+共同补尾, 其他→共同腿优先+专属补尾
     */
    fun resolveProcedureLegs(
        airportIcao: String, procName: String, procType: String,
        runway: String, refLat: Double, refLon: Double
    ): List<ResolvedLeg> {
        /**
         * Collects runway-independent ("common") and runway-specific legs separately, removes
         * duplicates, orders them by procedure type, then resolves any (0,0) coordinates by
         * walking the legs and using each resolved fix as the reference for the next one.
         */
        val db = db ?: return emptyList()
        val result = mutableListOf<ResolvedLeg>()
        val rwyNum = runway.takeWhile { it.isDigit() }
        /**
         * For runway "07L", a leg runway of "07L" or "07B" matches; "07R" and "07" do not.
         */
        fun rwyMatch(legRunway: String) = legRunway == runway ||
            (legRunway.isNotEmpty() && legRunway.last() == 'B' && legRunway.takeWhile { it.isDigit() } == rwyNum)
        try {
            // procName可能是"A09LA00.I09LA12",base=去掉最后一段
            val base = procName.substringBeforeLast('.').let { if (it == procName) "" else it }
            val common = mutableListOf<ProcLeg>()
            val specific = mutableListOf<ProcLeg>()

            // Fetches every leg of procName, plus the common legs (runway '') of base. An empty
            // base makes the "? != ''" test false, which turns off the second branch.
            db.rawQuery(
                "SELECT seq, fix_ident, fix_type1, fix_type2, fix_type3, lat, lon, runway, proc_name " +
                "FROM procedure_legs " +
                "WHERE airport_icao = ? AND (proc_name = ? OR (? != '' AND proc_name = ? AND runway = '')) " +
                "AND proc_type = ? ORDER BY seq",
                arrayOf(airportIcao, procName, base, base, procType)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val seq = cursor.getInt(0)
                    val ident = cursor.getString(1) ?: ""
                    val t1 = cursor.getString(2) ?: ""
                    val t2 = cursor.getString(3) ?: ""
                    val t3 = cursor.getString(4) ?: ""
                    val lat = cursor.getDouble(5)
                    val lon = cursor.getDouble(6)
                    val legRunway = cursor.getString(7) ?: ""
                    // Legs without a fix ident are skipped entirely.
                    if (ident.isEmpty()) continue
                    // Runway-specific legs for other runways are dropped. When no runway was
                    // requested, every runway-specific leg is dropped.
                    if (legRunway.isEmpty()) common.add(ProcLeg(seq, ident, "", lat, lon, t1, t2, t3))
                    else if (runway.isNotEmpty() && rwyMatch(legRunway)) specific.add(ProcLeg(seq, ident, legRunway, lat, lon, t1, t2, t3))
                }
            }

            // The key is ident plus the stored coordinates. Common legs claim keys first, so a fix
            // present in both lists keeps only its common copy, even for a SID where the specific
            // legs come first. Two (0,0) legs with the same ident also collapse into one.
            val seen = mutableSetOf<String>()
            val c = common.filter { seen.add("${it.fixIdent}@${it.lat},${it.lon}") }
            val sp = specific.filter { seen.add("${it.fixIdent}@${it.lat},${it.lon}") }
            // SID: 专属段优先+共同尾段; 其他: 反之
            val legs = if (procType == "SID") sp.sortedBy { it.seq } + c.sortedBy { it.seq }
                else c.sortedBy { it.seq } + sp.sortedBy { it.seq }
            // The reference starts at the caller's point and moves to each placed fix, so
            // nearest-match lookups follow the route as it is built.
            var refLatLocal = refLat; var refLonLocal = refLon
            for (leg in legs) {
                var lat = leg.lat; var lon = leg.lon
                if (lat == 0.0 && lon == 0.0) {
                    // An unresolvable fix is dropped and does not move the reference point.
                    val resolved = resolveFixCoord(leg.fixIdent, leg.t1, leg.t2, leg.t3, refLatLocal, refLonLocal) ?: continue
                    lat = resolved.first; lon = resolved.second
                }
                // The first test that hits wins, in the order H, M, A/I, F/B. So t3 "AF" gives
                // "IAF" and "FH" gives "HOLD".
                val role = when {
                    leg.t3.contains('H') -> "HOLD"; leg.t3.contains('M') -> "MAPt"
                    leg.t3.contains('A') || leg.t3.contains('I') -> "IAF"
                    leg.t3.contains('F') || leg.t3.contains('B') -> "FAF"; else -> ""
                }
                result.add(ResolvedLeg(leg.fixIdent, lat, lon, role))
                refLatLocal = lat; refLonLocal = lon
            }
        } catch (e: Exception) {
            Log.e(tag, "resolveProcedureLegs: ${e.message}")
        }
        return result
    }

    /**
     * 解析单个fix坐标,按类型列匹配导航台,fallback到航点表
     * @param refLat/refLon 当前航段参考位置(之前航段最后一个坐标)
     */
    private fun resolveFixCoord(
        ident: String, t1: String, t2: String, t3: String,
        refLat: Double, refLon: Double
    ): Pair<Double, Double>? {
        // 按fix_type1列精确匹配类型
        when (t1) {
            "RUNWAY" -> return Pair(refLat, refLon)
            "AIRPORT" -> return resolveAirportCoord(ident)
            "NDB" -> return resolveNavaidCoord(ident, refLat, refLon, "NDB")
            "VOR" -> return resolveNavaidCoord(ident, refLat, refLon, "VOR")
            "WAYPOINT" -> return resolveWaypointCoord(ident, refLat, refLon)
        }
        // 组合类型: PN=NDB, DB=dme-ndb
        when {
            (t1 == "P" && t2 == "N") || (t1 == "D" && t2 == "B") ->
                return resolveNavaidCoord(ident, refLat, refLon, "NDB")
            // VOR: t3=VT/VE/V*, 或 t1=D t2=" "
            t3.isNotEmpty() && t3[0] == 'V' || (t1 == "D" && t2 == " ") ->
                return resolveNavaidCoord(ident, refLat, refLon, "VOR")
            // Reached only after the NDB and VOR tests have failed, so a "P"/"A" leg whose t3
            // starts with 'V' is resolved as a VOR, not as an airport.
            t1 == "P" && t2 == "A" -> return resolveAirportCoord(ident)
            // Like "RUNWAY", this places the fix at the current reference point, which is the
            // previous resolved fix or the caller's start point.
            t1 == "P" && t2 == "G" -> return Pair(refLat, refLon)
            else -> return resolveWaypointCoord(ident, refLat, refLon)
        }
    }

    /** 在指定类型导航台表中查找ident,返回最近的一个 */
    private fun resolveNavaidCoord(ident: String, refLat: Double, refLon: Double, type: String): Pair<Double, Double>? {
        // Searches a box of ±5 degrees around the reference. For a reference at (31,121) that is
        // lat 26..36 and lon 116..126. A matching navaid outside the box is not found.
        val db = db ?: return null
        val margin = 5.0
        try {
            db.rawQuery(
                "SELECT lat, lon FROM navaids WHERE ident = ? AND type = ? " +
                "AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                arrayOf(ident, type, (refLat-margin).toString(), (refLat+margin).toString(),
                        (refLon-margin).toString(), (refLon+margin).toString())
            ).use { cursor ->
                var best: Pair<Double, Double>? = null
                var minDist = Double.MAX_VALUE
                while (cursor.moveToNext()) {
                    val lt = cursor.getDouble(0); val ln = cursor.getDouble(1)
                    // Squared difference in plain degrees, without a cosine scale on longitude. It
                    // only ranks navaids that share the same ident and type.
                    val d = (lt-refLat)*(lt-refLat) + (ln-refLon)*(ln-refLon)
                    if (d < minDist) { minDist = d; best = Pair(lt, ln) }
                }
                return best
            }
        } catch (_: Exception) { return null }
    }

    /** 在机场表中查找icao坐标 */
    private fun resolveAirportCoord(icao: String): Pair<Double, Double>? {
        // Returns the first airports row for icao, or null when there is none or the query throws.
        val db = db ?: return null
        try {
            db.rawQuery("SELECT lat, lon FROM airports WHERE icao = ?", arrayOf(icao)).use {
                cursor -> return if (cursor.moveToFirst()) Pair(cursor.getDouble(0), cursor.getDouble(1)) else null
            }
        } catch (_: Exception) { return null }
    }

    /** 在航点表中查找ident,返回最近的一个 */
    fun resolveWaypointCoord(ident: String, refLat: Double, refLon: Double): Pair<Double, Double>? {
        val db = db ?: return null
        try {
            // A reference counts only when both values are non-zero, so a reference on the equator
            // or on the prime meridian falls back to the first-row lookup.
            val hasRef = refLat != 0.0 && refLon != 0.0
            if (hasRef) {
                val margin = 5.0
                db.rawQuery(
                    "SELECT lat, lon FROM waypoints WHERE ident = ? " +
                    "AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                    arrayOf(ident, (refLat-margin).toString(), (refLat+margin).toString(),
                            (refLon-margin).toString(), (refLon+margin).toString())
                ).use { cursor ->
                    var best: Pair<Double, Double>? = null
                    var minDist = Double.MAX_VALUE
                    while (cursor.moveToNext()) {
                        val lt = cursor.getDouble(0); val ln = cursor.getDouble(1)
                        val d = (lt-refLat)*(lt-refLat) + (ln-refLon)*(ln-refLon)
                        if (d < minDist) { minDist = d; best = Pair(lt, ln) }
                    }
                    // Null when nothing with this ident lies within 5 degrees. The lookup does not
                    // fall back to a global search in that case.
                    return best
                }
            } else {
                // Without a reference, any row with the ident may be returned. With duplicate
                // idents worldwide, the result depends on table order.
                db.rawQuery("SELECT lat, lon FROM waypoints WHERE ident = ? LIMIT 1", arrayOf(ident)).use {
                    cursor -> return if (cursor.moveToFirst()) Pair(cursor.getDouble(0), cursor.getDouble(1)) else null
                }
            }
        } catch (e: Exception) { Log.e(tag, "resolveWaypointCoord error: ${e.message}") }
        return null
    }

    // ── Proc leg internal ──
    data class ProcLeg(val seq: Int, val fixIdent: String, val runway: String,
                               val lat: Double, val lon: Double,
                               val t1: String, val t2: String, val t3: String)

    // ── Nearest search ──

    data class NearestResult(
        val ident: String, val type: String, val name: String,
        val lat: Double, val lon: Double, val distanceNm: Double, val bearing: Double,
        val elevation: Int = 0, val frequency: Double = 0.0
    )

    /**
     * Scans the airports, navaids and waypoints tables in full and computes a haversine distance
     * for every row. Results from all three are merged, sorted by distance and cut to limit. A
     * negative limit makes take throw, and that happens outside the try.
     */
    fun nearestSearch(lat: Double, lon: Double, radiusNm: Double = 50.0, limit: Int = 20): List<NearestResult> {
        val db = db ?: return emptyList()
        val results = mutableListOf<NearestResult>()
        try {
            // Airports
            db.rawQuery("SELECT icao, name, lat, lon, elevation FROM airports", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val aLat = cursor.getDouble(2); val aLon = cursor.getDouble(3)
                    val dist = haversineNm(lat, lon, aLat, aLon)
                    if (dist <= radiusNm) {
                        results.add(NearestResult(
                            cursor.getString(0), "AIRPORT", cursor.getString(1), aLat, aLon,
                            dist, bearing(lat, lon, aLat, aLon), elevation = cursor.getInt(4)
                        ))
                    }
                }
            }
            // Navaids
            db.rawQuery("SELECT ident, type, name, lat, lon, frequency FROM navaids", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val nLat = cursor.getDouble(3); val nLon = cursor.getDouble(4)
                    val dist = haversineNm(lat, lon, nLat, nLon)
                    if (dist <= radiusNm) {
                        results.add(NearestResult(
                            cursor.getString(0), cursor.getString(1), cursor.getString(2), nLat, nLon,
                            dist, bearing(lat, lon, nLat, nLon), frequency = cursor.getDouble(5)
                        ))
                    }
                }
            }
            // Waypoints
            db.rawQuery("SELECT ident, lat, lon FROM waypoints", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val wLat = cursor.getDouble(1); val wLon = cursor.getDouble(2)
                    val dist = haversineNm(lat, lon, wLat, wLon)
                    // Waypoints use half the radius. With the default of 50 nm, a waypoint at 30
                    // nm is excluded while an airport at 30 nm is included.
                    if (dist <= radiusNm / 2) {
                        results.add(NearestResult(
                            cursor.getString(0), "WAYPOINT", cursor.getString(0), wLat, wLon,
                            dist, bearing(lat, lon, wLat, wLon)
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "nearestSearch error: ${e.message}")
        }
        /**
         * If a scan threw, the entries gathered before it are still sorted and returned.
         */
        return results.sortedBy { it.distanceNm }
            .take(limit)
    }

    private fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // 2·R·atan2(√a, √(1−a)) gives the great-circle distance in nautical miles. One degree of
        // latitude along a meridian gives a ≈ 7.615e-5 and a distance of about 60.04 nm.
        val R = 3440.065 // Earth radius in nm
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
        // atan2 returns −180..180. Adding 360 and taking the remainder maps this to 0..360, so due
        // east from (0,0) to (0,1) is 90 and due west is 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
}
