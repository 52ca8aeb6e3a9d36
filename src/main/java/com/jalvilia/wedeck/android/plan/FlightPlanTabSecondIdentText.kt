package com.jalvilia.wedeck.android.plan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

private class FlightPlanTabSecondIdentText(private val ident: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Same styling as FlightPlanTabIdentText, so both identifiers render with matching
        // character widths.
        Text(ident, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
