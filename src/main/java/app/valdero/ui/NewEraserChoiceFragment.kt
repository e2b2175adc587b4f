/*
 * Offers three ways to remove the sky from a photo. Manual erase is reached through the button or
 * the forward menu item. The other two are automatic: a local PhotoValdeRo pass and a
 * PhotoProcessor pass on a 512x512 copy. Each automatic path shows progress, runs in a
 * BackgroundTask, and on a non-null result stores the bitmap in photoData.erasedPhoto before
 * opening the eraser through EraserFragmentNavigator. A failed resized pass offers a retry dialog,
 * while a failed local pass only hides the progress.
 */
package app.valdero.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.segmentation.PhotoValdeRo
import app.valdero.processing.PhotoProcessor
import app.valdero.ui.navigation.EraserFragmentNavigator
import app.i18n.LocaleManager
import support.core.DebugFlags
import app.event.Event
import app.event.Listener
import app.task.BackgroundTask
import yo.app.R

class NewEraserChoiceFragment : BaseEraserFragment("NewEraserChoiceFragment") {

    /**
     * The menu only appears because initViews calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The forward item starts the same manual erase as the button; every other item is passed
        // to the superclass.
        if (item.getItemId() == R.id.forward) {
            startManualErase()
            return true
        }
        else {
            return super.onOptionsItemSelected(item)
        }
    }

    override val layoutId: Int
        get() = R.layout.new_photo_welcome_fragment

    protected override fun onClosing() {
        // The listener may be null, in which case nobody is notified; onFinish runs before the
        // base class closing logic.
        val listener = listener
        listener?.onFinish()
        super.onClosing()
    }

    protected override fun initViews(rootView: View) {
        val manuallyButton = rootView.findViewById<View>(R.id.manually) as Button
        manuallyButton.setText(LocaleManager.translate("Вручную"))
        manuallyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startManualErase()
            }
        })
        val autoDetectSection = rootView.findViewById<View>(R.id.autodetect)
        val fritz = rootView.findViewById<Button>(R.id.fritz)
        fritz.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                runLocalErase()
            }
        })
        // 0 and 8 are View.VISIBLE and View.GONE, so the local eraser button shows only when
        // PhotoValdeRo.isAvailable() is true.
        fritz.setVisibility(if (PhotoValdeRo.isAvailable()) 0 else 8)
        val tensorflow = rootView.findViewById<Button>(R.id.server)
        tensorflow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                runResizedErase()
            }
        })
        tensorflow.setText(LocaleManager.translate("Автоматически"))
        // The whole automatic section is GONE unless DebugFlags.crashlyticsEnabled, which hides
        // both automatic buttons whatever the availability check says.
        autoDetectSection.setVisibility(if (DebugFlags.crashlyticsEnabled) 0 else 8)
        val promptView = rootView.findViewById<View>(R.id.label_prompt) as TextView
        // Five translated fragments are joined with spaces, with a line break after the second.
        promptView.setText(LocaleManager.translate("Хотите, чтобы небо") + " " + LocaleManager.translate("отражало погоду?") + "\n" + LocaleManager.translate("Для этого нужно") + " " + LocaleManager.translate("вырезать небо на") + " " + LocaleManager.translate("фотографии"))
        setHasOptionsMenu(true)
        val liveSkyLabel = rootView.findViewById<TextView>(R.id.live_sky)
        liveSkyLabel.setText(LocaleManager.translate("Живое небо"))
        val eraseSkyLabel = rootView.findViewById<TextView>(R.id.eraser_sky)
        eraseSkyLabel.setText(LocaleManager.translate("Вырезать небо"))
        val eraseAutomaticallyLabel = rootView.findViewById<TextView>(R.id.eraser_sky_automatically)
        eraseAutomaticallyLabel.setText(LocaleManager.translate("Быстро, но может быть неточно"))
        val eraseManuallyLabel = rootView.findViewById<TextView>(R.id.eraser_sky_manually)
        eraseManuallyLabel.setText(LocaleManager.translate("Вырезать небо самостоятельно"))
    }

    /**
     * addOnce means the finish listener runs a single time for this task. A null result, from a
     * missing context, just hides the progress and keeps this screen.
     */
    private fun runLocalErase() {
        showProgress()
        val task = object : BackgroundTask<Bitmap?>() {
            protected override fun doRun() {
                setResult(eraseSkyLocally())
            }

        }
        task.onFinishSignal.addOnce(object : Listener<Event?> {
            override fun onEvent(event: Event?) {
                hideProgress()
                val photo = task.getResult()
                if (photo != null) {
                    photoData.erasedPhoto = photo
                    EraserFragmentNavigator.showEraser(fragmentManager, false)
                }
            }

        })
        task.start()
    }

