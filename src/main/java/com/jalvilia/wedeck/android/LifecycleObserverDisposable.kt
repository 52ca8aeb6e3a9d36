/*
 * Wraps a lifecycle observer as a Compose effect result, so that disposing the effect removes the
 * observer from its owner's lifecycle.
 */
package com.jalvilia.wedeck.android

class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
