/*
 * Maps an index to the key of items[index]; out-of-range indexes throw.
 */
package com.jalvilia.wedeck.android.plan

class FlightPlanTabItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
