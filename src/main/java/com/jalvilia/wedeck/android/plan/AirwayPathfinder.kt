/*
 * Builds an undirected waypoint graph from airway segments and runs A* over it to route between
 * two coordinates. When the graph is empty, both endpoints snap to the same node or no path is
 * found within the limits, it returns a straight two-point route instead. setSegments must run
 * first, because it replaces the graph and waypoint maps that findPath and findNearestNode read.
 * findPath snaps each endpoint to a node and searches with haversine edge costs and a haversine
 * heuristic. It then frames the node path with the exact origin and, unless within 1 nm, the
 * destination, and sums the legs.
 */
package com.jalvilia.wedeck.android.plan

import android.util.Log
import java.util.PriorityQueue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Simple A* pathfinder over the airway graph.
 *
 * Node key format: "IDENT@lat,lon" to handle duplicate idents at different locations.
 * Cost function: Haversine distance (nautical miles) between consecutive waypoints.
 */
class AirwayPathfinder {

    /**
     * Adjacency lists keyed by waypoint key; each segment adds an entry in both directions, so a
     * segment given twice yields duplicate neighbor entries.
     */
    private val graph = mutableMapOf<String, MutableList<Neighbor>>()
    /**
     * Ident and coordinates per key; a repeated key is overwritten with the same data.
     */
    private val waypoints = mutableMapOf<String, WaypointInfo>()

