package online.telderia.sidekin

import androidx.compose.ui.graphics.Color

/** The needs a Kin tracks, each with a display label and a meter tint. */
enum class Need(val label: String, val tint: Color) {
    /**
     * The declaration order sets ordinal() and the order of entries.
     */
    FED("Fed", Sunny), CLEAN("Clean", Tide),
    RESTED("Rested", Color(0xFF9B8FC4)),
    PLAYED("Played", Leaf),
}
