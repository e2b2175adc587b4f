/*
 * Starts the search activity with an intent built like the main screen's and reads its UI by
 * position under the content root: the second child is the result list and the first is the
 * message text. A pick from the list finishes the activity with the location id, which must
 * already be in LocationInfoCollection. That id is then passed to a new WeatherLoadController,
 * whose change signal reports when the weather item is ready. A second search, for a name the
 * server does not know, checks the localized nothing-found message.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.i18n.LocaleManager;
import yo.host.HostLoad;
import yo.host.ui.location.organizer.weatherload.WeatherItem;
import yo.host.ui.location.organizer.weatherload.WeatherLoadController;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full search the panel opens: the search asks the stand-in server by name and lists the
 * places it returns; picking one loads its location info and returns its id, and the panel's
 * weather controller loads its current weather. A name the server does not know shows that
 * nothing was found.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void searchListsPlacesAndReturnsThePickedOne() throws Exception {
        // Points the host at the server url, which searchIntent later reads back through YoServer.
        HostLoad.load(server.url);
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent("Oslo")).setup().get();
        // The result list is the second child of the activity's layout root; a reordered layout
        // breaks this cast.
        ListView list = (ListView) content(search).getChildAt(1);
        // Results come from the server asynchronously, so the test polls until the adapter holds
        // items.
        HostLoad.waitFor(() -> list.getCount() > 0);
        assertTrue(String.valueOf(list.getItemAtPosition(0)).startsWith("Oslo"));

        // For the click listener, position 0 with a null view is enough; it picks the first result
        // asserted above.
        list.performItemClick(null, 0, 0);
        HostLoad.waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        String id = shadowOf(search).getResultIntent().getStringExtra("extraLocationId");
        // The location info is stored before the result is returned, so the id resolves at once.
        assertNotNull(LocationInfoCollection.geti().get(id));
        // The panel lists the picked place with its current weather from the weather controller.
        WeatherLoadController weather = new WeatherLoadController();
        // A one-element array lets the lambda record the id that the signal reports.
        String[] changed = {null};
        weather.changeSignal.add(e -> changed[0] = e);
        weather.loadWeather(id);
        HostLoad.waitFor(() -> changed[0] != null);
        assertEquals(id, changed[0]);
        assertFalse(weather.hasError(id));
        WeatherItem item = weather.getWeatherItem(id);
        // The temperature must be an optional minus sign, digits and a degree sign, e.g. -3°; the
        // message argument shows the actual text on failure.
        assertTrue(item.getTemp(), item.getTemp().matches("-?\\d+°"));
        assertTrue(item.isUpdated());

        LocationSearchActivity unknown = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent("Qwxz")).setup().get();
        TextView message = (TextView) content(unknown).getChildAt(0);
        HostLoad.waitFor(() -> message.getText().toString().startsWith("Nothing"));
        // The expected text is built with LocaleManager.format, with the query as argument 0.
        assertEquals(LocaleManager.format("Nothing was found for \"{0}\"", "Qwxz"), message.getText().toString());
    }

    /**
     * Returns the first child of android.R.id.content, the layout the activity set, whose children
     * the test indexes.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * As the main screen's createLocationSearchIntent makes it.
     */
    private static Intent searchIntent(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class);
        // Adds CLEAR_TOP while keeping any flags already set.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("extraServerUrl", YoServer.geti().locationServerUrl);
        intent.putExtra("extraLanguage", "en");
        intent.putExtra("extra_show_recents", false);
        return intent;
    }
}
