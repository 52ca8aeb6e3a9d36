/*
 * Converts WGS-84 coordinates to the GCJ-02 offset grid so overlays line up with base-map tiles
 * that use it; plot applies the shift only when asked. The conversion first computes raw offsets
 * from polynomial and sine terms around a fixed centre. It then scales those offsets from
 * distances to degrees on the ellipsoid given by A and EE.
 */
package com.jalvilia.wedeck.android.map

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 → GCJ-02 (中国地图偏移). 国内底图 (高德) 使用 GCJ-02; 中国范围以外坐标不变.
 */
object Gcj02 {
  private const val A = 6378245.0                 // Krasovsky 1940 长半轴
  private const val EE = 0.00669342162296594323   // 第一偏心率平方

  /** 返回 [lat, lon]. */
  fun wgs84ToGcj02(lat: Double, lon: Double): DoubleArray {
    // Points outside this longitude/latitude box are returned unshifted.
    if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return doubleArrayOf(lat, lon)
    // Offsets are built around lon 105, lat 35. At that point x = y = 0 and every sine term is 0,
    // so the raw offsets are dLat = -100 and dLon = 300.
    val x = lon - 105.0; val y = lat - 35.0
    var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
    var dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
    val common = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    dLat += common + (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
      (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
    dLon += common + (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
      (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    val radLat = lat / 180.0 * PI
    val magic = 1 - EE * sin(radLat) * sin(radLat)
    val sqrtMagic = sqrt(magic)
    // dLat is divided by the meridian radius of curvature, and dLon by the parallel radius (which
    // shrinks with cos lat), turning distances into degrees.
    dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
    dLon = dLon * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
    return doubleArrayOf(lat + dLat, lon + dLon)
  }

  /** [lat, lon] as an overlay draws it: shifted to GCJ-02 when [shift] (the base map's tiles use it), else unchanged. */
  fun plot(lat: Double, lon: Double, shift: Boolean): DoubleArray =
    if (shift) wgs84ToGcj02(lat, lon) else doubleArrayOf(lat, lon)
}
