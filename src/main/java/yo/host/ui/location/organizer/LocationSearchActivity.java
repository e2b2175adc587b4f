/*
 * Builds its screen in code: a message line above a list of place names. The search download
 * starts in doCreate and fills two parallel lists, ids and names, where the same index always
 * means the same place. The adapter shows the names, and a tap reads the id at the same position.
 * Picking a place either finishes at once or first downloads the place's info, then returns the
 * normalized id as the result.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import app.json.JsonDownloadTask;

import lib.android.ui.BaseActivity;

import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

/**
 * The full location search (the search panel opens it with ACTION_SEARCH): asks the location
 * server (extraServerUrl, extraLanguage) for the places named by the query, lists them, and
 * finishes with the one picked as extraLocationId once its location info is loaded.
 */
public class LocationSearchActivity extends BaseActivity {
    /**
     * ids and names grow together, so a row's position in the list is also its place's index in
     * ids.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView messageView;
    private JsonDownloadTask searchTask;

    public LocationSearchActivity() {
        super(Host.getInstance().hostCallback);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String query = intent.getStringExtra(SearchManager.QUERY);
        setTitle(query);
        messageView = new TextView(this);
        ListView listView = new ListView(this);
        // ArrayAdapter holds the names list itself, so filling that list and calling
        // notifyDataSetChanged is enough to show the results.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> select(ids.get(position)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageView);
        layout.addView(listView);
        setContentView(layout);
        messageView.setText(LocaleManager.translate("Please wait..."));
        // The server URL and the language come from the opener's intent extras.
        String url = LocationServer.geti().composeLocationSearchUrl(intent.getStringExtra("extraServerUrl"), query,
                intent.getStringExtra("extraLanguage"), 30, "search");
        searchTask = new JsonDownloadTask(url);
        // addOnce means the listener fires for this one finish; it reads the outcome back from
        // searchTask.
        searchTask.onFinishSignal.addOnce((Listener<Event>) e -> onSearchFinish(query));
        searchTask.start();
    }

    private void onSearchFinish(String query) {
        if (!searchTask.isSuccess()) {
            messageView.setText(LocaleManager.translate("Error"));
            return;
        }
        JSONArray array = searchTask.getJsonArray();
        try {
            // A null array counts as no results, which leads to the nothing-found message.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // ids is filled before names, so an entry missing "value" leaves ids one longer;
                // every name shown still has its id at the same index.
                ids.add(o.getString("geoname_id"));
                names.add(o.getString("value"));
            }
        } catch (JSONException e) {
            // The entries read so far are shown.
        }
        // When places were found, the empty text clears the wait message.
        messageView.setText(names.isEmpty() ? LocaleManager.format("Nothing was found for \"{0}\"", query) : "");
        adapter.notifyDataSetChanged();
    }

    /**
     * A place whose info is not known yet is downloaded first.
     */
    private void select(String id) {
        // A place already in the collection needs no download.
        if (LocationInfoCollection.geti().get(id) != null) {
            finishWith(id);
            return;
        }
        messageView.setText(LocaleManager.translate("Please wait..."));
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id),
                Host.getInstance().getModel().getLocationManager());
        task.onFinishSignal.addOnce((Listener<Event>) e -> {
            if (task.isSuccess()) {
                finishWith(id);
            } else {
                messageView.setText(LocaleManager.translate("Error"));
            }
        });
        task.start();
    }

    private void finishWith(String id) {
        Intent data = new Intent();
        data.putExtra("extraLocationId", LocationUtil.normalizeId(id));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void doDestroy() {
        // A search that is still running is cancelled when the screen goes away.
        if (searchTask != null && searchTask.isRunning()) {
            searchTask.cancel();
        }
    }
}
