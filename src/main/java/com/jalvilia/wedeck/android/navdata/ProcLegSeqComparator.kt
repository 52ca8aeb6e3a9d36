/*
 * Orders procedure legs by ascending seq, putting them in sequence order.
 */
package com.jalvilia.wedeck.android.navdata

class ProcLegSeqComparator : Comparator<NavdataProvider.ProcLeg> {
    override fun compare(a: NavdataProvider.ProcLeg, b: NavdataProvider.ProcLeg): Int {
        return compareValues(a.seq, b.seq)
    }
}
