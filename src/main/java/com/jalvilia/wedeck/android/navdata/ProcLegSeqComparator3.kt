package com.jalvilia.wedeck.android.navdata

class ProcLegSeqComparator3 : Comparator<NavdataProvider.ProcLeg> {
    override fun compare(a: NavdataProvider.ProcLeg, b: NavdataProvider.ProcLeg): Int {
        // Lower seq sorts earlier; legs with identical seq values compare as 0.
        return compareValues(a.seq, b.seq)
    }
}
