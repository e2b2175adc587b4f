/*
 * Event carrying a widget id and a Moment, created with the type string passed to super.
 */
package yo.host;

import rs.lib.time.Moment;

import app.event.Event;

public class WidgetMomentChangeEvent extends Event {
  public String widgetId;
  public Moment moment;

  public WidgetMomentChangeEvent(String id, Moment m) {
    super("wigetMomentChange");
    this.widgetId = id;
    this.moment = m;
  }
}
