/*
 * Sends a fixed route-planning failure message to provider.onError; does nothing when it is unset.
 */
package com.jalvilia.wedeck.android.navdata

internal class FetchRouteErrorNotifier(
    private val provider: OnlineNavProvider
) {
    fun invoke() {
        provider.onError?.invoke("航路规划失败，请检查网络")
    }
}
