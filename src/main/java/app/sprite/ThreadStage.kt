/*
 * Binds a Stage to the thread that constructs it and records it in a shared thread-to-stage map,
 * so code on that thread can reach it through currentStage(). The factory overrides supply the
 * overlay, controller, layer and camera objects. Key and motion events are wrapped with their
 * time, then passed to the update signal and focus manager, or to the controller. Disposal removes
 * the map entry.
 */
package app.sprite

import android.view.KeyEvent
import android.view.MotionEvent
import app.sprite.overlay.SignalHolderImpl
import engine.display.Stage
import engine.display.StageController
import app.core.engine.view.camera.Density
import app.core.engine.view.layer.StageManager
import rs.lib.gl.ui.DensityImpl
import rs.lib.gl.ui.FocusManager
import rs.lib.gl.util.RsBoxManager
import stage.text.SignalHolder

class ThreadStage(renderer: Renderer) : Stage(renderer) {
    protected var thread: Thread? = null

    init {
        thread = Thread.currentThread()
        // A second stage built on the same thread replaces the first's entry, and disposing either
        // stage then removes the entry for that thread.
        stagesByThread[thread!!] = this
    }

    override fun createOverlay(): SignalHolder = SignalHolderImpl(renderer as Renderer)

    override fun createController(): StageController = InteractionManagerImpl(this)

    override fun createLayer(): StageManager = RsBoxManager(this)

    override fun createCamera(): Density = DensityImpl(this)

    override fun doDispose() {
        super.doDispose()
        thread?.let { stagesByThread.remove(it) }
        thread = null
    }

    fun dispatchKeyEvent(event: KeyEvent, time: Long): Boolean {
        val event2 = KeyEventWrapper(event, time)
        updateSignal.dispatch(event2)
        // Listeners on updateSignal see the key first; if any marks it consumed, the focus manager
        // is skipped and true is returned.
        return if (event2.consumed == true) {
            true
        } else (camera.focusManager as FocusManager).handleKeyEvent(event2)
    }

    /**
     * The cast relies on createController returning an InteractionManagerImpl.
     */
    fun dispatchMotionEvent(event: MotionEvent, time: Long) {
        (controller as InteractionManagerImpl).handleMotionEvent(MotionEventWrapper(event, time), time)
    }

    companion object {
        private val stagesByThread: HashMap<Thread, Stage> = HashMap()

        @Synchronized fun currentStage(): Stage? = stagesByThread[Thread.currentThread()]
    }
}
