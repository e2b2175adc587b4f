/*
 * Inflates a two-button screen with translated texts. Search starts the location search for a
 * result, and Skip tells the onboarding controller to go on. A search result that carries a
 * location id first turns geo location off, fixes that id as home, selects "#home" and applies the
 * change; onboarding then goes on the same way as Skip. Both paths cast the host activity to
 * MainActivity.
 */
package yo.activity.location

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.i18n.LocaleManager
import lib.android.ui.BaseFragment
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.Host

/**
 * Onboarding's last step when no location was found or confirmed: the home location is picked
 * through the location search, or skipped.
 */
class LocationSelectFragment : BaseFragment() {
    init {
        name = "LocationSelectFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_select_fragment, container, false)
        view.findViewById<TextView>(R.id.top_text).text = LocaleManager.translate("Select your location")
        view.findViewById<TextView>(R.id.bottom_text).text = LocaleManager.translate("Get accurate weather forecast right for your location.")
        val search = view.findViewById<Button>(R.id.right_button)
        search.text = LocaleManager.translate("Search")
        search.setOnClickListener {
            val intent = MainFragment.createLocationSearchIntent(requireActivity(), null, false)
            // createLocationSearchIntent may return null, and then the tap does nothing.
            if (intent != null) startActivityForResult(intent, REQUEST_SEARCH)
        }
        val skip = view.findViewById<Button>(R.id.left_button)
        skip.text = LocaleManager.translate("Skip")
        skip.setOnClickListener { (activity as MainActivity).onboardingController.onConfirmationNoK() }
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val locationId = data?.getStringExtra("extraLocationId")
        // Another request code, a cancelled search or a result without "extraLocationId" leaves
        // the location settings untouched and keeps this screen open.
        if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK || locationId == null) return
        val locationManager = Host.getInstance().model.locationManager
        // A picked location replaces automatic detection: geo location is disabled and the picked
        // id becomes the fixed home before "#home" is selected and applied.
        locationManager.setGeoLocationEnabled(false)
        locationManager.setFixedHomeId(locationId)
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        (activity as MainActivity).onboardingController.onConfirmationNoK()
    }

    companion object {
        private const val REQUEST_SEARCH = 1
    }
}
