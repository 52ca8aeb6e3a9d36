/*
 * Holds a process-wide base-map mode and sets up an osmdroid MapView to match it. The blank modes
 * (Dark, Light) use an empty tile source with downloads off and a solid ColorFillOverlay at the
 * bottom of the overlay stack; the other modes fetch remote tiles. setMapTileSource switches an
 * existing view and records the mode. OsmMapCompose reads that mode once, when it builds its view,
 * then creates an OsmMapManager, passes both out through callbacks and destroys the manager on
 * disposal.
 */
package com.jalvilia.wedeck.android.map

import android.content.Context
import android.graphics.Color
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.views.MapView

// A blank tile source so the map's background colour shows through.
private val BLANK_TILE_SOURCE = XYTileSource(
  "blank", 0, 18, 256, "png", emptyArray(),
)

// 高德路网底图 (GCJ-02) — 用于街道模式
private val AMapStreetTileSource = object : XYTileSource(
  "AMapStreet", 0, 18, 256, ".png",
  arrayOf(
    "https://webrd01.is.autonavi.com",
    "https://webrd02.is.autonavi.com",
    "https://webrd03.is.autonavi.com",
    "https://webrd04.is.autonavi.com",
  ),
) {
  override fun getTileURLString(pTile: Long): String {
    val x = org.osmdroid.util.MapTileIndex.getX(pTile)
    val y = org.osmdroid.util.MapTileIndex.getY(pTile)
    val z = org.osmdroid.util.MapTileIndex.getZoom(pTile)
    // Spreads requests over four hosts with (x + y) % 4 + 1, always 1 to 4; x=3, y=6 gives 9 % 4 +
    // 1 = 2.
    val s = (x + y) % 4 + 1
    return "https://webrd0$s.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=7&x=$x&y=$y&z=$z"
  }
}

// 高德卫星底图 (GCJ-02) — 用于卫星模式
private val AMapSatTileSource = object : XYTileSource(
  "AMapSatellite", 0, 18, 256, ".png",
  arrayOf(
    "https://webst01.is.autonavi.com",
    "https://webst02.is.autonavi.com",
    "https://webst03.is.autonavi.com",
    "https://webst04.is.autonavi.com",
  ),
) {
  override fun getTileURLString(pTile: Long): String {
    val x = org.osmdroid.util.MapTileIndex.getX(pTile)
    val y = org.osmdroid.util.MapTileIndex.getY(pTile)
    val z = org.osmdroid.util.MapTileIndex.getZoom(pTile)
    // Same host rotation as the street source: x=5, y=5 gives 10 % 4 + 1 = 3.
    val s = (x + y) % 4 + 1
    return "https://webst0$s.is.autonavi.com/appmaptile?style=6&x=$x&y=$y&z=$z"
  }
}

// Currently selected base-map mode
var currentMapType: MapTileType = MapTileType.Dark
val AMapStreet = MapTileType.Street
val AMapSatellite = MapTileType.Satellite

/**
 * Only Satellite maps to the satellite source; every other mode, Dark and Light included, yields
 * the street source, though the blank modes never install it.
 */
val currentTileSource: XYTileSource
  get() = when (currentMapType) {
    MapTileType.Satellite -> AMapSatTileSource
    else -> AMapStreetTileSource
  }

/**
 * 切换到新的底图类型: 移除旧 ColorFillOverlay, 应用新tile源
 */
