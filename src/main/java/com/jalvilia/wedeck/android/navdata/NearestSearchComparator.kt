/*
 * Orders nearest-search results by ascending distanceNm, nearest first.
 */
package com.jalvilia.wedeck.android.navdata

class NearestSearchComparator : Comparator<NavdataProvider.NearestResult> {
    override fun compare(a: NavdataProvider.NearestResult, b: NavdataProvider.NearestResult): Int {
        // Equal distances compare as zero, so a stable sort keeps their input order.
        return compareValues(a.distanceNm, b.distanceNm)
    }
}
