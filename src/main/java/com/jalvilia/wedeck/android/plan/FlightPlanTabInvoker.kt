package com.jalvilia.wedeck.android.plan

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.input.TextFieldValue
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider

/**
 * Holds every argument FlightPlanTabContent needs so the call can run later as a (Composer, Int)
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
     * p1 and p2 are passed through unchanged as the last two arguments, after all stored fields.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ): Unit = FlightPlanTabContent(navdataProvider, onlineNavProvider, departure, arrival, callsign, aircraftType, alternate, remarks, route, planResult, sids, stars, appchs, runways, waypoints, onEvent0, onEvent1, onEvent2, onEvent3, onEvent4, onEvent5, onEvent6, onEvent7, onEvent8, onEvent9, onEvent10, onEvent11, onEvent12, onEvent13, mode, tab, page, selection, p1, p2)
}
