/*
 * Creates a notification channel from plain values, so callers need no API-level check of their
 * own before posting notifications to it.
 */
package rs.core.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {
    private NotificationHelper() {
    }

    /**
     * Creates (or updates) a notification channel; before Android 8 channels do not exist and
     * nothing is done.
     */
    public static void createChannel(Context context, String id, String name, String description, int importance) {
        // NotificationChannel and createNotificationChannel only exist from API 26, so older
        // devices must return here before they are touched.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        // A null description leaves the channel's description unset rather than passing null to
        // it.
        if (description != null) {
            channel.setDescription(description);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
