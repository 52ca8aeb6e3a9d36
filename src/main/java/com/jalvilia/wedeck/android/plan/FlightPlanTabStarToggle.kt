/*
 * Toggles a STAR: choosing the already selected one sends an empty string, otherwise its name.
 */
package com.jalvilia.wedeck.android.plan

private class FlightPlanTabStarToggle(private val onStarChange: (String) -> Unit, private val name: String, private val selectedStar: String) : Function0<Unit> {
    override fun invoke() { onStarChange(if (name == selectedStar) "" else name) }
}
