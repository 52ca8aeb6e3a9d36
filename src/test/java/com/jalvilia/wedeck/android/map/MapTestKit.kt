/*
 * Helpers for reading what osmdroid overlays draw. RecCanvas swallows selected draw calls into
 * lists, record() renders an overlay once onto a fresh RecCanvas, and overlay() and findMapView()
 * locate overlays and the MapView.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Canvas that records the texts and lines an overlay draws (in the canvas' current local coordinates). */
internal class RecCanvas : Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
    /**
     * Only these four calls are captured; every other draw call still goes to the 800×800 backing
     * bitmap.
     */
    val texts = mutableListOf<String>()
    val lines = mutableListOf<FloatArray>()
    val colors = mutableListOf<Int>()
    /**
     * Only a count: centre, radius and paint are dropped.
     */
    var circles = 0
    override fun drawColor(color: Int) { colors += color }
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles++ }
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
        lines += floatArrayOf(startX, startY, stopX, stopY)
    }
}

/**
 * Draws once with shadow false; each call returns a new canvas, so counts never carry over between
 * calls.
 */
internal fun Overlay.record(mapView: MapView) = RecCanvas().also { draw(it, mapView, false) }

/**
 * Returns the first overlay of type T in list order, or null.
 */
internal inline fun <reified T> MapView.overlay(): T? = overlays.filterIsInstance<T>().firstOrNull()

/**
 * Depth-first search of the view tree that returns the first MapView it meets.
 */
internal fun View.findMapView(): MapView? = when (this) {
    is MapView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findMapView() }
    else -> null
}
