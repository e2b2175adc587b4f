/*
 * Inflates the subclass's layout and hands its root to initViews, gives a translated title, and on
 * a manual erase saves the landscape. When the update finishes, the screen closes if
 * finish-on-exit is set.
 */
package app.valdero.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.i18n.LocaleManager

/**
 * A screen of the sky eraser: its layout and views, and the manual path, which saves the photo
 * landscape as the user has it.
 */
abstract class BaseEraserFragment(tag: String) : ValdeRoBaseFragment(tag) {

    protected abstract val layoutId: Int

    protected abstract fun initViews(rootView: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(layoutId, container, false)
        initViews(rootView)
        return rootView
    }

    override fun getActionBarTitle(): String = LocaleManager.translate("New landscape")

    override fun getPhotoDataKey(): Boolean = false

    fun startManualErase() {
        // A new landscape is checked against existing ones first; an edited one is written over.
        saveLandscape(!photoData.isNewLandscape())
    }

    override fun onUpdateFinished() {
        super.onUpdateFinished()
        onClosing()
    }

    protected open fun onClosing() {
        // Without finish-on-exit, or with no listener, nothing is called and the screen stays.
        if (isFinishOnExit()) {
            listener?.onFinish()
        }
    }
}
