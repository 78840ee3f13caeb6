/*
 * Builds the pet screen and routes care actions to the 3D Kin. `SidekinApp` remembers one
 * `KinState` and hands it to the header, stage, needs panel and care buttons. A button tap calls
 * `KinState.give`, which changes a need level, `mood` and `bounce`. Those reads then recompose the
 * header label and the bars, restart the timer that clears the mood bubble, and restart the effect
 * that switches the renderer's animation clip. `KinStage` builds its `KinRenderer` inside the
 * `AndroidView` factory: `create`, then `loadModel`, then `resume`. It then publishes the renderer
 * through state so the bounce effect and the disposer can reach it.
 */
package online.telderia.sidekin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.util.Log
import android.view.SurfaceView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge content draws under the system bars, so the main column adds status and
        // navigation bar padding.
        enableEdgeToEdge()
        setContent {
            SidekinApp()
        }
    }
}

/**
 * ARGB colours at full alpha; `Leaf`, `Tide` and `Sunny` are internal because `Need` uses them as
 * meter tints.
 */
private val Cream = Color(0xFFF5E9DA)
private val CreamDeep = Color(0xFFEBD9C4)
private val Ink = Color(0xFF3A322B)
private val InkSoft = Color(0xFF7A6B5D)
internal val Leaf = Color(0xFF4E9B4E)
internal val Tide = Color(0xFF2E8FA8)
internal val Sunny = Color(0xFFE0B32B)
private val Blush = Color(0xFFD98A7A)

@Composable
fun SidekinApp() {
    // `remember` keeps one `KinState` across recompositions, but not across activity recreation,
    // so need levels reset to their starting values then.
    val kin = remember { KinState() }

    // Clear the mood bubble a few seconds after it appears.
    LaunchedEffect(kin.mood, kin.bounce) {
        if (kin.mood.isNotEmpty()) {
            delay(2600)
            kin.mood = ""
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Cream, CreamDeep))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Header(kin.happiness)
            Spacer(Modifier.height(6.dp))

            // Floating mood bubble.
            Box(Modifier.height(44.dp), contentAlignment = Alignment.Center) {
                if (kin.mood.isNotEmpty()) {
                    SpeechBubble(kin.mood)
                }
            }

            // ── The Kin ─────────────────────────────────────────────────────
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The weighted box gives the stage all height left after the fixed-size rows.
                KinStage(kin)
            }
            Text("drag to spin", color = InkSoft, fontSize = 11.sp)

            // ── Needs bars ──────────────────────────────────────────────────
            Spacer(Modifier.height(8.dp))
            NeedsPanel(kin)

            // ── Care actions ────────────────────────────────────────────────
            Spacer(Modifier.height(14.dp))
            CareButtons(kin)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun Header(happiness: Float) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("MISTY", color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        Spacer(Modifier.height(2.dp))
        // The thresholds are strict: the starting levels average (0.62+0.48+0.71+0.35)/4 = 0.54,
        // giving "could use some attention", and exactly 0.8 still reads "content".
        Text(
            when {
                happiness > 0.8f -> "thriving"
                happiness > 0.6f -> "content"
                happiness > 0.4f -> "could use some attention"
                else -> "a bit scruffy"
            },
            color = InkSoft, fontSize = 13.sp, letterSpacing = 0.5.sp,
        )
    }
}

