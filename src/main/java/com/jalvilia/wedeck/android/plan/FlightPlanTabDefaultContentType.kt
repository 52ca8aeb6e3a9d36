/*
 * Provides a single Function1 object that returns null for any argument.
 */
package com.jalvilia.wedeck.android.plan

object FlightPlanTabDefaultContentType : Function1<Any, Nothing?> {
    /**
     * Ignores its argument and always returns null, whatever item it gets.
     */
    override fun invoke(it: Any) = null
}
