/*
 * Drives a developer panel of six small buttons in the screen header and a promo mode that fixes
 * the clock, season and weather records. register subscribes to hardware keys and option changes.
 * Each option change is posted to the app thread and runs updateDebugPanel, which switches promo
 * mode to match DeviceCheck and then creates, shows or hides the panel. Buttons and the key
 * listener lead to specialEvent calls on the landscape's root part, to random-landscape scheduling
 * on the system dispatcher, or to a precipitation dialog. unregister removes the subscriptions and
 * disposes the DebugTool built with the sound manager.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.layout.BoxLayout;

import rs.lib.util.Utils;

import app.core2.App;
import app.location.LocationSession;
import app.ui.headerlocation.ForecastBox;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.json.JsonUtil;
import support.core.Task2;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import app.sprite.KeyEventWrapper;
import engine.core.tools.DebugTool;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.RandomLandscape;
import yo.host.settings.DeviceCheck;
import yo.host.ui.SimpleListAdapter;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.part.Precipitation;

public class DebugPanel {
    private App context;
    /**
     * Built the first time an update finds the panel enabled, then kept; when disabled it is
     * hidden, not removed, and unregister leaves it in the header.
     */
    private LayoutItem debugPanelView;
    /**
     * Created together with debugPanelView; unregister disposes it and clears the field.
     */
    private DebugTool debugHelper;
    /**
     * Last promo mode applied by setDebugMode; it starts false, so a first update that finds promo
     * mode off does no work.
     */
    private boolean debugActive;
    /**
     * Promo current-weather record, loaded on first use and then reused; its start time is shifted
     * only when it is first loaded.
     */
    private JSONObject currentJson;
    /**
     * Promo forecast record, cached the same way as currentJson.
     */
    private JSONObject forecastJson;

    /**
     * Added in register only when the activity is a MainActivity; key code 45 sends the same
     * special event as the q button.
     */
    private final Listener<KeyEventWrapper> keyListener = new Listener<KeyEventWrapper>() {
        @Override
        public void onEvent(KeyEventWrapper event) {
            int keyCode = event.getKeyEvent().getKeyCode();
            if (keyCode == 45) {
                triggerEventQ();
            }
        }
    };

    /**
     * The panel update is posted to the app's thread controller, so the header panel is only
     * changed from that controller's thread, the one sendSpecialEvent also uses.
     */
    private final Listener<Object> optionsListener = new Listener<Object>() {
        @Override
        public void onEvent(Object event) {
            context.getThreadController().post(() -> {
                updateDebugPanel();
                return null;
            });
        }
    };

    /**
     * The dialog is built from Android views, so it is opened from the system dispatcher, which
     * runs on the main thread.
     */
    private final Listener<Event> precipitationListener = (Listener<Event>) event -> RsSystemContext.getInstance().dispatcher.post(() -> {
        showPrecipitationDialog();
        return null;
    });

    /**
     * These button listeners are created once per DebugPanel and attached in createDebugPanel: 'a'
     * spawns an airplane, 'b' runs resetAirplane, and q, w and e send their letter as a special
     * event.
     */
    private final Listener<Event> airplaneListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugPanel.this.spawnAirplane();
        }
    };

    private final Listener<Event> resetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugPanel.this.resetAirplane();
        }
    };

    private final Listener<Event> eventQListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugPanel.this.triggerEventQ();
        }
    };

    private final Listener<Event> eventWListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugPanel.this.triggerEventW();
        }
    };

    private final Listener<Event> eventEListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugPanel.this.triggerEventE();
        }
    };

    /**
     * Only stores the app and clears debugActive; nothing is subscribed or built until register is
     * called.
     */
    public DebugPanel(App context) {
        new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                if (DebugPanel.this.context.tutorialTask == null) {
                    return;
                }
                DebugPanel.this.context.getLandscapeController().getTask().done();
            }
        };
        new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                DebugPanel.this.context.getStageHolder().canvas.yoStage.getLandscape().getRootPart().specialEvent("r");
            }
        };
        this.debugActive = false;
        this.context = context;
    }

    private LayoutItem createDebugPanel() {
        // The camera scale serves as the density: at a scale of 2 the gap is 10 and the padding
        // 20.
        float density = this.context.getStageHolder().getStage().getCamera().getScale();

        BoxLayout layout = new BoxLayout();
        layout.setGap(5.0f * density);
        layout.setAlign(7);
        layout.setPadding(density * 10.0f);

        LayoutItem panelView = new LayoutItem(layout);
        panelView.name = "Debug Panel";

        // Buttons are added in the order pr, a, b, q, w, e.
        ActionButton prButton = new ActionButton();
        prButton.init();
        prButton.getLabel().setText("pr");
        prButton.setStyle(ActionButton.BUTTON_STYLE);
        prButton.onAction.add(this.precipitationListener);
        panelView.addChild(prButton);

        ActionButton airplaneButton = new ActionButton();
        airplaneButton.init();
        airplaneButton.getLabel().setText("a");
        airplaneButton.setStyle(ActionButton.BUTTON_STYLE);
        airplaneButton.onAction.add(this.airplaneListener);
        panelView.addChild(airplaneButton);

        ActionButton resetButton = new ActionButton();
        resetButton.init();
        resetButton.getLabel().setText("b");
        resetButton.setStyle(ActionButton.BUTTON_STYLE);
        resetButton.onAction.add(this.resetListener);
        panelView.addChild(resetButton);

        ActionButton qButton = new ActionButton();
        qButton.init();
        qButton.getLabel().setText("q");
        qButton.setStyle(ActionButton.BUTTON_STYLE);
        qButton.onAction.add(this.eventQListener);
        panelView.addChild(qButton);

        ActionButton wButton = new ActionButton();
        wButton.init();
        wButton.getLabel().setText("w");
        wButton.setStyle(ActionButton.BUTTON_STYLE);
        wButton.onAction.add(this.eventWListener);
        panelView.addChild(wButton);

        ActionButton eButton = new ActionButton();
        eButton.init();
        eButton.getLabel().setText("e");
        eButton.setStyle(ActionButton.BUTTON_STYLE);
        eButton.onAction.add(eventEListener);
        panelView.addChild(eButton);

        return panelView;
    }

    private void triggerEventE() {
        sendSpecialEvent("e");
    }

    /**
     * The special event reaches the landscape directly, without being posted; only the download
     * scheduling goes to the system dispatcher, with a delay of 0.
     */
    private void spawnAirplane() {
        this.context.getStageHolder().canvas.yoStage.getLandscape().getRootPart().specialEvent("spawnAirplane");
        RsSystemContext.getInstance().dispatcher.postTask(new Task2() {
            @Override
            public void run() {
                Host.getInstance().getAppState().getRandomLandscape().scheduleNextDownload(0L);
            }
        });
    }

    private void resetAirplane() {
        this.context.getStageHolder().canvas.yoStage.getLandscape();
        // The switch happens only once the current random landscape has been seen; otherwise this
        // does nothing. After a switch the next download is scheduled with no delay.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            RandomLandscape landscapePlayer = Host.getInstance().getAppState().getRandomLandscape();
            if (landscapePlayer.isCurrentSeen()) {
                landscapePlayer.switchLandscape();
                landscapePlayer.scheduleNextDownload(0L);
            }
            return null;
        });
    }

    /**
     * Ends with an immediate update, so the panel and promo mode match the current options without
     * waiting for a change event.
     */
    public void register() {
        if (this.context.getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) this.context.getActivity();
            if (activity == null) {
                return;
            }
            activity.keyEventSignal.add(this.keyListener);
        }
        Options.getRead().onChange.add(this.optionsListener);
        updateDebugPanel();
    }

    /**
     * Releases only the listeners and the DebugTool. The panel stays in the header and promo mode
     * keeps its state, so a later register reuses the same panel view.
     */
    public void unregister() {
        Activity activity = this.context.getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // Removal happens only if the listener is present, which covers the case where
            // register never added it.
            if (mainActivity.keyEventSignal.contains(this.keyListener)) {
                mainActivity.keyEventSignal.remove(this.keyListener);
            }
        }
        Options.getRead().onChange.remove(this.optionsListener);
        if (this.debugHelper != null) {
            this.debugHelper.dispose();
            this.debugHelper = null;
        }
    }

    public LayoutItem getDebugPanel() {
        return this.debugPanelView;
    }

    private void triggerEventW() {
        sendSpecialEvent("w");
    }

    private void triggerEventQ() {
        sendSpecialEvent("q");
    }

    /**
     * Lists four intensities. A tap edits the precipitation of the weather controller's debug
     * weather in place, then posts an InvalidateRunnable for that controller. The click handler
     * never dismisses the dialog, so it stays open for further choices.
     */
    public void showPrecipitationDialog() {
        Context context = this.context.getContext();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        View layout = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.simple_list_layout, null);
        ListView listView = (ListView) layout.findViewById(R.id.list);
        listView.setAdapter(new SimpleListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, new SimpleListAdapter.Item[]{
                new SimpleListAdapter.Item("default", "default"),
                new SimpleListAdapter.Item("light", "light"),
                new SimpleListAdapter.Item("regular", "regular"),
                new SimpleListAdapter.Item("heavy", "heavy")
        }));
        listView.setOnItemClickListener((parentView, view, index, id) -> {
            final String value = ((SimpleListAdapter.Item)listView.getAdapter().getItem(index)).value;
            final MomentWeatherController weatherController = this.context.getModel().getMomentModel().weatherController;
            Precipitation precipitation = weatherController.getDebugWeather().sky.precipitation;
            // 'default' marks the precipitation as not provided and leaves mode and intensity as
            // they were. Example: choosing 'heavy' with no mode set gives mode 'snow', intensity
            // 'heavy' and error null; an existing mode is kept.
            final boolean isDefault = Utils.equalsNullSafe(value, "default");
            precipitation.error = isDefault ? "notProvided" : null;
            if (!isDefault) {
                if (precipitation.mode == null) {
                    precipitation.mode = "snow";
                }
                precipitation.intensity = value;
            }
            // The invalidation is posted to the app's thread controller rather than run in the
            // dialog's click callback.
            this.context.getThreadController().postTask(new InvalidateRunnable(this, weatherController));
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.create().show();
    }

    /**
     * Promo mode follows DeviceCheck.isPromoMode on every update, whether or not the panel is
     * shown. Showing the panel needs both the device setting and DebugFlags.logEnabled.
     */
    private void updateDebugPanel() {
        ForecastBox screen = this.context.getStageHolder().screen;

        setDebugMode(DeviceCheck.isPromoMode());
        if (DeviceCheck.isDebugPanelEnabled() && DebugFlags.logEnabled) {
            if (this.debugPanelView == null) {
                this.debugPanelView = createDebugPanel();
                this.debugHelper = new DebugTool(this.context.getSoundManager());
                // The panel is added to the header panel once, when it is created; later updates
                // only toggle its visibility.
                screen.getHeaderPanel().addChild(this.debugPanelView);
            }
            this.debugPanelView.setVisible(true);
            return;
        }

        // A panel that was never created needs no hiding.
        UiControl debugPanel = this.debugPanelView;
        if (debugPanel == null) {
            return;
        }
        debugPanel.setVisible(false);
        // Only hiding invalidates the screen; showing relies on setVisible alone.
        screen.invalidate();
    }

    /**
     * Events from the buttons and the key listener are posted to the app's thread controller, so
     * the landscape handles them in their own task and not inside the caller.
     */
    private void sendSpecialEvent(final String eventName) {
        this.context.getThreadController().postTask(new Task2() {
            @Override
            public void run() {
                DebugPanel.this.context.getStageHolder().canvas.yoStage.getLandscape().getRootPart().specialEvent(eventName);
            }
        });
    }

    /**
     * The weather reads its records again on the main thread, where its loads run: the promo's
     * or, without them, the cached ones.
     */
    private static void reloadWeather(Location location) {
        RsSystemContext.getInstance().dispatcher.post(() -> {
            location.weather.locationSelected();
            return null;
        });
    }

    /**
     * Switches promo mode on or off. On sets a fixed debug clock, the summer season and promo
     * weather records. Off clears each of these and returns to live time. Both paths end with a
     * weather reload and an apply of the moment model.
     */
    private void setDebugMode(boolean debugMode) {
        // Repeated calls with the same mode are ignored; this matters because updateDebugPanel
        // calls this on every option change.
        if (this.debugActive == debugMode) {
            return;
        }
        this.debugActive = debugMode;
        LocationSession locationSession = this.context.getModel();
        Location location = locationSession.getLocation();
        MomentModel momentModel = locationSession.getMomentModel();
        float timeZone = momentModel.moment.getTimeZone();
        if (!debugMode) {
            // A debug GMT of 0 turns the fixed clock off. The moment then goes live, and the
            // season and weather-record overrides are cleared before the weather reloads.
            DateUtils.setDebugGmt(0L);
            momentModel.moment.goLive();
            momentModel.moment.refresh();
            momentModel.day.setDebugSeasonId(null);
            location.weather.current.setDebugJson(null);
            location.weather.forecast.setDebugJson(null);
            reloadWeather(location);
            momentModel.invalidateAll();
            momentModel.apply();
            return;
        }
        // Example: with an offset of 3 hours, 10,800,000 ms are subtracted from the created time,
        // so the live clock reads 07:20 at the location.
        long debugGmt = DateUtils.createTime(2014, 4, 15, 7, 20, 0) - (int) timeZone * 3600000L;
        DateUtils.setDebugGmt(debugGmt);
        AppConfig.log("TimeUtil.debugGmt=" + debugGmt + ", timeZone=" + timeZone);
        momentModel.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
        momentModel.moment.refresh();
        // Read after the debug clock was set; this is the time the current record is shifted to.
        long gmt = DateUtils.getGmt();
        // The record is loaded and shifted only on first use. Later switches into promo mode reuse
        // the already-shifted object, even though gmt is read again.
        if (this.currentJson == null) {
            JSONObject json = null;
            try {
                json = JsonUtil.loadAsset("weather/currentForPromo.js");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            this.currentJson = json;
            JSONObject json2 = this.currentJson;
            // If an asset fails to load, the method returns with debugActive already true. Nothing
            // retries the load until the mode is turned off and on again, and the clock and season
            // stay set without a weather reload.
            if (json2 == null) {
                return;
            }
            DebugWeatherUtil.adjustCurrentDomStartTime(json2, gmt);
        }
        location.weather.current.setDebugJson(this.currentJson);
        if (this.forecastJson == null) {
            JSONObject json3 = null;
            try {
                json3 = JsonUtil.loadAsset("weather/forecastForPromo.js");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            this.forecastJson = json3;
            JSONObject json4 = this.forecastJson;
            if (json4 == null) {
                return;
            }
            // The forecast is shifted by the time zone, not by gmt.
            DebugWeatherUtil.adjustForecastDomStartTime(json4, timeZone);
        }
        location.weather.forecast.setDebugJson(this.forecastJson);
        // Both records are set before the reload, so the weather reads the promo ones.
        reloadWeather(location);
        momentModel.invalidateAll();
        momentModel.apply();
    }
}
