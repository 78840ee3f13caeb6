// Stand-in for Filament's ModelViewer and Utils (a renderer; its native libraries don't load under
// Robolectric): it reads the GLB it is handed into entities, renderables and clips, frames the model,
// turns by a horizontal drag, and draws nothing.
package com.google.android.filament.utils

import android.view.MotionEvent
import android.view.SurfaceView
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.View
import com.google.android.filament.gltfio.Animator
import com.google.android.filament.gltfio.FilamentAsset
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Utils {
    /** The stand-in has no native libraries to load. */
    fun init() {}
}

class ModelViewer(surfaceView: SurfaceView) {
    val engine = Engine()
    val scene = Scene()
    val view = View()
    val renderer = Renderer()
    var asset: FilamentAsset? = null
        private set
    var animator: Animator? = null
        private set

    private var gltf: JSONObject? = null
    private var cameraFocalLength = 28f
    private var angle = 0f
    private var lastX = 0f

    /** Reads a binary glTF: its 12-byte header, then the JSON chunk. */
    fun loadModelGlb(buffer: ByteBuffer) {
        destroyModel()
        val bytes = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.remaining() >= 20 && bytes.getInt(0) == GLB_MAGIC && bytes.getInt(16) == JSON_CHUNK) {
            "not a binary glTF"
        }
        val json = ByteArray(bytes.getInt(12)).also { bytes.position(20); bytes.get(it) }
        val doc = JSONObject(String(json, Charsets.UTF_8))
        val entities = EntityManager.get()
        val root = entities.create()
        val nodes = doc.optJSONArray("nodes")
        val meshes = doc.optJSONArray("meshes")
        val nodeEntities = IntArray(nodes?.length() ?: 0) { i ->
            entities.create().also { entity ->
                val mesh = nodes!!.getJSONObject(i).optInt("mesh", -1)
                if (mesh >= 0) {
                    engine.renderableManager.create(entity, meshes!!.getJSONObject(mesh).getJSONArray("primitives").length())
                }
            }
        }
        val animations = doc.optJSONArray("animations")
        animator = Animator(List(animations?.length() ?: 0) { animations!!.getJSONObject(it).optString("name") })
        asset = FilamentAsset(root, intArrayOf(root) + nodeEntities)
        gltf = doc
    }

    /** Centres the model's bounds at the origin, scaled to fit a 2-unit cube, on the root entity. */
    fun transformToUnitCube() {
        val doc = gltf ?: return
        val root = asset?.root ?: return
        val min = FloatArray(3) { Float.MAX_VALUE }
        val max = FloatArray(3) { -Float.MAX_VALUE }
        val accessors = doc.getJSONArray("accessors")
        val meshes = doc.optJSONArray("meshes") ?: return
        for (m in 0 until meshes.length()) {
            val primitives = meshes.getJSONObject(m).getJSONArray("primitives")
            for (p in 0 until primitives.length()) {
                val accessor = accessors.getJSONObject(primitives.getJSONObject(p).getJSONObject("attributes").getInt("POSITION"))
                for (i in 0..2) {
                    min[i] = minOf(min[i], accessor.getJSONArray("min").getDouble(i).toFloat())
                    max[i] = maxOf(max[i], accessor.getJSONArray("max").getDouble(i).toFloat())
                }
            }
        }
        val scale = 2f / maxOf(max[0] - min[0], max[1] - min[1], max[2] - min[2])
        val t = FloatArray(3) { -(min[it] + max[it]) / 2f * scale }
        val tm = engine.transformManager
        tm.setTransform(tm.getInstance(root), floatArrayOf(
            scale, 0f, 0f, 0f,
            0f, scale, 0f, 0f,
            0f, 0f, scale, 0f,
            t[0], t[1], t[2], 1f,
        ))
    }

    fun setCameraFocalLength(focalLength: Float) {
        cameraFocalLength = focalLength
    }

    /** A horizontal drag turns the view about the model, half a degree a pixel. */
    fun onTouchEvent(event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_MOVE) angle += (event.x - lastX) * 0.5f
        lastX = event.x
    }

    fun destroyModel() {
        asset?.entities?.forEach { engine.renderableManager.destroy(it) }
        asset = null
        animator = null
        gltf = null
    }

    /** The stand-in draws nothing. */
    fun render(frameTimeNanos: Long) {}

    private companion object {
        const val GLB_MAGIC = 0x46546C67 // "glTF"
        const val JSON_CHUNK = 0x4E4F534A // "JSON"
    }
}
