package com.jalvilia.wedeck.android.navdata

// OnlineNavProvider holds nested data holders for airspace,
// airways, navaids, airport results, runways and procedures.
class OnlineNavProvider(private val bounds: DoubleArray) {

    /**
     * Optional fields default to zero or false, so an unset frequency, range or ILS value can't be
     * told apart from a real zero.
     */
    data class NavaidData(
        val ident: String,
        val type: String,
        val name: String = "",
        val lat: Double,
        val lon: Double,
        val freq: Double = 0.0,
        val rangeNm: Double = 0.0,
        val hasDme: Boolean = false,
        val isVortac: Boolean = false,
        val ilsHeading: Double = 0.0,
        val ilsWidth: Double = 0.0,
        val ilsHasGs: Boolean = false,
        val dmeOnly: Boolean = false,
    )

    data class OnlineRunwayInfo(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val heading: Double,
        val lengthFt: Int,
    )

    /**
     * runwayCount is stored apart from runways, and nothing here keeps the two in step.
     */
    data class OnlineAirportResult(
        val name: String,
        val lat: Double,
        val lon: Double,
        val elevation: Int,
        val runwayCount: Int,
        val runways: List<OnlineRunwayInfo>,
    )

    /**
     * Each instance carries both endpoints' coordinates, one from-to pair per object.
     */
    data class AirwayData(
        val name: String,
        val fromIdent: String,
        val fromLat: Double,
        val fromLon: Double,
        val toIdent: String,
        val toLat: Double,
        val toLon: Double,
    )

    data class ProcedureData(
        val name: String,
        val type: String,
        val runway: String = "",
    )

    // ── Airspace data ──────────────────────────────────────────────────

    data class AirspaceData(
        val name: String,
        val type: String,
        val bottomAlt: Int,
        val topAlt: Int,
        val boundary: String,
    )

}
