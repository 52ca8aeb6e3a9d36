/*
 * Toggles a SID: choosing the already selected one sends an empty string, otherwise its name.
 */
package com.jalvilia.wedeck.android.plan

private class FlightPlanTabSidToggle(private val onSidChange: (String) -> Unit, private val name: String, private val selectedSid: String) : Function0<Unit> {
    override fun invoke() { onSidChange(if (name == selectedSid) "" else name) }
}
