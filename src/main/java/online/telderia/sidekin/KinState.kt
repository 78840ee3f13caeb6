package online.telderia.sidekin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Need levels, the last thing the Kin said, and the time of its last bounce. */
internal class KinState {
    // Starting need levels (0 = empty, 1 = full).
    val values = mutableStateMapOf(
        Need.FED to 0.62f, Need.CLEAN to 0.48f, Need.RESTED to 0.71f, Need.PLAYED to 0.35f,
    )
    var mood by mutableStateOf("")      // what it just said
    var bounce by mutableStateOf(0L)    // time of the last bounce, in epoch millis

    fun give(need: Need, delta: Float, line: String) {
        // A missing need counts as 0. Only the top is capped: 0.62 + 0.5 gives 1.0, but a negative
        // delta can go below 0.
        values[need] = ((values[need] ?: 0f) + delta).coerceAtMost(1f)
        mood = line
        // Updated on every call, even when the need was already full.
        bounce = System.currentTimeMillis()
    }

    // Happiness is the plain average of the need levels.
    val happiness get() = values.values.average().toFloat()
}
