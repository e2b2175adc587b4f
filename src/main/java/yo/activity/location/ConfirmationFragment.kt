/*
 * Shows the onboarding screen that asks whether the city found by IP lookup is the user's
 * location. Yes and No are wired to the onboarding controller of the host MainActivity.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.i18n.LocaleManager
import yo.activity.MainActivity
import yo.app.R
import lib.android.ui.BaseFragment
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

class ConfirmationFragment : BaseFragment() {
    init {
        // Reported by the onboarding controller in its back-press and fragment logs.
        name = "ConfirmationFragment"
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        // The host must be a MainActivity; any other activity makes this cast throw.
        val activity = getActivity() as MainActivity
        val controller = activity.onboardingController
        var button = view.findViewById<Button>(R.id.right_button)
        button.isActivated = true
        button.text = LocaleManager.translate("Yes")
        button.setOnClickListener { controller.onConfirmationOk() }
        button = view.findViewById(R.id.left_button)
        button.text = LocaleManager.translate("No")
        button.setOnClickListener { controller.onConfirmationNoK() }
        var tv = view.findViewById<TextView>(R.id.top_text)
        // The view cannot be built without an IP location. The controller shows this screen only
        // after ipLocationInfo has been set.
        val info = controller.ipLocationInfo ?: throw NullPointerException("ipLocationInfo is null")
        val infoCollection: LocationInfoCollection = LocationInfoCollection.geti()
        // The title comes from the collection entry for the resolved city id, not from the info
        // object itself.
        val location: LocationInfo = infoCollection[info.resolveCityId()]
        tv.text = location.formatTitle()
        tv = view.findViewById(R.id.bottom_text)
        tv.text = LocaleManager.translate("Is this your location?")
        return view
    }

    fun isActive(): Boolean {
        return false
    }
}