fun setMapTileSource(mapView: MapView?, type: MapTileType) {
  // The mode is stored before the null check, so a call with no view still decides how the
  // composable sets up the next view it creates.
  currentMapType = type
  if (mapView == null) return
  // Remove any existing ColorFillOverlay
  mapView.overlays.removeAll { it is ColorFillOverlay }
  when (type) {
    MapTileType.Dark -> {
      mapView.setUseDataConnection(false)
      // Drops cached tiles from the previous source before the blank source takes over.
      mapView.tileProvider.clearTileCache()
      mapView.setTileSource(BLANK_TILE_SOURCE)
      // Index 0 puts the fill beneath every other overlay.
      mapView.overlays.add(0, ColorFillOverlay(Color.rgb(20, 30, 48)))
    }
    MapTileType.Light -> {
      mapView.setUseDataConnection(false)
      mapView.tileProvider.clearTileCache()
      mapView.setTileSource(BLANK_TILE_SOURCE)
      mapView.overlays.add(0, ColorFillOverlay(Color.rgb(235, 240, 248)))
    }
    else -> {
      // This path does not clear the tile cache.
      mapView.setUseDataConnection(true)
      mapView.setTileSource(currentTileSource)
    }
  }
  // Forces a redraw so the new source or fill shows at once.
  mapView.invalidate()
}

/**
 * [navdataDbPath]: path to the navdata database; relative paths resolve against the app filesDir.
 * When non-null, initializes navdata.
 * [onMapViewCreated] gives early access to the MapView.
 */
@Composable
fun OsmMapCompose(
  modifier: Modifier = Modifier,
  navdataDbPath: String? = null,
  onlineNav: OnlineNavProvider? = null,
  navScope: CoroutineScope? = null,
  onMapReady: (OsmMapManager) -> Unit = {},
  onMapViewCreated: (MapView) -> Unit = {},
) {
  val context = LocalContext.current
  var mapManager by remember { mutableStateOf<OsmMapManager?>(null) }
  var mapViewRef by remember { mutableStateOf<MapView?>(null) }


  // Keyed on Unit, so the dispose block runs once, when the composable leaves composition; a null
  // manager is skipped.
  DisposableEffect(Unit) {
    onDispose { mapManager?.onDestroy() }
  }

  // The factory runs only when the view is created, so later changes to currentMapType are not
  // applied here; they need setMapTileSource.
  AndroidView(
    factory = { ctx ->
      // Initialize osmdroid with SharedPreferences-based config
      Configuration.getInstance().load(
        ctx, ctx.getSharedPreferences("osmdroid", 0)
      )
      Configuration.getInstance().userAgentValue = "GarmeTia/1.0"

      MapView(ctx).apply {
        // Dark/Light: blank tile source so the background colour shows through
        if (currentMapType == MapTileType.Dark || currentMapType == MapTileType.Light) {
          setTileSource(BLANK_TILE_SOURCE)
          setUseDataConnection(false)
        } else {
          setTileSource(currentTileSource)
          setUseDataConnection(true)
        }
        setMultiTouchControls(true)
        // Solid fill layer and background colour for the blank modes
        val bgColor = when (currentMapType) {
          MapTileType.Dark -> { overlays.add(0, ColorFillOverlay(Color.rgb(20, 30, 48))); Color.rgb(20, 30, 48) }
          MapTileType.Light -> { overlays.add(0, ColorFillOverlay(Color.rgb(235, 240, 248))); Color.rgb(235, 240, 248) }
          else -> 0
        }
        // Remote modes get 0, a fully transparent background.
        setBackgroundColor(bgColor)
      }.also { mapView ->
        val mgr = OsmMapManager(mapView)
        if (navdataDbPath != null) {
          // Absolute paths are kept as given; a relative one such as "x.db" becomes a file of that
          // name under filesDir.
          val path = if (navdataDbPath.startsWith("/")) navdataDbPath
            else context.filesDir.resolve(navdataDbPath).absolutePath
          Log.i("OsmMapCompose", "Navdata DB path: $path")
          mgr.initNavdata(path, onlineNav, navScope)
          // The offset is on only for the remote-tile modes, whose sources the comments above mark
          // as GCJ-02, and off for Dark and Light.
          mgr.setNavGcjOffset(currentMapType != MapTileType.Dark && currentMapType != MapTileType.Light)
        }
        mapManager = mgr
        mapViewRef = mapView
        // Both callbacks run synchronously inside the factory, the MapView callback first and then
        // the manager callback.
        onMapViewCreated(mapView)
        onMapReady(mgr)
      }
    },
    modifier = modifier,
  )
}
