package online.telderia.sidekin

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.SurfaceView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(AndroidJUnit4::class)
class KinRendererTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A renderer set up as the stage sets it up, before any load. */
    private fun stage(context: Context = this.context) = KinRenderer(context, SurfaceView(context)).apply { create() }

    @Test
    fun loadsTheModelsClipsAndFramesItForAnyRotation() {
        val renderer = stage()
        assertEquals(3, renderer.loadModel("models/emberkit.glb"))
        // Index 3 is one past the three clips, so a name asked for out of range comes back as
        // null.
        assertEquals(listOf("idle", "sway", "bounce", null), (0..3).map(renderer::animationName))
        val viewer = renderer.viewer
        val tm = viewer.engine.transformManager
        val root = tm.getTransform(tm.getInstance(viewer.asset!!.root), FloatArray(16))
        // The unit cube's 2 units times the fit scale 0.66, centred.
        assertArrayEquals(floatArrayOf(1.32f, 0f, 0f, 0f, 0f, 1.32f, 0f, 0f, 0f, 0f, 1.32f, 0f, 0f, 0f, 0f, 1f), root, 1e-5f)
    }

    @Test
    fun aMissingAssetOrOneThatIsNotAGlbFailsTheLoad() {
        assertThrows(IOException::class.java) { stage().loadModel("models/missing.glb") }
        // The broken APK holds the right asset path but 11 bytes of text, under the 20 bytes the
        // GLB reader requires, so the load fails with IllegalArgumentException.
        val apk = File.createTempFile("broken", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/models/emberkit.glb"))
            it.write("not a model".toByteArray())
        }
        // A fresh AssetManager is built and pointed at the temporary APK by reflection, and the
        // ContextWrapper hands it to the renderer in place of the application's assets.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val broken = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        assertThrows(IllegalArgumentException::class.java) { stage(broken).loadModel("models/emberkit.glb") }
    }

    @Test
    fun tintWaitsForTheModelThenSetsTheLinearColourOnEachPrimitive() {
        val renderer = stage()
        // Tinting before loadModel returns a message instead of throwing.
        assertEquals("not ready", renderer.applyTint(1f, 0.5f, 0f))
        renderer.loadModel("models/emberkit.glb")
        assertEquals("tinted 1 primitive(s)", renderer.applyTint(1f, 0.5f, 0f))
        val viewer = renderer.viewer
        val rm = viewer.engine.renderableManager
        // The root entity has no renderable, so its instance is 0; single() then proves exactly
        // one node carries a mesh.
        val body = viewer.asset!!.entities.map(rm::getInstance).single { it != 0 }
        val parameters = rm.getMaterialInstanceAt(body, 0).field("parameters") as Map<*, *>
        // Green 0.5 is sRGB and is stored linear: ((0.5 + 0.055) / 1.055)^2.4 ≈ 0.214, while 1 and
        // 0 map to themselves.
        assertArrayEquals(floatArrayOf(1f, 0.214f, 0f, 1f), parameters["baseColorFactor"] as FloatArray, 1e-3f)
    }
}
