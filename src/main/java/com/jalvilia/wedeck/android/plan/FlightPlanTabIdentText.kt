/*
 * Shows the held ident as Material 3 Text at 11 sp in a monospace font, as a composable lambda.
 */
package com.jalvilia.wedeck.android.plan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

private class FlightPlanTabIdentText(private val ident: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(ident, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
