/*
 * Ties an update manager's lifetime to a Compose effect by calling its destroy on disposal.
 */
package com.jalvilia.wedeck.android

import com.jalvilia.wedeck.android.update.UpdateManager

class UpdateManagerDisposable(
    private val updateManager: UpdateManager
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        updateManager.destroy()
    }
}
