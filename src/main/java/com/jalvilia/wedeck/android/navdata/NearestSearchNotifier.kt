/*
 * Hands a prepared nearest-result list to provider.onNearestResults; nothing happens if that
 * callback is null.
 */
package com.jalvilia.wedeck.android.navdata

internal class NearestSearchNotifier(
    private val provider: OnlineNavProvider,
    private val sorted: List<NavdataProvider.NearestResult>
) {
    fun invoke() {
        provider.onNearestResults?.invoke(sorted)
    }
}
