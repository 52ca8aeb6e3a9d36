/*
 * Toggles an approach: choosing the already selected one sends an empty string, otherwise its
 * name.
 */
package com.jalvilia.wedeck.android.plan

private class FlightPlanTabAppchToggle(private val onAppchChange: (String) -> Unit, private val name: String, private val selectedAppch: String) : Function0<Unit> {
    override fun invoke() { onAppchChange(if (name == selectedAppch) "" else name) }
}
