/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package com.jalvilia.wedeck.android.plan

class FlightPlanTabItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
