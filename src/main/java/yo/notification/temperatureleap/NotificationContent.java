/*
 * Mutable holder for the parts of a temperature-leap notification: main icon, badge, color, top
 * and bottom lines and a time string. NotificationContentBuilder creates one with every field at
 * its default, then fills it in with the setters. Nothing is checked, so any field can hold
 * whatever a setter was given.
 */
package yo.notification.temperatureleap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotificationContent {
    private String bottomText;
    private int color;
    private int iconRes;
    /**
     * Drawable id for the rise or fall badge that the builder sets; it stays 0 after the
     * all-defaults constructor until setBadgeRes is called.
     */
    private int badgeRes;
    private String timeText;
    private String topText;

    public NotificationContent(int iconRes, int badgeRes, int color, String topText, String bottomText, String timeText) {
        this.iconRes = iconRes;
        this.badgeRes = badgeRes;
        this.color = color;
        this.topText = topText;
        this.bottomText = bottomText;
        this.timeText = timeText;
    }

    /**
     * Only the two text lines appear here; icon, badge, color and time are left out.
     */
    public String toString() {
        return "top=" + this.topText + ", bottom=" + this.bottomText;
    }

    // Each bit set in defaultsMask replaces the matching argument with its default value.
    public NotificationContent(int iconRes, int badgeRes, int color, String topText, String bottomText, String timeText, int defaultsMask, DefaultConstructorMarker marker) {
        // Worked case: mask 63 sets all six bits, giving icon 0, badge 0, color 0 and "" for all
        // three texts, so the nulls the builder passes for the strings never reach the fields.
        this((defaultsMask & 1) != 0 ? 0 : iconRes, (defaultsMask & 2) != 0 ? 0 : badgeRes, (defaultsMask & 4) == 0 ? color : 0, (defaultsMask & 8) != 0 ? "" : topText, (defaultsMask & 16) != 0 ? "" : bottomText, (defaultsMask & 32) != 0 ? "" : timeText);
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final String getTopText() {
        return this.topText;
    }

    public final void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public final void setBadgeRes(int badgeRes) {
        this.badgeRes = badgeRes;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public final void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public final void setTopText(String topText) {
        this.topText = topText;
    }

    public final int getBadgeRes() {
        return this.badgeRes;
    }
}
