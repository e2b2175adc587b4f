/*
 * Reports launch-time and deep-link statistics to the app's analytics service. onStart runs
 * trackLaunchStats, which reads the location manager, the app state's home landscape, launch
 * preferences, sound volume and the stored alarm options, then logs one event per fact and sets a
 * "landscape" user property. trackExternalLink is separate: it sorts the referrer of an incoming
 * intent into a web or app source. No state is kept between calls, and each event gets a fresh
 * Bundle holding string values.
 */
package yo.activity;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.RsSystemContext;
import app.json.JsonUtil;

import rs.lib.util.Utils;

import host.model.landscape.natives.NativeLandscapeIds;

import yo.host.Host;
import yo.host.settings.HostPreferences;
import yo.host.settings.SoundSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class AnalyticsTracker {
	/**
	 * The fragment argument is not stored; every method reads from process-wide singletons
	 * instead.
	 */
	public AnalyticsTracker (MainFragment mainFragment) {
	}
	
	/**
	 * At the main screen's app-ready: the launch statistics.
	 */
	public void onStart () {
		trackLaunchStats();
	}

	/**
	 * Prefers the Uri referrer extra and falls back to parsing the referrer-name string extra;
	 * returns null when neither extra is present.
	 */
	private Uri getReferrerUri (Intent intent) {
		Uri referrer = (Uri)intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer != null) {
            return referrer;
        }
        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
        	try {
        		return Uri.parse(referrerName);
        	} catch (ParseException e) {
				return null;
        	}
        }
        return null;
	}

	/**
	 * Tracks the referrer of an external link.
	 */
	public void trackExternalLink(Intent data) {
		// Web referrers log source "web". An android-app referrer logs "Google app" only for the
		// Google search app package. Any other scheme or package logs nothing.
		Uri referrer = this.getReferrerUri(data);
		if(referrer == null) return;

		if("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
			Bundle extras = new Bundle();
			extras.putString("source", "web");
			RsSystemContext.getInstance().getAnalytics().logEvent("external_link_visit", extras);
		} else if("android-app".equals(referrer.getScheme())) {
			AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(referrer);
			String packageName = appUri.getPackageName();
			if("com.google.android.googlequicksearchbox".equals(packageName)) {
				Bundle extras = new Bundle();
				extras.putString("source", "Google app");
				RsSystemContext.getInstance().getAnalytics().logEvent("external_link_visit", extras);
			} else if("com.google.appcrawler".equals(packageName)) {
				// nothing is tracked for the app crawler
			}
		}
	}

	/**
	 * Events are logged in this order: geo_location, then the provider, station and
	 * landscape-selected events (only when the home location is in the collection), then the
	 * landscape stats, sound_on and alarm_clock_enabled. Everything after the home block is logged
	 * even when the home location info is missing.
	 */
	public void trackLaunchStats () {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		boolean geolocationEnabled = locationManager.isGeoLocationEnabled();
		
		Bundle extras = new Bundle();
		extras.putString("value", Boolean.toString(geolocationEnabled));
		RsSystemContext.getInstance().getAnalytics().logEvent("geo_location", extras);

		// homeId is resolved before the null check because the hosted-landscape event below also
		// reports it.
		String homeId = locationManager.resolveHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(homeId);
		if (info != null) {
			String providerId = locationManager.findProviderId(homeId, "current");
			Bundle extras1 = new Bundle();
			extras1.putString("providerId", providerId);
			RsSystemContext.getInstance().getAnalytics().logEvent("current_provider", extras1);

			providerId = locationManager.findProviderId(homeId, "forecast");
			Bundle extras2 = new Bundle();
			extras2.putString("providerId", providerId);
			RsSystemContext.getInstance().getAnalytics().logEvent("forecast_provider", extras2);

			if (info.getStationInfo() != null) {
				RsSystemContext.getInstance().getAnalytics().logEvent("weather_station_selected", null);
			}
			boolean selected = HostPreferences.wasLandscapeSelected();
			Bundle extras3 = new Bundle();
			extras3.putString("value", Boolean.toString(selected));
			RsSystemContext.getInstance().getAnalytics().logEvent("was_landscape_selected", extras3);
		}
		
		String landscapeId = Host.getInstance().getAppState().resolveLandscapeId("#home");
		// Landscapes hosted on that domain are reported under their own id bucket.
		// No landscape set for the home (null) is the default one.
		boolean isHostedLandscape = landscapeId != null && landscapeId.contains("landscape.fernsoft.example");

		// A picture landscape is one that is not in the native id list and is not null, "#random"
		// or empty. For example, "#random" gets index -1 but is excluded, so its stat id stays
		// "#random". An id outside the native list becomes "picture", or the hosted bucket if it
		// contains the domain.
		int i = NativeLandscapeIds.getIds().indexOf(landscapeId);
		boolean pictureLandscape = i == -1 && landscapeId != null && !"#random".equals(landscapeId) && !Utils.equalsNullSafe(landscapeId, "");
		String landscapeStatId = landscapeId;
		if (pictureLandscape) {
			landscapeStatId = isHostedLandscape ? "picture_fernsoft" : "picture";
		}
		// Only users past 30 launches report per-landscape counts; a launch count of exactly 30
		// does not qualify.
		if (HostPreferences.getLaunchCount() > 30) {
			Bundle extras1 = new Bundle();
			extras1.putString("id", landscapeStatId);
			RsSystemContext.getInstance().getAnalytics().logEvent("landscapes_30_launches", extras1);

			if (pictureLandscape && isHostedLandscape) {
				Bundle extras2 = new Bundle();
				extras2.putString("locationId", homeId);
				extras2.putString("landscapeId", landscapeId);
				RsSystemContext.getInstance().getAnalytics().logEvent("fernsoft_landscapes_30_launches", extras2);
			}
		}
		// Set on every launch, whatever the launch count.
		RsSystemContext.getInstance().getAnalytics().setUserProperty("landscape", landscapeStatId);

		float sound = SoundSettings.getVolume();
		// Any positive volume counts as on; zero or below is off.
		boolean soundOn = sound > 0;
		
		Bundle extras4 = new Bundle();
		extras4.putString("on", Boolean.toString(soundOn));
		RsSystemContext.getInstance().getAnalytics().logEvent("sound_on", extras4);

		boolean alarmEnabled = false;
		// Alarms are stored as an object keyed by alarm id under alarmClock/alarms. names() is
		// null for an empty object, hence the second check.
		JSONObject alarmClock = JsonUtil.getObjectOrNull(Options.getRead().getJson(), "alarmClock/alarms");
		if (alarmClock != null && alarmClock.names() != null) {
			JSONArray array = alarmClock.names();
			int size = array.length();
			// The loop does not stop early; the flag ends true if any alarm has enabled == 1.
			for (int i1 = 0; i1 < size; i1++) {
				String id = (String)JsonUtil.getItem(array, i1);
				JSONObject o = JsonUtil.getObjectOrNull(alarmClock, id);
				if (JsonUtil.getInt(o, "enabled") == 1) {
					alarmEnabled = true;
				}
			}
		}
		
		Bundle extras5 = new Bundle();
		extras5.putString("enabled", Boolean.toString(alarmEnabled));
		RsSystemContext.getInstance().getAnalytics().logEvent("alarm_clock_enabled", extras5);
	}

}
