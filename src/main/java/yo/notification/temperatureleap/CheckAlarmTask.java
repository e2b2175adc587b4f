package yo.notification.temperatureleap;

import support.lib.core.Task2;

import yo.host.Host;

public final class CheckAlarmTask implements Task2 {
  CheckAlarmTask() {
  }

  @Override
  public void run() {
      // Delegates the alarm to the shared temperature-leap controller.
      Host host = Host.getInstance();
      host.getTemperatureLeapNotification().onAlarm();
  }
}
