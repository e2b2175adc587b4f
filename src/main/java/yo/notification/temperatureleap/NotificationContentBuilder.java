/*
 * Builds a NotificationContent from a LeapInfo forecast plus a time label and a tomorrowTemp
 * value, all supplied through setters before build is called. build starts from an all-defaults
 * content, then applies the top text and icon, the badge and color, the bottom text and the time
 * text. Each step sets its own fields, so their order does not change the result. Each step also
 * does nothing when no forecast is set, so a null forecast gives zeros and empty strings.
 */
package yo.notification.temperatureleap;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;

import support.core.DebugFlags;
import s.a.i0.time.DateUtils;
import app.i18n.LocaleManager;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;

public final class NotificationContentBuilder {
    /**
     * Placeholder only; build always replaces it before anything reads it.
     */
    private NotificationContent content = new NotificationContent(0, 0, 0, null, null, null, 63, null);
    private LeapInfo forecast;
    /**
     * Shown after the temperature in the bottom line when setTimeLabel was never called.
     */
    private String timeLabel = "?";
    private float tomorrowTemp;

    static {
        new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final void applyBottomText() {
        LeapInfo leapInfo = this.forecast;
        if (leapInfo != null) {
            // Gives e.g. "About <formatted temperature> tomorrow" for label "tomorrow", or ends in
            // " ?" with the default label.
            String formatTemperature = WeatherUtil.formatTemperature(leapInfo.getTemperature(), true, true);
            String aboutText = LocaleManager.format("About {0}", formatTemperature);
            String label = this.timeLabel;
            NotificationContent notificationContent = this.content;
            StringBuilder sb = new StringBuilder();
            sb.append(aboutText);
            sb.append(" ");
            sb.append(label);
            String bottomText = sb.toString();
            notificationContent.setBottomText(bottomText);
        }
    }

    private final void applyIconAndColor() {
        boolean isWarmerAboveZero = false;
        int badgeRes = R.drawable.ic_tem_rise_notification;
        LeapInfo leapInfo = this.forecast;
        if (leapInfo != null) {
            // Only a strict drop below the base temperature switches to the fall badge; an equal
            // temperature keeps the rise badge.
            if (leapInfo.getTemperature() < leapInfo.getBaseTemperature()) {
                badgeRes = R.drawable.ic_tem_fall_notification;
            }
            // Example: base 2, temperature -3 makes isCold; base 20, temperature 27 makes isHot;
            // base 10, temperature 15 makes neither.
            boolean isCold = leapInfo.getTemperature() < leapInfo.getBaseTemperature() && leapInfo.getTemperature() < 0.0f;
            boolean isHot = leapInfo.getTemperature() > leapInfo.getBaseTemperature() && leapInfo.getTemperature() >= 25.0f;
            // With this flag on, any rise that ends above 0 counts as hot. For example, base 5 and
            // temperature 8 then take the hot color.
            if (DebugFlags.analyticsEnabled) {
                if (leapInfo.getTemperature() > leapInfo.getBaseTemperature() && leapInfo.getTemperature() > 0.0f) {
                    isWarmerAboveZero = true;
                }
                if (isWarmerAboveZero) {
                    isHot = true;
                }
            }
            // Fallback color when neither isCold nor isHot holds; isCold is checked first,
            // although the two cannot both be true.
            int parseColor = Color.parseColor("#8b9faf");
            if (isCold) {
                parseColor = Color.parseColor("#54a0c7");
            } else if (isHot) {
                parseColor = Color.parseColor("#e88f5f");
            }
            this.content.setBadgeRes(badgeRes);
            this.content.setColor(parseColor);
        }
    }

    private final void applyTimeText() {
        LeapInfo leapInfo = this.forecast;
        if (leapInfo != null) {
            // If formatTime returns null, timeText keeps the "" default from build.
            String timeText = DateUtils.formatTime(DateUtils.gmtToLocal(leapInfo.getTime(), this.tomorrowTemp));
            if (timeText != null) {
                this.content.setTimeText(timeText);
            }
        }
    }

    private final void applyTopText() {
        LeapInfo leapInfo = this.forecast;
        if (leapInfo != null) {
            String topText = LocaleManager.translate("Warming expected tomorrow");
            int iconRes = R.drawable.ic_tem_rise;
            // As with the badge, only a strict drop picks the cooling text and icon; equal values
            // read as warming.
            if (leapInfo.getTemperature() < leapInfo.getBaseTemperature()) {
                topText = LocaleManager.translate("Cooling expected tomorrow");
                iconRes = R.drawable.ic_tem_fall;
            }
            NotificationContent notificationContent = this.content;
            notificationContent.setTopText(topText);
            this.content.setIconRes(iconRes);
        }
    }

    public final NotificationContent build() {
        // A fresh object on each call means content returned by an earlier build is not changed by
        // later builds.
        this.content = new NotificationContent(0, 0, 0, null, null, null, 63, null);
        applyTopText();
        applyIconAndColor();
        applyBottomText();
        applyTimeText();
        return this.content;
    }

    public final void setForecast(LeapInfo leapInfo) {
        this.forecast = leapInfo;
    }

    public final void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }

    public final void setTomorrowTemp(float tomorrowTemp) {
        this.tomorrowTemp = tomorrowTemp;
    }
}