    private fun eraseSkyLocally(): Bitmap? {
        val photoData = photoData
        val erased = photoData.erasedPhoto
        // An erased photo that is still live is recycled before the photo is processed again.
        if (erased != null && !erased.isRecycled()) {
            erased.recycle()
        }
        // Clearing the field before the work means a run without a context leaves erasedPhoto
        // null.
        photoData.erasedPhoto = null
        val context = context
        if (context != null) {
            val eraser = PhotoValdeRo(context)
            // getConfig() can return null, so ARGB_8888 is the fallback config for the copy.
            val photo = photoData.photo.copy(photoData.photo.getConfig() ?: Bitmap.Config.ARGB_8888, true)
            // The eraser is applied to a mutable copy of the photo, which is then stored as the
            // erased photo.
            eraser.erase(photo)
            photoData.erasedPhoto = photo
            return photo
        }
        // Reached when the fragment has no context, for example after it is detached.
        return null
    }

    /**
     * A null result opens the retry dialog, whose Yes button calls this method again.
     */
    private fun runResizedErase() {
        showProgress()
        val task = object : BackgroundTask<Bitmap?>() {
            protected override fun doRun() {
                setResult(eraseSkyResized())
            }

        }
        task.onFinishSignal.addOnce(object : Listener<Event?> {
            override fun onEvent(event: Event?) {
                hideProgress()
                if (task.getResult() == null) {
                    showRetryDialog()
                    return
                }
                photoData.erasedPhoto = task.getResult()
                EraserFragmentNavigator.showEraser(fragmentManager, false)
            }

        })
        task.start()
    }

    private fun eraseSkyResized(): Bitmap? {
        var bitmap: Bitmap? = null
        val photoData = photoData
        val erased = photoData.erasedPhoto
        // A previous erased bitmap is recycled and the field cleared before reprocessing, as in
        // eraseSkyLocally.
        if (erased != null && !erased.isRecycled()) {
            erased.recycle()
        }
        photoData.erasedPhoto = null
        // process a 512x512 copy, then scale the result back to the photo size
        val resizedPhoto = Bitmap.createScaledBitmap(photoData.photo, 512, 512, false)
        val processor = PhotoProcessor()
        bitmap = processor.process(resizedPhoto)
        // The scaled input is no longer needed once the processor has returned.
        resizedPhoto.recycle()
        if (bitmap != null) {
            // The aspect ratio is distorted in both directions: a 4000x3000 photo is processed at
            // 512x512 and then stretched back to 4000x3000 with filtering.
            val scaleBack = Bitmap.createScaledBitmap(bitmap, photoData.photo.getWidth(), photoData.photo.getHeight(), true)
            bitmap.recycle()
            bitmap = scaleBack
        }
        return bitmap
    }

    private fun showRetryDialog() {
        // Returns without showing anything if the fragment is not attached to an activity.
        val activity = activity ?: return
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(LocaleManager.translate("Error"))
        dialogBuilder.setMessage(LocaleManager.translate("Retry") + "?")
        // Cancelling does nothing; progress is already hidden, so the user stays on this screen.
        dialogBuilder.setOnCancelListener { }
        dialogBuilder.setPositiveButton(LocaleManager.translate("Yes"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
                runResizedErase()
            }

        })
        // No closes the dialog with nothing else done, leaving the choice screen as it was.
        dialogBuilder.setNegativeButton(LocaleManager.translate("No"), NoOpClickListener())
        dialogBuilder.create().show()
    }

    class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
