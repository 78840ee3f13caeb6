// Stand-in for Filament's core classes (a renderer whose native libraries don't load under
// Robolectric): it keeps the state that Sidekin sets and reads, and draws nothing.
package com.google.android.filament

object Colors {
    /** Linear RGB of a colour temperature in kelvin (Krystek's fit of the Planckian locus), max channel 1. */
    fun cct(temperature: Float): FloatArray {
        val t = temperature.toDouble()
        val u = (0.860117757 + 1.54118254e-4 * t + 1.28641212e-7 * t * t) / (1 + 8.42420235e-4 * t + 7.08145163e-7 * t * t)
        val v = (0.317398726 + 4.22806245e-5 * t + 4.20481691e-8 * t * t) / (1 - 2.89741816e-5 * t + 1.61456053e-7 * t * t)
        val x = 3 * u / (2 * u - 8 * v + 4)
        val y = 2 * v / (2 * u - 8 * v + 4)
        val bigX = x / y
        val bigZ = (1 - x - y) / y
        val rgb = doubleArrayOf(
            3.2404542 * bigX - 1.5371385 - 0.4985314 * bigZ,
            -0.9692660 * bigX + 1.8760108 + 0.0415560 * bigZ,
            0.0556434 * bigX - 0.2040259 + 1.0572252 * bigZ,
        ).map { it.coerceAtLeast(0.0) }
        val max = rgb.max()
        return FloatArray(3) { (rgb[it] / max).toFloat() }
    }
}

class EntityManager private constructor() {
    private var last = 0

    fun create(): Int = ++last

    companion object {
        private val instance = EntityManager()
        fun get() = instance
    }
}

class Engine {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
}

class TransformManager {
    private val transforms = HashMap<Int, FloatArray>()

    /** The instance of an entity's transform is the entity itself. */
    fun getInstance(entity: Int) = entity

    fun getTransform(instance: Int, out: FloatArray): FloatArray {
        (transforms[instance] ?: IDENTITY).copyInto(out)
        return out
    }

    fun setTransform(instance: Int, matrix: FloatArray) {
        transforms[instance] = matrix.copyOf()
    }

    private companion object {
        val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    }
}

class RenderableManager {
    private val primitives = HashMap<Int, List<MaterialInstance>>()

    /** 0 when the entity has no renderable; otherwise the entity itself. */
    fun getInstance(entity: Int) = if (entity in primitives) entity else 0

    fun getPrimitiveCount(instance: Int) = primitives.getValue(instance).size

    fun getMaterialInstanceAt(instance: Int, primitiveIndex: Int) = primitives.getValue(instance)[primitiveIndex]

    /** Gives an entity a renderable with one material instance per primitive (what gltfio's loader does). */
    internal fun create(entity: Int, primitiveCount: Int) {
        primitives[entity] = List(primitiveCount) { MaterialInstance() }
    }

    internal fun destroy(entity: Int) {
        primitives.remove(entity)
    }
}

class MaterialInstance {
    private val parameters = HashMap<String, FloatArray>()

    /**
     * This stub keeps the values in a map that the tests read, whereas Filament passes them to the
     * material on the GPU.
     */
    fun setParameter(name: String, x: Float, y: Float, z: Float, w: Float) {
        parameters[name] = floatArrayOf(x, y, z, w)
    }
}

class IndirectLight {
    class Builder {
        fun irradiance(bands: Int, sh: FloatArray) = this
        fun intensity(intensity: Float) = this
        /**
         * This stub ignores the irradiance and intensity it is given, unlike Filament, which
         * builds an indirect light from them.
         */
        fun build(engine: Engine) = IndirectLight()
    }
}

class LightManager {
    enum class Type { DIRECTIONAL }

    class Builder(type: Type) {
        fun color(r: Float, g: Float, b: Float) = this
        fun intensity(intensity: Float) = this
        fun direction(x: Float, y: Float, z: Float) = this
        fun castShadows(enable: Boolean) = this
        /**
         * This stub attaches nothing to the entity, unlike Filament, which gives it a light
         * component.
         */
        fun build(engine: Engine, entity: Int) {}
    }
}

class Scene {
    var skybox: Any? = null
    var indirectLight: IndirectLight? = null
    private val entities = HashSet<Int>()

    fun addEntity(entity: Int) {
        entities.add(entity)
    }
}

class Renderer {
    var clearOptions = ClearOptions()

    class ClearOptions {
        var clear = false
        var clearColor = FloatArray(4)
    }
}

class View {
    var blendMode = BlendMode.OPAQUE
    var antiAliasing = AntiAliasing.NONE
    var dynamicResolutionOptions = DynamicResolutionOptions()
    var ambientOcclusionOptions = AmbientOcclusionOptions()
    var bloomOptions = BloomOptions()

    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }
    enum class QualityLevel { LOW, MEDIUM }

    class DynamicResolutionOptions {
        var enabled = false
        var quality = QualityLevel.LOW
    }

    class AmbientOcclusionOptions {
        var enabled = false
        var radius = 0.3f
        var intensity = 1f
        var quality = QualityLevel.LOW
    }

    class BloomOptions {
        var enabled = false
    }
}
