/*
 * Builds and shows a dialog that offers a locked feature: a purchase button, an optional
 * screenshot, then either a trial Try button or a reward box, plus an underlined Not now link.
 * Callers fill the public texts and call the setters, and optionally startRewardedVideo, before
 * show(), which reads all of them once while inflating the layout. The Runnable given to show() is
 * the unlock action; it runs from the trial Try button, from the reward button when no video
 * controller exists, or after a successful rewarded video. Cancelling runs cancelCallback, and
 * every close disposes the video controller and dispatches onDismissEvent.
 */
package yo.host.paidfeature;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.DeviceFlags;
import app.i18n.LocaleManager;
import app.signal.Signal;
import app.event.Event;
import app.event.Listener;
import org.apache.commons.lang3.ArrayUtils;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
	private final Activity activity;
	private String title;
	private String summary;
	private int photoDiscovery;
	public String fullVersionText;
	public String notNowText;

	public Runnable cancelCallback;

	/**
	 * If media reward available
	 */
	public boolean rewardAvailable = true;

	public String rewardText;
	private Dialog dialog;
	private String imagePathBase;
	private String supportedLanguages;
	private Runnable rewardCallback;

	public Signal onDismissEvent = new Signal();

	/**
	 * Dialog.cancel() also dismisses, so this runs on every close path; it releases any video
	 * controller so a later show() will not reuse it.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			if (psrewardedVideo != null) {
				psrewardedVideo.dispose();
				psrewardedVideo = null;
			}

			PaidFeatureDialog.this.onDismissEvent.dispatch(null);
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// Read into a local so the null check and the call see the same value even if the
			// field is reassigned meanwhile.
			Runnable r = cancelCallback;
			if(r != null) r.run();
		}
	};
	/**
	 * -1 means no bundled screenshot; show() then hides the image view and attaches no click
	 * handler to it.
	 */
	private int imageResId = -1;
	private RewardedVideoWithFallbackController psrewardedVideo;

	public PaidFeatureDialog(Activity activity, String title, String summary, int photoDiscovery) {
		this.activity = activity;
		this.title = title;
		this.summary = summary;
		this.photoDiscovery = photoDiscovery;
	}

	/**
	 * Must run before show(), because show() only offers Watch video when this controller already
	 * exists; the finish event carries success and is routed to onRewardedVideoFinished.
	 */
	public void startRewardedVideo(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
		psrewardedVideo = new RewardedVideoWithFallbackController(activity, rewardedVideoOwner, interstitialOwner);
        psrewardedVideo.onFinish.add((Listener<Event>) (e) -> {
            onRewardedVideoFinished(((RewardedVideoWithFallbackController.FinishEvent)e).success);
        });
	}

	/**
	 * Zero means no trial; any other value, negatives included, shows the trial box and hides the
	 * reward box.
	 */
	private int trialDaysLeft;

	public void setTrialDaysLeft(int value) {
		trialDaysLeft = value;
	}

	/**
	 * The callback must be non-null whenever a Try or fallback button can be pressed, since those
	 * handlers run it without a check.
	 */
	public void show(Runnable callback) {
		rewardCallback = callback;

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view =	inflater.inflate(R.layout.paid_feature_dialog_layout, null);
		
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
		boolean vertical = activity.getResources().getConfiguration().orientation == 1;

		// fill YoWindow views
		view.findViewById(R.id.yowindow_box).setVisibility(rewardAvailable ? View.GONE : View.VISIBLE);
		if(!rewardAvailable) {
			String appName = LocaleManager.translate("YoWindow Weather");
			TextView nameView = (TextView)view.findViewById(R.id.app_name);
			nameView.setText(appName);
		}

		// fill texts
		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		if(title != null) titleView.setText(title);

		TextView summaryView = (TextView) view.findViewById(R.id.summary);
		// Tablets in landscape hide the summary, and the screenshot below uses the same rule;
		// phones show both in either orientation.
		boolean showSummary = summary != null && (vertical || !DeviceFlags.isTablet);
		summaryView.setVisibility(showSummary ? View.VISIBLE : View.GONE);
		if(summary != null) summaryView.setText(summary);

		String fullVersionLabel = (fullVersionText != null) ? fullVersionText : LocaleManager.translate("Remove limitations");
		TextView fullVersionDescription = (TextView)view.findViewById(R.id.full_version_description);
		fullVersionDescription.setText(fullVersionLabel);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view).setCancelable(true);
		final Dialog dialog = builder.create();
		// Kept in a field so onRewardedVideoFinished can close the dialog after the video ends.
		this.dialog = dialog;
		dialog.setOnDismissListener(dismissListener);
		dialog.setOnCancelListener(cancelListener);

		// add "Get Full Version" button
		Button addButton = (Button)view.findViewById(R.id.add_button);
		addButton.setText(LocaleManager.translate("Get Full Version"));
		// The buy button dismisses rather than cancels, so cancelCallback does not run on this
		// path.
		addButton.setOnClickListener((v) -> {
            PurchaseHelper.openPurchase(activity, photoDiscovery);
            dialog.dismiss();
		});

		// add feature screenshot to the dialog
		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		if(imageResId != -1) {
			imageView.setImageDrawable(activity.getResources().getDrawable(imageResId));

			// Unlike the buy button, a screenshot tap cancels, so cancelCallback runs as well as
			// the purchase screen opening.
			imageView.setOnClickListener((v) -> {
				PurchaseHelper.openPurchase(activity, photoDiscovery);
				dialog.cancel();
			});
		}
		imageView.setVisibility(imageResId != -1 && (vertical || !DeviceFlags.isTablet) ? View.VISIBLE : View.GONE);

		String lang = LocaleManager.languageOf(LocaleManager.getLocale());
		// Ukrainian locales use the Russian screenshot.
		if("uk".equals(lang)) {
			lang = "ru";
		}
		// Example: with "en,de,ru" a Ukrainian locale gets "ru", a French one gets "en"; if
		// neither the locale nor "en" is listed, no remote image is requested. The split does not
		// trim, so entries must have no spaces.
		String[] languages = supportedLanguages != null ? supportedLanguages.split(",") : null;
		String imageLanguage = null;
		if(languages != null) {
			if(ArrayUtils.contains(languages, lang)) {
				imageLanguage = lang;
			}
			if(imageLanguage == null && ArrayUtils.contains(languages, "en")) {
				imageLanguage = "en";
			}
		}
		if(imageLanguage != null) {
			String imagePath = imagePathBase + "/" + imageLanguage + ".jpg";
			// The bundled resource serves as the placeholder; the load is started even when the
			// image view was hidden above.
			ImageLoader.loadImage(activity, imagePath, imageResId, imageView);
		}

		boolean isTrial = trialDaysLeft != 0;
		View trialBox = view.findViewById(R.id.trial_box);
		trialBox.setVisibility(isTrial ? View.VISIBLE : View.GONE);

		if(isTrial) {
			TextView daysLeftView = (TextView) view.findViewById(R.id.trial_days_left_notice);
			daysLeftView.setText(LocaleManager.format("{0} days left", "" + trialDaysLeft));

			Button button = (Button) view.findViewById(R.id.try_button);
			button.setText(LocaleManager.translate("Try"));
			button.setOnClickListener((v) -> {
				rewardCallback.run();
				dialog.dismiss();
			});
		}

		// When rewards are available this first visibility is overridden just below, so the box
		// shows only with rewards and no active trial.
		View rewardBox = view.findViewById(R.id.reward_box);
		rewardBox.setVisibility(rewardAvailable ? View.VISIBLE : View.GONE);
		if(rewardAvailable) {
			rewardBox.setVisibility(!isTrial ? View.VISIBLE : View.GONE);

			if(!isTrial) {
				TextView rewardTextView = (TextView)view.findViewById(R.id.watch_reward_text);
				rewardTextView.setText(rewardText != null ? rewardText : LocaleManager.translate("Watch a short video to unlock the feature"));
				// Without a controller from startRewardedVideo, the reward text is hidden and the
				// button becomes a Try that unlocks at once and dismisses.
				boolean canShow = psrewardedVideo != null;
				rewardTextView.setVisibility(canShow ? View.VISIBLE : View.GONE);
				Button button = (Button) view.findViewById(R.id.watch_reward_video);
				button.setText(LocaleManager.translate(canShow ? "Watch video" : "Try"));
				button.setOnClickListener((v) -> {
					if(canShow) {
						showRewardedVideo();
					} else {
						rewardCallback.run();
						dialog.dismiss();
					}
				});
			}
		}



		// add "Not now" button
		String notNowLabel = notNowText == null ? LocaleManager.translate("Not now") : notNowText;
		SpannableString content = new SpannableString(notNowLabel);
		// The underline spans the whole label, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		

		TextView notNowView = (TextView)view.findViewById(R.id.not_now);
		notNowView.setText(content);
		notNowView.setOnClickListener((v) -> {
            dialog.cancel();
		});

		// Touching outside cancels, so cancelCallback runs just as for Not now or back.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Unlocks only on success, then disposes and clears the controller before dismissing, so the
	 * dismiss listener finds nothing left to dispose; requires show() to have created the dialog.
	 */
	private void onRewardedVideoFinished(boolean success) {
		if (success) rewardCallback.run();

		psrewardedVideo.dispose();
		psrewardedVideo = null;
		dialog.dismiss();
	}

	private void showRewardedVideo() {
		psrewardedVideo.show();
	}

	public void setImageResId(int id) {
		imageResId = id;
	}

	public void setImagePathAndLanguages(String imagePathBase, String supportedLanguages) {
		this.imagePathBase = imagePathBase;
		this.supportedLanguages = supportedLanguages;
	}

}
