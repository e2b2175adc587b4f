/*
 * Publishes the selected location to Firebase App Indexing as a document with a view action, and
 * replaces it whenever the location manager reports a change. start registers the change listener
 * and indexes the current location at once. stop unregisters it, ends the running view action and
 * forgets the last id, so the next start indexes again. updateIndex compares the resolved location
 * id with the last one and does nothing when it is unchanged. The indexed link uses the same
 * weather path and location_id query that ActivityIntentInput reads, so opening the link selects
 * that location.
 */
package yo.activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;

import app.core.DeviceFlags;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Keeps the app index in sync with the selected location.
 */
class AppIndexer {
    /**
     * Resolved id indexed last; it is null before the first update and after stop.
     */
    private String lastLocationId;
    /**
     * View action started for the current document. It is ended before a new one starts, or on
     * stop.
     */
    private Action indexAction;
    private final MainFragment host;

    public AppIndexer(MainFragment host) {
        this.host = host;
    }

    private void endIndexing() {
        if (indexAction == null) {
            AppConfig.logError("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance().end(indexAction);
        indexAction = null;
    }

    private void updateIndex() {
        // Runs from start and from location change events, both expected on the dispatcher thread
        // that checkThread checks, since these fields are read and written without locks.
        RsSystemContext.getInstance().dispatcher.checkThread();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        String selectedLocationId = lm.getSelectedId();
        // The selected id may be the #home marker, so it is resolved to a real id for comparison
        // and lookup. The raw value still decides below whether home gets the generic label.
        String locationId = lm.resolveId(selectedLocationId);

        if (Utils.equalsNullSafe(lastLocationId, locationId)) {
            return;
        }
        if (indexAction != null) {
            FirebaseUserActions.getInstance().end(indexAction);
            indexAction = null;
        }
        // Recorded before the info lookup. When the info is missing and the method returns, the
        // same id is not tried again until the selection changes or stop resets it.
        lastLocationId = locationId;
        String label = LocaleManager.translate("Weather");
        String url = "http://forecast.example/weather.php";

        // Home, or no resolved location, is indexed with only the translated label and the bare
        // link. Any other location adds its title to the label and its id as the location_id
        // query, so the link ends in ?location_id=123 for id 123.
        if (locationId != null && !"#home".equals(selectedLocationId)) {
            LocationInfoCollection lic = LocationInfoCollection.geti();

            LocationInfo info = lic.get(locationId);
            if (info == null) {
                AppConfig.logWarning("info missing for locationId=" + locationId + ", skipped");
                return;
            }
            label += " " + info.formatTitle();
            url += "?location_id=" + locationId;
        }
        this.host.getActivity().getPackageName();

        Indexable noteToIndex = Indexables.digitalDocumentBuilder()
                .setName(label)
                .setUrl(url).build();

        // The index update runs asynchronously. Success needs no action, and a failure is only
        // logged, except on test devices; the view action below starts either way.
        Task<Void> task = FirebaseAppIndex.getInstance().update(noteToIndex);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (!DeviceFlags.isTestDevice) {
                    AppConfig.logWarning("App Indexing API: Failed to add note to index. " + e.getMessage());
                }
            }
        });

        indexAction = Actions.newView(label, url);
        FirebaseUserActions.getInstance().start(indexAction);
    }

    private Listener locationListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            updateIndex();
        }
    };

    public void start() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.onChange.add(this.locationListener);
        updateIndex();
    }

    public void stop() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.onChange.remove(this.locationListener);
        if (this.indexAction != null) {
            this.endIndexing();
        }
        lastLocationId = null;
    }

    public void dispose() {
    }
}
