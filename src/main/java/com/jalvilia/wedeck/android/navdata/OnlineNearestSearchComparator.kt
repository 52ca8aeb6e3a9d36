package com.jalvilia.wedeck.android.navdata

class OnlineNearestSearchComparator : Comparator<NavdataProvider.NearestResult> {
    override fun compare(a: NavdataProvider.NearestResult, b: NavdataProvider.NearestResult): Int {
        // Same ordering as NearestSearchComparator: nearest first, equal distances tie.
        return compareValues(a.distanceNm, b.distanceNm)
    }
}
