/*
 * Fills the whole map view with one fixed colour on the non-shadow pass, covering anything drawn
 * beneath it.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Canvas
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * 纯色填充 overlay — 填满整个地图视图。
 */
class ColorFillOverlay(private val color: Int) : Overlay() {
    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (!shadow) {
            canvas.drawColor(color)
        }
    }
}
