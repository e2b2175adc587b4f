/*
 * Turns a notification intent into an action in MainFragment. It logs the notification id, then
 * acts on the first matching case in this order: app update required, landscape message, one of
 * three guides chosen by id, or opening a URL. guideFragment must be set while a notification is
 * handled; clearFragment drops the reference.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;

import base.core.platform.util.AndroidUtils;

import yo.activity.guide.EasterEggGuide;
import yo.activity.guide.GuideController;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;

public class NotificationHandler {
	private MainFragment guideFragment;
	private static String photoLandscapeType = "photoLandscape";
	private static String easterEggType = "easterEggHunt";
	private static String saleType = "sale";
	private static String urlType = "url";

	public NotificationHandler (MainFragment guideFragment) {
		this.guideFragment = guideFragment;
	}

	public void clearFragment() {
		this.guideFragment = null;
	}

	public void handleNotification (Intent data) {
		String title = data.getStringExtra("title");
		String message = data.getStringExtra("message");
		String id = data.getStringExtra("id");
		Bundle extras = new Bundle();
		extras.putString("id", id);
		RsSystemContext.getInstance().getAnalytics().logEvent("notifications", extras);

		// A missing or non-numeric versionCode extra makes parseInt throw and leaves -1, which
		// skips the update check.
		int versionCode = -1;
		try {
			String versionCodeValue = data.getStringExtra("versionCode");
			versionCode = Integer.parseInt(versionCodeValue);
		} catch (NumberFormatException e) {
			AppConfig.logException(e);
		}
		
		// Example: installed version 120 and notification version 125 show the update prompt, and
		// nothing else runs.
		boolean updateRequred = versionCode != -1 && AndroidUtils.getVersionCode(this.guideFragment.getActivity()) < versionCode;

		GuideController guideController = this.guideFragment.getGuideController();
		if (updateRequred) {
			guideController.showUpdate(title);
			return;
		}

		String landscapeId = data.getStringExtra("landscape");
		if (landscapeId != null) {
			guideController.showLandscapeMessage(title, message, landscapeId);
			return;
		}
		// An unrecognised id, or no id at all, ends here with only the analytics event logged.
		if (id != null) {
			if (Utils.equalsNullSafe(id, NotificationHandler.photoLandscapeType)) {
				PhotoLandscapeGuide guide = new PhotoLandscapeGuide(guideController);
				guide.showImmediately = true;
				guide.show();
				return;
			} else if (Utils.equalsNullSafe(id, NotificationHandler.saleType)) {
				SaleGuide guide = new SaleGuide(guideController);
				guide.showImmediately = true;
				guide.show();
				return;
			} else if (Utils.equalsNullSafe(id, easterEggType)) {
				EasterEggGuide guide = new EasterEggGuide(guideController);
				guide.showImmediately = true;
				guide.show();
				return;
			} else if(Utils.equalsNullSafe(id, NotificationHandler.urlType)) {
				String url = data.getStringExtra("url");
				if(url == null) return;

				Activity activity = this.guideFragment.getActivity();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// With no app to open the link, a translated "Error" toast appears; any other
				// failure is only logged.
				try {
					activity.startActivity(intent);
				} catch(ActivityNotFoundException e) {
					Toast.makeText(activity, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					AppConfig.logException(e);
				}
			}
		}
	}
}
