/*
 * Builds the onboarding screen that asks the user to allow location access. It inflates the
 * explanation layout and fills its button and two text views with translated strings. The Next
 * button hands control to the host activity's onboarding controller, and back navigation is turned
 * off for this screen.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.i18n.LocaleManager
import lib.android.ui.BaseFragment
import yo.activity.MainActivity
import yo.app.R

class LocationPermissionFragment : BaseFragment() {
    init {
        name = "ExplanationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val nextButton = view.findViewById<Button>(R.id.button)
        nextButton.text = LocaleManager.translate("Next")
        // The click handler casts the host activity to MainActivity, so this fragment must be
        // attached to MainActivity when Next is tapped.
        nextButton.setOnClickListener {
            (activity as MainActivity).onboardingController.onExplanationNext()
        }
        val topTextView = view.findViewById<TextView>(R.id.top_text)
        topTextView.text = LocaleManager.translate("Allow YoWindow to access your location")
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)
        bottomTextView.text = LocaleManager.translate("Get accurate weather forecast right for your location.")
        return view
    }

    /**
     * Returning false keeps the back action from leaving this onboarding step.
     */
    override fun allowsBackNavigation(): Boolean {
        return false
    }
}
