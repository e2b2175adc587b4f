/*
 * Callback that CheckAlarmReceiver queues on the host; when it runs, it passes the alarm on to the
 * temperature-leap notification's onAlarm.
 */
package yo.notification.temperatureleap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.host.Host;

public final class CheckAlarmTask implements Function0<Unit> {
  CheckAlarmTask() {
  }

  @Override
  public Unit invoke() {
      Host host = Host.getInstance();
      host.getTemperatureLeapNotification().onAlarm();
      return Unit.INSTANCE;
  }
}
