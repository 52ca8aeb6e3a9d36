package com.jalvilia.wedeck.android.map

/** 图层开关 (导航默认值同 NavdataOverlay). */
data class LayerState(
  val showAirports: Boolean = true,
  val showRunways: Boolean = true,
  val showVorDme: Boolean = true,
  val showNdb: Boolean = true,
  val showWaypoints: Boolean = true,
  val showWaypointsTerminal: Boolean = true,
  val showAirwaysHigh: Boolean = false,
  val showAirwaysLow: Boolean = false,
  val showIls: Boolean = false,
  val showAirspaces: Boolean = false,
  val showAircraft: Boolean = true,       // Agent 飞机
  val showNetworkPilots: Boolean = false, // 启停 FlightMap
  val showAdsb: Boolean = false,          // 启停 ADS-B
  val showTracks: Boolean = true,
  val showDataBlocks: Boolean = true,
  val showSpeedVectors: Boolean = true,
  val showSrp: Boolean = true,
)
