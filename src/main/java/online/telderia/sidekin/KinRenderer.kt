package online.telderia.sidekin

import android.annotation.SuppressLint
import android.content.Context
import android.view.Choreographer
import android.view.SurfaceView
import com.google.android.filament.Colors
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Filament glTF viewer for the Kin model. Owns the frame loop, the lighting
 * and the camera; Filament's [ModelViewer] does the rendering and animation
 * playback. The surface is translucent so the Compose UI behind it shows through.
 */
class KinRenderer(
    private val context: Context,
    private val surfaceView: SurfaceView,
) {

    private lateinit var modelViewer: ModelViewer
    private val choreographer = Choreographer.getInstance()
    private var startNanos = 0L
    private var ready = false
    private var animationCount = 0

    /** Index of the glTF animation clip to play. */
    var animationIndex = 0

    /** Last requested body tint, re-applied once the model is loaded. */
    private var tint: FloatArray? = null

    @SuppressLint("ClickableViewAccessibility")
    fun create() {
        // Must run before any other method; modelViewer is lateinit.
        modelViewer = ModelViewer(surfaceView)
        surfaceView.setOnTouchListener { _, event ->
            modelViewer.onTouchEvent(event)
            // Returning true consumes every touch, so views beneath the surface get none.
            true
        }

        // --- Transparent background ---
        modelViewer.scene.skybox = null

        // Use TRANSLUCENT blend mode so the background Compose UI bleeds
        // through behind the model.
        modelViewer.view.blendMode = com.google.android.filament.View.BlendMode.TRANSLUCENT

        // The clear colour has zero alpha, so with TRANSLUCENT blending only the model's pixels
        // are opaque.
        modelViewer.renderer.clearOptions = modelViewer.renderer.clearOptions.apply {
            clear = true
            clearColor = floatArrayOf(0f, 0f, 0f, 0f) // Clear to transparent
        }

        // Puts the surface above the window. With the translucent format, the UI shows through
        // wherever alpha is 0.
        surfaceView.setZOrderOnTop(true)
        surfaceView.holder.setFormat(android.graphics.PixelFormat.TRANSLUCENT)

        // Sharp, clean rendering
        modelViewer.view.antiAliasing = com.google.android.filament.View.AntiAliasing.FXAA
        modelViewer.view.dynamicResolutionOptions = com.google.android.filament.View.DynamicResolutionOptions().apply {
            enabled = true
            quality = com.google.android.filament.View.QualityLevel.MEDIUM
        }

        // Subtle screen-space ambient occlusion.
        modelViewer.view.ambientOcclusionOptions = com.google.android.filament.View.AmbientOcclusionOptions().apply {
            enabled = true
            radius = 0.22f
            intensity = 1.15f
            quality = com.google.android.filament.View.QualityLevel.LOW
        }

        modelViewer.view.bloomOptions = com.google.android.filament.View.BloomOptions().apply {
            enabled = false
        }

        addLighting()
    }

    /** Converts an sRGB-encoded channel (0..1) to linear-light. */
    private fun srgbToLinear(c: Float): Float =
        if (c <= 0.04045f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()

    private fun addLighting() {
        val engine = modelViewer.engine

        // 1. Image-based lighting: near-white ambient light from 3 bands of
        // spherical harmonics.
        val iblIntensity = 21_000f
        // Three bands give 9 coefficients, each an RGB triple, so irradiance(3, ...) needs 27
        // floats. Only the first three triples are non-zero.
        val iblSH = floatArrayOf(
            1.15f, 1.12f, 1.06f,
            0.10f, 0.10f, 0.11f,
            0.02f, 0.02f, 0.02f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f,
        )
        val indirectLight = IndirectLight.Builder()
            .irradiance(3, iblSH)
            .intensity(iblIntensity)
            .build(engine)
        modelViewer.scene.indirectLight = indirectLight

        // --- 2. BOUNCE LIGHT ---
        // Dim, warm light shining upward; casts no shadows.
        val bounceLight = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.00f, 0.96f, 0.90f)
            .intensity(7_000f)
            .direction(0.10f, 0.95f, 0.20f)
            .castShadows(false)
            .build(engine, bounceLight)
        // A light entity lights nothing until it is added to the scene.
        modelViewer.scene.addEntity(bounceLight)

        // --- 3. KEY LIGHT (the dominant, shadow-casting source) ---
        val sunColor = Colors.cct(6200f)
        val keyLight = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(sunColor[0], sunColor[1], sunColor[2])
            .intensity(38_000f)
            .direction(-0.08f, -0.62f, -0.85f)
            .castShadows(true)
            .build(engine, keyLight)
        modelViewer.scene.addEntity(keyLight)

        // --- 4. SOFT FILL LIGHT ---
        // Just enough to open up the shadow side.
        val fillLight = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(0.95f, 0.94f, 1.0f)
            .intensity(11_000f)
            .direction(0.1f, -0.3f, 0.8f)
            .castShadows(false)
            .build(engine, fillLight)
        modelViewer.scene.addEntity(fillLight)
    }

    /**
     * Load a `.glb` from the APK assets, normalize it to the unit cube and
     * scale it to fit. Re-applies a pending tint. Returns the animation count.
     */
    @Throws(IOException::class)
    fun loadModel(assetPath: String): Int {
        val buffer = context.assets.open(assetPath).use { stream ->
            val bytes = stream.readBytes()
            // Filament reads glTF data from a direct buffer. put() leaves the position at the end,
            // so rewind() sets it back to 0 for the reader.
            ByteBuffer.allocateDirect(bytes.size).apply {
                put(bytes)
                rewind()
            }
        }
        modelViewer.loadModelGlb(buffer)
        
        // Use the library's standard normalization
        modelViewer.transformToUnitCube()
        frameForAnyRotation()
        
        animationCount = modelViewer.animator?.animationCount ?: 0
        // Set only after the asset is loaded; the frame loop and applyTint do nothing until then.
        ready = true
        // Applies a tint requested before loading finished.
        tint?.let { applyTint(it[0], it[1], it[2]) }
        return animationCount
    }

    /**
     * Set the camera's focal length and apply one uniform FIT scale to the
     * asset's root transform, without any translation.
     */
    private fun frameForAnyRotation() {
        // With no loaded asset, neither the focal length nor the scale is applied.
        val entity = modelViewer.asset?.root ?: return
        val tm = modelViewer.engine.transformManager
        
        modelViewer.setCameraFocalLength(KIN_FOCAL_MM)
        
        val inst = tm.getInstance(entity)
        val current = FloatArray(16)
        tm.getTransform(inst, current)

        // Uniform scale, post-multiplied onto the current root transform.
        val w = KIN_FIT_SCALE
        val fit = floatArrayOf(
            w, 0f, 0f, 0f,
            0f, w, 0f, 0f,
            0f, 0f, w, 0f,
            0f, 0f, 0f, 1f
        )
        // The fit column (0, 0, 0, 1) leaves the translation column of current unchanged; only the
        // upper 3x3 is scaled by w.
        tm.setTransform(inst, multiply(current, fit))
    }

    /** Multiplies two column-major 4x4 matrices (a * b). */
    private fun multiply(a: FloatArray, b: FloatArray): FloatArray {
        val r = FloatArray(16)
        for (i in 0..3) for (j in 0..3) {
            var s = 0f
            // Column-major: element (row j, column i) lives at i * 4 + j. Each result entry is the
            // dot product of row j of a and column i of b.
            for (k in 0..3) s += a[k * 4 + j] * b[i * 4 + k]
            r[i * 4 + j] = s
        }
        return r
    }

    fun animationName(index: Int): String? {
        val a = modelViewer.animator ?: return null
        return if (index < a.animationCount) a.getAnimationName(index) else null
    }

    /**
     * Tint the model's whole body by setting `baseColorFactor` on every
     * renderable primitive. Returns a status message.
     */
    fun applyTint(r: Float, g: Float, b: Float): String {
        // Stored before the ready check, so an early tint is kept and loadModel() applies it
        // later.
        tint = floatArrayOf(r, g, b)
        if (!ready) return "not ready"
        val mvAsset = modelViewer.asset ?: return "no asset"
        val rm = modelViewer.engine.renderableManager
        var done = 0
        var lastErr = ""
        for (e in mvAsset.entities) {
            val ri = rm.getInstance(e)
            // Instance 0 means the entity has no renderable component.
            if (ri == 0) continue
            for (p in 0 until rm.getPrimitiveCount(ri)) {
                val mi = rm.getMaterialInstanceAt(ri, p)
                // Example: sRGB 0.5 becomes about 0.214 linear. Materials without baseColorFactor
                // throw; they are skipped and only the last error is reported.
                try {
                    // The tint is given in sRGB; material parameters are linear.
                    mi.setParameter("baseColorFactor",
                        srgbToLinear(r), srgbToLinear(g), srgbToLinear(b), 1f)
                    done++
                } catch (ex: Throwable) {
                    lastErr = ex.message ?: ex.javaClass.simpleName
                }
            }
        }
        // Counts as success if even one primitive took the tint.
        return if (done > 0) "tinted $done primitive(s)" else "TINT FAILED: $lastErr"
    }

    /** Start the frame loop. */
    fun resume() = choreographer.postFrameCallback(frameCallback)

    /** Stop the frame loop. */
    fun pause() = choreographer.removeFrameCallback(frameCallback)

    /** Stop the frame loop and release the loaded model. */
    fun destroy() {
        choreographer.removeFrameCallback(frameCallback)
        // Also swallows the uninitialized-property error thrown when create() never ran.
        runCatching { modelViewer.destroyModel() }
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Re-post before the ready check so the loop keeps ticking while the model loads; only
            // pause() or destroy() ends it.
            choreographer.postFrameCallback(this)
            if (!ready) return
            // Animation time counts from the first frame after the model is ready, so the clip
            // starts at 0 seconds.
            if (startNanos == 0L) startNanos = frameTimeNanos
            val seconds = (frameTimeNanos - startNanos) / 1_000_000_000.0

            modelViewer.animator?.let { anim ->
                if (anim.animationCount > 0) {
                    // Clamp so an out-of-range index still plays a clip. With 3 clips, index 5
                    // plays clip 2 and -1 plays clip 0.
                    anim.applyAnimation(animationIndex.coerceIn(0, anim.animationCount - 1), seconds.toFloat())
                }
                anim.updateBoneMatrices()
            }
            modelViewer.render(frameTimeNanos)
        }
    }

    companion object {
        // Uniform scale applied to the model's root transform.
        const val KIN_FIT_SCALE = 0.66f
        // Camera focal length in millimetres. Longer narrows the field of view,
        // shorter widens it.
        const val KIN_FOCAL_MM = 45.0f
        // Loads the native filament + gltfio libraries. Must run before any
        // ModelViewer / material / gltfio code is touched.
        init { Utils.init() }
    }
}