    companion object {
        // Coordinates are rounded to four decimals, so a lat of 12.34561 and one of 12.34559 under
        // the same ident both become "12.3456" and share one node.
        fun waypointKey(ident: String, lat: Double, lon: Double) =
            "$ident@${"%.4f".format(lat)},${"%.4f".format(lon)}"

        fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val R = 3440.065  // Earth radius in nm
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2) * sin(dLon / 2)
            // Central angle times Earth radius; one degree of latitude along a meridian gives
            // about 3440.065 × π/180 ≈ 60.04 nm.
            return R * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }

    fun setSegments(segments: List<AirwaySegment>) {
        graph.clear()
        waypoints.clear()

        for (seg in segments) {
            // A segment with either endpoint at exactly 0,0 is dropped whole, adding neither node.
            if (seg.fromLat == 0.0 && seg.fromLon == 0.0) continue
            if (seg.toLat == 0.0 && seg.toLon == 0.0) continue

            val fromKey = waypointKey(seg.fromIdent, seg.fromLat, seg.fromLon)
            val toKey = waypointKey(seg.toIdent, seg.toLat, seg.toLon)

            graph.getOrPut(fromKey) { mutableListOf() }
                .add(Neighbor(toKey, seg.toIdent, seg.toLat, seg.toLon, seg.airwayName))
            graph.getOrPut(toKey) { mutableListOf() }
                .add(Neighbor(fromKey, seg.fromIdent, seg.fromLat, seg.fromLon, seg.airwayName))
            waypoints[fromKey] = WaypointInfo(seg.fromIdent, seg.fromLat, seg.fromLon)
            waypoints[toKey] = WaypointInfo(seg.toIdent, seg.toLat, seg.toLon)
        }

        // The segment count includes segments skipped above.
        Log.w("AirwayPathfinder", "Graph built: ${graph.size} nodes, ${segments.size} segments")
    }

    /**
     * Find shortest path between two waypoints along airways.
     * Returns a list of path points with coordinates.
     */
    fun findPath(
        fromIdent: String, fromLat: Double, fromLon: Double,
        toIdent: String, toLat: Double, toLon: Double
    , maxDistanceNm: Double = 3000.0): PlanResult {
        if (graph.isEmpty()) {
            return directRoute(fromIdent, fromLat, fromLon, toIdent, toLat, toLon)
        }

        // Find nearest waypoint keys for origin and destination
        val startKey = findNearestNode(fromIdent, fromLat, fromLon)
        val endKey = findNearestNode(toIdent, toLat, toLon)

        if (startKey == null || endKey == null) {
            Log.w("AirwayPathfinder", "No start/end node: start=$startKey end=$endKey")
            return directRoute(fromIdent, fromLat, fromLon, toIdent, toLat, toLon)
        }
        // Both endpoints snapped to one node, so there is no airway leg to search.
        if (startKey == endKey) {
            return directRoute(fromIdent, fromLat, fromLon, toIdent, toLat, toLon)
        }

        // A* search
        val endWp = waypoints[endKey]!!
        val openSet = PriorityQueue<Node>(compareBy { it.fScore })
        val gScore = mutableMapOf<String, Double>()
        val cameFrom = mutableMapOf<String, String>()
        val cameFromAirway = mutableMapOf<String, String>()
        val closedSet = mutableSetOf<String>()

        // The start entry's heuristic is measured from the origin coordinates, not the start node;
        // this only affects the first poll.
        openSet.add(Node(startKey, 0.0, haversineNm(fromLat, fromLon, endWp.lat, endWp.lon), "", ""))
        gScore[startKey] = 0.0

        var iterations = 0
        val maxIterations = 500_000

        // The cap counts every poll, including stale duplicate entries that the closed-set check
        // discards.
        while (openSet.isNotEmpty() && iterations < maxIterations) {
            iterations++
            val current = openSet.poll()!!

            // The goal is tested when polled, not when pushed, so the cheapest queued route to it
            // has been chosen; the walk back stops at startKey, which never gets a cameFrom entry.
            if (current.key == endKey) {
                // Reconstruct path
                val path = mutableListOf<PathPoint>()
                var key = current.key
                while (cameFrom.containsKey(key)) {
                    val wp = waypoints[key]!!
                    val airway = cameFromAirway[key] ?: ""
                    // Each point carries the airway used to reach it; the start node gets "".
                    path.add(0, PathPoint(wp.ident, wp.lat, wp.lon, airway))
                    key = cameFrom[key]!!
                }
                // Add start
                val startWp = waypoints[startKey]!!
                path.add(0, PathPoint(startWp.ident, startWp.lat, startWp.lon, ""))

                // Add exact origin coordinates, and destination coordinates unless already within 1 nm
                val fullPath = mutableListOf(PathPoint(fromIdent, fromLat, fromLon))
                fullPath.addAll(path)
                val lastPt = fullPath.last()
                // For example, if the end node is 0.5 nm from the destination, no extra point is
                // added and the route ends on the node's ident.
                if (haversineNm(lastPt.lat, lastPt.lon, toLat, toLon) > 1.0) {
                    fullPath.add(PathPoint(toIdent, toLat, toLon))
                }

                // Calculate actual total distance
                var totalNm = 0.0
                // The total includes the origin-to-start-node and end-node-to-destination legs, so
                // it can exceed the A* gScore.
                for (i in 0 until fullPath.size - 1) {
                    totalNm += haversineNm(fullPath[i].lat, fullPath[i].lon,
                        fullPath[i + 1].lat, fullPath[i + 1].lon)
                }

                Log.w("AirwayPathfinder", "Path found: ${fullPath.size} points, ${totalNm.toInt()}nm, $iterations iterations")
                return PlanResult(fullPath, totalNm)
            }

            // A key can be queued several times as its cost improves; only its first, cheapest
            // poll is expanded.
            if (current.key in closedSet) continue
            closedSet.add(current.key)

            // Prune: if we've gone way too far, stop
            if (maxDistanceNm > 0 && current.gScore > maxDistanceNm) continue

            val neighbors = graph[current.key] ?: continue
            val curWp = waypoints[current.key] ?: continue

            for (n in neighbors) {
                if (n.key in closedSet) continue

                val edgeCost = haversineNm(curWp.lat, curWp.lon, n.lat, n.lon)
                val tentativeG = current.gScore + edgeCost

                val prevG = gScore[n.key]
                // Only a strictly cheaper route replaces the recorded cost and parent.
                if (prevG != null && tentativeG >= prevG) continue

                gScore[n.key] = tentativeG
                val nWp = waypoints[n.key] ?: continue
                val h = haversineNm(nWp.lat, nWp.lon, endWp.lat, endWp.lon)
                val f = tentativeG + h

                openSet.add(Node(n.key, tentativeG, f, current.key, n.airwayName))
                // Parent links are overwritten on each improvement, so reconstruction follows the
                // best route found so far.
                cameFrom[n.key] = current.key
                cameFromAirway[n.key] = n.airwayName
            }
        }

        Log.w("AirwayPathfinder", "No path found after $iterations iterations (graph=${graph.size} nodes)")
        return directRoute(fromIdent, fromLat, fromLon, toIdent, toLat, toLon)
    }

    private fun findNearestNode(ident: String, lat: Double, lon: Double): String? {
        var bestKey: String? = null
        var bestDist = Double.MAX_VALUE
        for ((key, wp) in waypoints) {
            // The first pass looks only at waypoints with the same ident and keeps the nearest.
            if (wp.ident != ident) continue
            val d = haversineNm(lat, lon, wp.lat, wp.lon)
            if (d < bestDist) {
                bestDist = d
                bestKey = key
            }
        }
        // If no ident match, or the match is over 200 nm away, find nearest to coordinates
        if (bestKey == null || bestDist > 200.0) {
            // The fallback ignores ident and takes the node nearest to the coordinates.
            bestDist = Double.MAX_VALUE
            for ((key, wp) in waypoints) {
                val d = haversineNm(lat, lon, wp.lat, wp.lon)
                if (d < bestDist) {
                    bestDist = d
                    bestKey = key
                }
            }
        }
        // Null only when the waypoint map is empty.
        return bestKey
    }

    private fun directRoute(
        fromIdent: String, fromLat: Double, fromLon: Double,
        toIdent: String, toLat: Double, toLon: Double
    ): PlanResult {
        val points = listOf(
            PathPoint(fromIdent, fromLat, fromLon),
            PathPoint(toIdent, toLat, toLon)
        )
        // Great-circle distance between the two given points, independent of any graph.
        val dist = haversineNm(fromLat, fromLon, toLat, toLon)
        return PlanResult(points, dist)
    }

    /**
     * Queue entry; fScore orders the priority queue and gScore is the cost from the start node.
     */
    private data class Node(
        val key: String,
        val gScore: Double,
        val fScore: Double,
        val parentKey: String,
        val airwayName: String
    )
}
