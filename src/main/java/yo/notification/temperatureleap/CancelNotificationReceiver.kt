/*
 * Receives the alarm set by scheduleNotificationCancel for 01:00 of the next local day and removes
 * the temperature-leap notification by its shared ID. It does nothing when given no context.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppConfig

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppConfig.log("CancelTemperatureLeapNotificationReceiver", "onReceive")
        context?.let {
            val manager = it.getSystemService("notification") as NotificationManager
            manager.cancel(TemperatureLeapNotificationController.NOTIFICATION_ID)
        }
    }
}
