package com.jalvilia.wedeck.android.navdata

class ProcLegSeqComparator4 : Comparator<NavdataProvider.ProcLeg> {
    override fun compare(a: NavdataProvider.ProcLeg, b: NavdataProvider.ProcLeg): Int {
        // Sorts legs by seq, smallest first; duplicate seqs compare equal.
        return compareValues(a.seq, b.seq)
    }
}
