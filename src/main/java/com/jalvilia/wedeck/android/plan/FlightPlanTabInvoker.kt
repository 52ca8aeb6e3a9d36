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
    val navdataProvider: NavdataProvider,
    val onlineNavProvider: OnlineNavProvider,
    val departure: TextFieldValue,
    val arrival: TextFieldValue,
    val callsign: String,
    val aircraftType: String,
    val alternate: String,
    val remarks: String,
    val route: String,
    val planResult: PlanResultUi,
    val sids: List<*>,
    val stars: List<*>,
    val appchs: List<*>,
    val runways: List<*>,
    val waypoints: List<*>,
    val onEvent0: Function1<*, *>,
    val onEvent1: Function1<*, *>,
    val onEvent2: Function1<*, *>,
    val onEvent3: Function1<*, *>,
    val onEvent4: Function1<*, *>,
    val onEvent5: Function1<*, *>,
    val onEvent6: Function1<*, *>,
    val onEvent7: Function1<*, *>,
    val onEvent8: Function1<*, *>,
    val onEvent9: Function1<*, *>,
    val onEvent10: Function1<*, *>,
    val onEvent11: Function1<*, *>,
    val onEvent12: Function1<*, *>,
    val onEvent13: Function1<*, *>,
    val mode: Int,
    val tab: Int,
    val page: Int,
    val selection: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 run FlightPlanTab as a composable lambda; mode, tab, page and selection (the
     * compiler's change/default flags) are not passed on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: Composer,
        p2: Int,
    ): Unit = (@Composable { FlightPlanTab(navdataProvider, onlineNavProvider, departure, arrival, callsign, aircraftType, alternate, remarks, route, planResult, sids as List<Pair<String, String>>, stars as List<Pair<String, String>>, appchs as List<String>, runways as List<String>, waypoints as List<String>, onEvent0 as (TextFieldValue) -> Unit, onEvent1 as (TextFieldValue) -> Unit, onEvent2 as (String) -> Unit, onEvent3 as (String) -> Unit, onEvent4 as (String) -> Unit, onEvent5 as (String) -> Unit, onEvent6 as (String) -> Unit, onEvent7 as (PlanResultUi) -> Unit, onEvent8 as (List<Pair<String, String>>) -> Unit, onEvent9 as (List<Pair<String, String>>) -> Unit, onEvent10 as (List<String>) -> Unit, onEvent11 as (List<String>) -> Unit, onEvent12 as (List<String>) -> Unit, onEvent13 as (PlanResultUi) -> Unit) } as (Composer, Int) -> Unit)(p1, p2)
}
