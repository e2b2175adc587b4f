/*
 * Finds the last eraser screen among the manager's fragments and starts its manual erase; with no
 * manager or no such screen, nothing happens.
 */
package app.valdero.ui.navigation

import androidx.fragment.app.FragmentManager
import app.valdero.ui.BaseEraserFragment

/**
 * Goes on from the eraser choice with the photo data's erased photo.
 */
object EraserFragmentNavigator {
    @JvmStatic
    fun showEraser(fragmentManager: FragmentManager?, manual: Boolean) {
        val fragment = fragmentManager?.fragments?.lastOrNull { it is BaseEraserFragment } as BaseEraserFragment?
        fragment?.startManualErase()
    }
}
