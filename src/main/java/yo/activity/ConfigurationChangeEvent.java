/*
 * Event of type configurationChange that hands the new Configuration to its listeners.
 */
package yo.activity;

import android.content.res.Configuration;

import app.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