@Composable
private fun KinStage(kin: KinState) {
    // A non-empty status shows the overlay box; it starts with the loading text until the factory
    // finishes.
    var status by remember { mutableStateOf("loading kin...") }
    // The `MutableState` object itself is kept so `KinStageDisposable` can null it; `renderer`
    // delegates to the same state.
    val rendererState = remember { mutableStateOf<KinRenderer?>(null) }
    var renderer by rendererState
    val lifecycle = LocalLifecycleOwner.current

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The factory runs when the view is created. A load failure is caught and shown, yet
        // `resume` still starts the frame loop, whose callback returns early while the renderer is
        // not ready.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val surfaceView = SurfaceView(ctx)
                val r = KinRenderer(ctx, surfaceView)
                r.create()
                try {
                    // The returned clip count is only logged.
                    val clips = r.loadModel("models/emberkit.glb")
                    // The model is rendered with its own vertex colours.
                    val tintResult = "own vertex colours"
                    Log.i("Sidekin", "clips=$clips tint=$tintResult")
                    // A successful load leaves the status empty, which hides the overlay.
                    status = if (tintResult.startsWith("TINT FAILED")) tintResult else ""
                } catch (e: Throwable) {
                    status = "kin failed to load: ${e.message}"
                }
                r.resume()
                renderer = r
                surfaceView
            },
        )

        // On each bounce, play animation 2 for a moment, then go back to animation 0.
        LaunchedEffect(kin.bounce) {
            // Returns early while no renderer exists, before the factory runs or after disposal.
            val r = renderer ?: return@LaunchedEffect
            // `bounce` starts at 0, so nothing plays at first composition.
            if (kin.bounce == 0L) return@LaunchedEffect
            // The renderer clamps this index to the clip count, so a model with two clips plays
            // clip 1.
            r.animationIndex = 2
            // A new tap changes `bounce`, which cancels this delay, so clip 2 keeps playing until
            // 2.2 s after the last tap.
            delay(2200)
            r.animationIndex = 0
        }
        // When this leaves composition the renderer is paused and destroyed, and the cleared
        // reference makes later bounce effects return early.
        DisposableEffect(lifecycle) { KinStageDisposable(rendererState) }

        if (status.isNotEmpty()) {
            Box(
                Modifier.align(Alignment.Center)
                    .clip(RoundedCornerShape(14.dp)).background(Blush)
                    .padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart,
            ) { Text(status, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun SpeechBubble(text: String) {
    Box(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.94f))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center) }
}

@Composable
private fun NeedsPanel(kin: KinState) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (need in Need.entries) {
            // A need absent from the map shows as an empty bar.
            val target = kin.values[need] ?: 0f
            // Each bar eases to its new level over 620 ms; the calls stay in a stable order
            // because `Need.entries` is fixed.
            val animated by animateFloatAsState(
                targetValue = target,
                animationSpec = tween(620, easing = FastOutSlowInEasing),
                label = need.label,
            )
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(need.label, modifier = Modifier.width(62.dp), color = InkSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Box(
                    Modifier.weight(1f).height(10.dp).clip(CircleShape).background(Color(0x1A3A322B)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(animated.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .background(need.tint),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Shows the animated value truncated to a percentage, so 0.62 reads 62.
                Text("${(animated * 100).toInt()}", modifier = Modifier.width(28.dp), color = InkSoft, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun CareButtons(kin: KinState) {
    // Each tap picks a line at random; a repeated line still triggers a bounce.
    val fedLines = listOf("mmm!", "more please", "tasty", "purrr")
    val cleanLines = listOf("so fresh", "much better", "shiny!", "ahh")
    val playLines = listOf("again! again!", "wheee", "got it!", "this is the best")
    val sleepLines = listOf("zzz...", "just a nap", "so cosy", "goodnight")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Feeding from 0.62 gives 0.84; a second tap gives 1.06, which `give` caps to 1.0.
        CareButton("Feed", Sunny, Modifier.weight(1f)) { kin.give(Need.FED, delta = 0.22f, line = fedLines.random()) }
        CareButton("Clean", Tide, Modifier.weight(1f)) { kin.give(Need.CLEAN, delta = 0.26f, line = cleanLines.random()) }
        CareButton("Play", Leaf, Modifier.weight(1f)) { kin.give(Need.PLAYED, delta = 0.24f, line = playLines.random()) }
        // Uses the same colour literal as `Need.RESTED`'s tint.
        CareButton("Sleep", Color(0xFF9B8FC4), Modifier.weight(1f)) { kin.give(Need.RESTED, delta = 0.28f, line = sleepLines.random()) }
    }
}

@Composable
private fun CareButton(
    label: String, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // A tap sets `pressed`, the spring squeezes the button to 0.93, and after 120 ms the effect
    // resets `pressed` so it springs back to full size.
    var pressed by remember { mutableStateOf(false) }
    val pressScale by animateFloatAsState(
        if (pressed) 0.93f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
        ),
        label = "press",
    )
    LaunchedEffect(pressed) { if (pressed) { delay(120); pressed = false } }
    Box(
        modifier
            .height(54.dp)
            .scale(pressScale)
            .clip(RoundedCornerShape(16.dp))
            .background(tint)
            .clickable { pressed = true; onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
