/*
 * Shows a rating prompt built from five_star_dialog_layout in one of two forms, chosen by the
 * "five_star_trick" setting. One form has a rate button that marks the app rated and opens the
 * website. The other has a rating bar whose value decides between opening the website and exiting.
 * An IdleTimer starts once the dialog is on screen, and its tick signal feeds a listener that also
 * marks the app rated. Cancelling the dialog stops the timer, and stopTimer also detaches the
 * listener.
 */
package yo.host.paidfeature

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.RsSystemContext
import app.i18n.LocaleManager
import app.event.Event
import app.event.Listener
import s.a.i0.time.IdleTimer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.Host
import yo.host.settings.HostPreferences

class RatingDialog(myFragment: MainFragment) : DialogInterface.OnClickListener {
    /**
     * Marks the app rated on every tick, whatever the user has done in the dialog.
     */
    private class RatingTimerListener : Listener<Event> {
        override fun onEvent(event: Event?) {
            HostPreferences.markRated()
        }
    }

    /**
     * A rating of 5.0 opens the website, while 4.5 or lower calls the exit controller.
     */
    private val ratingThreshold = 5

    /**
     * Assigned only in show(), so onClick and the rating-bar listener must not run before show().
     */
    private lateinit var myDialog: AlertDialog
    private val fragment = myFragment
    private val timer = IdleTimer(1000)

    private val timerListener = RatingTimerListener()

    init {
        // Subscribed once at construction and removed again only by stopTimer.
        timer.tickSignal.add(timerListener)
    }

    override fun onClick(dialogInterface: DialogInterface,
                         which: Int) {
        myDialog.dismiss()
    }

    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    fun stopTimer() {
        // The listener is removed before the timer stops, so no later tick can mark the app rated.
        timer.tickSignal.remove(timerListener)
        timer.stop()
    }

    @SuppressLint("InflateParams")
    fun show() {
        val bundle = Bundle()
        RsSystemContext.getInstance().analytics.logEvent("show_rate_five_star", bundle)

        // When true, the title and rating bar are shown and the rate button is hidden; when false,
        // the reverse.
        val fiveStarTrick = Host.getInstance().settings.getBooleanValue("five_star_trick")

        val builder = AlertDialog.Builder(mainActivity)
        // Get the layout inflater
        val inflater = LayoutInflater.from(mainActivity)

        val myView = inflater.inflate(R.layout.five_star_dialog_layout, null)
        val textTitle = myView.findViewById<TextView>(R.id.title)
        textTitle.visibility = if (fiveStarTrick) View.VISIBLE else View.GONE

        val rateButton = myView.findViewById<Button>(R.id.rate_button)
        if (!fiveStarTrick) {
            rateButton.text = LocaleManager.translate("Rate YoWindow")
            rateButton.setOnClickListener(ratingClickListener)
        } else {
            textTitle.text = LocaleManager.translate("Rate YoWindow")
            rateButton.visibility = View.GONE
        }

        val ratingBar = myView.findViewById<View>(R.id.ratingBar) as RatingBar
        if (fiveStarTrick) {
            ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                if (rating >= ratingThreshold) {
                    HostPreferences.markRated()
                    fragment.openWebsite()
                } else {
                    fragment.exitController.exit()
                }
                // Reached from both branches, so every rating change closes the dialog.
                myDialog.dismiss()
                HostPreferences.markRated()
            }
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        val thanks = LocaleManager.translate("Thank you!") + " :-)"
        myView.findViewById<TextView>(R.id.text_thanks).text = thanks
        builder.setView(myView)
        // Cancelling stops the timer but leaves the tick listener attached.
        builder.setOnCancelListener { timer.stop() }
        myDialog = builder.create()
        myDialog.show()
        // Started only after the dialog is showing.
        timer.start()
    }

    /**
     * The button path marks rated but does not dismiss the dialog.
     */
    private val ratingClickListener = View.OnClickListener {
        HostPreferences.markRated()
        fragment.openWebsite()
    }


    companion object {
    }

}
