package com.jalvilia.wedeck.android.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.input.TextFieldValue
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider

/**
 * Holds every argument FlightPlanTab needs so the call can run later as a (Composer, Int)
 * function. The fields are forwarded in declaration order, so adding or reordering one means
 * changing the call below to match.
 */
class FlightPlanTabInvoker(
    val provider: NavdataProvider,
    val onlineNav: OnlineNavProvider,
    val originText: TextFieldValue,
    val destText: TextFieldValue,
    val selectedOriginRwy: String,
    val selectedDestRwy: String,
    val selectedSid: String,
    val selectedStar: String,
    val selectedAppch: String,
    val planResult: PlanResultUi,
    val originRunways: List<*>,
    val destRunways: List<*>,
    val sidNames: List<*>,
    val starNames: List<*>,
    val appchNames: List<*>,
    val onOriginTextChange: Function1<*, *>,
    val onDestTextChange: Function1<*, *>,
    val onOriginRwyChange: Function1<*, *>,
    val onDestRwyChange: Function1<*, *>,
    val onSidChange: Function1<*, *>,
    val onStarChange: Function1<*, *>,
    val onAppchChange: Function1<*, *>,
    val onPlanResultChange: Function1<*, *>,
    val onOriginRunwaysChange: Function1<*, *>,
    val onDestRunwaysChange: Function1<*, *>,
    val onSidNamesChange: Function1<*, *>,
    val onStarNamesChange: Function1<*, *>,
    val onAppchNamesChange: Function1<*, *>,
    val onPlanComputed: Function1<*, *>,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * composer and changed run FlightPlanTab as a composable lambda; the compiler's change and
     * default flags (changedFlags, changedFlags1, changedFlags2, defaultFlags) are not passed on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit = (@Composable { FlightPlanTab(provider, onlineNav, originText, destText, selectedOriginRwy, selectedDestRwy, selectedSid, selectedStar, selectedAppch, planResult, originRunways as List<Pair<String, String>>, destRunways as List<Pair<String, String>>, sidNames as List<String>, starNames as List<String>, appchNames as List<String>, onOriginTextChange as (TextFieldValue) -> Unit, onDestTextChange as (TextFieldValue) -> Unit, onOriginRwyChange as (String) -> Unit, onDestRwyChange as (String) -> Unit, onSidChange as (String) -> Unit, onStarChange as (String) -> Unit, onAppchChange as (String) -> Unit, onPlanResultChange as (PlanResultUi) -> Unit, onOriginRunwaysChange as (List<Pair<String, String>>) -> Unit, onDestRunwaysChange as (List<Pair<String, String>>) -> Unit, onSidNamesChange as (List<String>) -> Unit, onStarNamesChange as (List<String>) -> Unit, onAppchNamesChange as (List<String>) -> Unit, onPlanComputed as (PlanResultUi) -> Unit) } as (Composer, Int) -> Unit)(composer, changed)
}
