/*
 * Keeps the widget list in memory. readJson replaces it from a node's "widget" array, writeJson
 * writes it back, and getWidgets returns the live list, which callers change in place. refresh
 * works apart from that list: it asks AppWidgetManager which of this app's providers have widgets
 * placed and sends each one an update broadcast.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.RsSystemContext;
import app.json.JsonUtil;

/**
 * The app's home-screen widgets: the list kept in the options ("widgets/widget", one
 * {id, locationId} per widget) and a refresh that asks the app's widget providers to update.
 */
public class WidgetManager {
    private final Context context;
    private final List<WidgetInfo> widgets = new ArrayList<>();

    public WidgetManager() {
        // Takes the context from the RsSystemContext singleton, which must already be set up.
        this(RsSystemContext.getInstance().getContext());
    }

    public WidgetManager(Context context) {
        this.context = context;
    }

    public List<WidgetInfo> getWidgets() {
        return widgets;
    }

    public void readJson(JSONObject node) throws JSONException {
        // Clearing first makes a read replace the list. A missing array leaves it empty.
        widgets.clear();
        JSONArray array = JsonUtil.getArray(node, "widget");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // "id" is required, and getInt throws when it is missing. A missing locationId becomes
            // null.
            widgets.add(new WidgetInfo(item.getInt("id"), item.optString("locationId", null)));
        }
    }

    public void writeJson(JSONObject node) throws JSONException {
        JSONArray array = new JSONArray();
        for (WidgetInfo widget : widgets) {
            JSONObject item = new JSONObject();
            item.put("id", widget.id);
            // In org.json, putting a null value removes the key, so a null locationId is written
            // as absent and reads back as null.
            item.put("locationId", widget.locationId);
            array.put(item);
        }
        node.put("widget", array);
    }

    /**
     * Sends the update broadcast to each of the app's widget providers that has widgets placed.
     */
    public void refresh() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;
        for (AppWidgetProviderInfo provider : appWidgetManager.getInstalledProviders()) {
            // getInstalledProviders lists every app's providers, so those from other packages are
            // skipped.
            if (!context.getPackageName().equals(provider.provider.getPackageName())) continue;
            int[] ids = appWidgetManager.getAppWidgetIds(provider.provider);
            // Providers with no widget placed get no broadcast.
            if (ids.length == 0) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(provider.provider);
            // The extra lists every widget id of that provider, so a single broadcast covers all
            // of them.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
