package com.jalvilia.wedeck.android.navdata

class ProcLegSeqComparator2 : Comparator<NavdataProvider.ProcLeg> {
    override fun compare(a: NavdataProvider.ProcLeg, b: NavdataProvider.ProcLeg): Int {
        // Ascending seq, the same rule as ProcLegSeqComparator; equal seqs tie.
        return compareValues(a.seq, b.seq)
    }
}
