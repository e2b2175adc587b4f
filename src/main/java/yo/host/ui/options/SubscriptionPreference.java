/*
 * Preference row whose title and summary text are set in code on every bind, replacing what the
 * layout supplied.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.i18n.LocaleManager;

import yo.app.R;

public class SubscriptionPreference extends Preference {
    private TextView titleView;
    private TextView summaryView;

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(LocaleManager.translate ("Remove limitations"));
        summaryView = (TextView)view.findViewById(R.id.summary);
        // The summary is built from translated pieces, such as "No ads. All landscapes
        // available.", and then translated again as a whole.
        summaryView.setText(LocaleManager.translate (LocaleManager.translate ("No ads") + ". " + LocaleManager.translate ("All landscapes available") + "."));
    }

    public SubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionPreference(Context context) {
        super(context);
    }

}
