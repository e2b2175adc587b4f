/*
 * Shows one line of text with the number of widgets the widget manager holds. The count is read
 * once, when the screen is created.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.widget.TextView;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.host.Host;

/**
 * Widgets screen: tells how many home-screen widgets the app has.
 */
public class WidgetSettingsActivity extends BaseActivity {
    public WidgetSettingsActivity() {
        // Only the host callback is passed; doCreate supplies its own content view.
        super(Host.getInstance().hostCallback);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleManager.translate("Widgets"));
        TextView text = new TextView(this);
        int count = Host.getInstance().getModel().getWidgetManager().getWidgets().size();
        text.setText(LocaleManager.translate("Widgets") + ": " + count);
        setContentView(text);
    }
}
