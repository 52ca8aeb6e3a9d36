package com.jalvilia.wedeck.android.navdata

class OnlineNavProvider {

    // ─── Data Classes ─────────────────────────────────────────────────

    data class AirportData(
        val icao: String,
        val iata: String,
        val name: String,
        val city: String,
        val country: String,
        val lat: Double,
        val lon: Double,
        val elevationFt: Int,
        val runways: List<RunwayData>
    )

    data class RunwayData(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val lengthFt: Int,
        val heading: Int,
        val surface: String = ""
    )

    data class SearchResult(
        val icao: String,
        val name: String,
        val type: String,
        val lat: Double,
        val lon: Double
    )

    data class WaypointData(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val region: String = "",
        val airportIdent: String = ""
    )

    /**
     * Only the fix identifier and position are required; the numeric fields default to 0 and the
     * text fields to empty.
     */
    data class RouteLeg(
        val fixIdent: String,
        val lat: Double,
        val lon: Double,
        val altitude: Int = 0,
        val speedLimit: Int = 0,
        val legType: String = "",
        val airway: String = "",
        val fixRole: String = "",
        /** Heading of this leg in degrees; 0 by default. */
        val heading: Double = 0.0
    )

    /**
     * totalDistanceNm is stored as given and not computed from the leg lists, so a copy with
     * changed legs keeps the old distance.
     */
    data class RouteResult(
        val origin: String,
        val destination: String,
        val originLat: Double,
        val originLon: Double,
        val destLat: Double,
        val destLon: Double,
        val departure: List<RouteLeg>,
        val enroute: List<RouteLeg>,
        val arrival: List<RouteLeg>,
        val approach: List<RouteLeg>,
        val totalDistanceNm: Double
    )

    /**
     * The departure time is a plain string, so no time format is checked here.
     */
    data class FlightPlan(
        val flightNumber: String,
        val icaoOrigin: String,
        val icaoDestination: String,
        val icaoDepartureTime: String,
        val advisory: String
    )
}
