/*
 * Checks Gcj02.wgs84ToGcj02 on both sides of its box. A Beijing point must move to a fixed shifted
 * position within 1e-6 degrees, and points outside the box must come back exactly, with zero
 * tolerance.
 */
package com.jalvilia.wedeck.android.map

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class Gcj02Test {
    @Test fun shiftsInsideChinaOnly() {
        // Beijing: about 150 m north and 520 m east.
        assertArrayEquals(doubleArrayOf(39.916404, 116.410244), Gcj02.wgs84ToGcj02(39.915, 116.404), 1e-6)
        // Outside the box (Tokyo east of 137.8347°E, London, near the equator) nothing moves.
        for (p in listOf(doubleArrayOf(35.68, 139.76), doubleArrayOf(51.47, -0.45), doubleArrayOf(0.5, 110.0)))
            assertArrayEquals(p, Gcj02.wgs84ToGcj02(p[0], p[1]), 0.0)
    }
}
