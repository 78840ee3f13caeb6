package online.telderia.sidekin

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Stops and releases the stage's renderer when the stage leaves composition. */
class KinStageDisposable(
    private val rendererState: MutableState<KinRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both calls are skipped when the state holds null. The renderer reference is then cleared.
        rendererState.value?.pause()
        rendererState.value?.destroy()
        rendererState.value = null
    }
}
