package online.telderia.sidekin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.google.android.filament.utils.ModelViewer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.getStaticField
import java.time.Duration

/**
 * Robolectric set-up for the stage's frame loop, a Choreographer callback that re-posts itself
 * every frame and so never lets the main looper go idle: the Choreographer is paused once the
 * activity's window is attached, Espresso's idling moves the clock to the next vsync only while
 * work other than plain frame callbacks waits, and [frames] steps the clock a frame at a time.
 */
class PausedChoreographerRule : TestRule {
    private val pauseOnAttach = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) {
            activity.window.decorView.viewTreeObserver.addOnWindowAttachListener(
                object : ViewTreeObserver.OnWindowAttachListener {
                    override fun onWindowAttached() = ShadowChoreographer.setPaused(true)
                    override fun onWindowDetached() {}
                },
            )
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val vsyncForOtherWork = object : IdlingResource {
        override fun getName() = "vsync for other work"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            val frameToken = getStaticField<Any>(Choreographer::class.java, "FRAME_CALLBACK_TOKEN")
            val queues = getField<Array<Any>>(Choreographer.getInstance(), "mCallbackQueues")
            val otherWork = queues.any { queue ->
                generateSequence(getField<Any?>(queue, "mHead")) { getField(it, "next") }
                    .any { getField<Any?>(it, "token") !== frameToken }
            }
            if (otherWork) {
                val wait = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeMillis() * 1_000_000
                ShadowSystemClock.advanceBy(Duration.ofNanos(wait.coerceAtLeast(1)))
            }
            return true
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            app.registerActivityLifecycleCallbacks(pauseOnAttach)
            IdlingRegistry.getInstance().register(vsyncForOtherWork)
            try {
                base.evaluate()
            } finally {
                IdlingRegistry.getInstance().unregister(vsyncForOtherWork)
                app.unregisterActivityLifecycleCallbacks(pauseOnAttach)
            }
        }
    }
}

/** Runs the paused Choreographer's frames for [millis] of Robolectric's clock, one vsync per step. */
fun frames(millis: Long) {
    val step = ShadowChoreographer.getFrameDelay()
    repeat((millis / step.toMillis()).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(step) }
}

/** Reads a private field, of the class or a superclass: the stage and the stand-in keep their state private. */
fun Any.field(name: String): Any? {
    val owner = generateSequence<Class<*>>(javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == name } }
    return owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
}

/** The stage's SurfaceView in the activity's window. */
fun Activity.stageView(): SurfaceView {
    fun find(v: View): SurfaceView? =
        v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)!!
}

/** The renderer's Filament ModelViewer, which it keeps private. */
val KinRenderer.viewer get() = field("modelViewer") as ModelViewer

/** The KinRenderer that the stage built, reached through the touch listener it set on its SurfaceView. */
fun Activity.stageRenderer(): KinRenderer {
    val listener = stageView().field("mListenerInfo")!!.field("mOnTouchListener")!!
    return listener.javaClass.declaredFields.map { listener.field(it.name) }.filterIsInstance<KinRenderer>().single()
}
