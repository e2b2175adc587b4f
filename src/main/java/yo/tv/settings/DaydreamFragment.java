/*
 * Shows help on setting the app as the TV daydream, as a guidance page with no actions. A custom
 * layout replaces the stock guidance view. Its help view gets HTML from a string resource, with
 * inline images for the "settings" and "daydream" sources drawn by SettingsImageGetter.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.i18n.LocaleManager;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends GuidedStepFragment {

    /**
     * Maps img sources to drawables; any other source returns null.
     */
    private class SettingsImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int drawableId = -1;
            if (source.equals("settings")) {
                drawableId = R.drawable.ic_settings_white_24px;
            } else if (source.equals("daydream")) {
                drawableId = R.drawable.ic_settings_system_daydream_white_24px;
            } else {
                return null;
            }
            Drawable drawable = getResources().getDrawable(drawableId);
            // Html image spans draw with the drawable's bounds, so setting them here gives the
            // image its natural size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }

    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.translate("Daydream");
        String breadcrumb = "YoWindow";
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                View view = super.onCreateView(inflater, container, guidance);
                TextView description = (TextView) view.findViewById(R.id.help);
                // The flags overload of Html.fromHtml needs API 24, which the NewApi suppression
                // on the class covers.
                description.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new SettingsImageGetter(), null));
                return view;
            }

            @Override
            public int onProvideLayoutId() {
                // This layout must contain a TextView with id help, since onCreateView sets its
                // text.
                return R.layout.tv_daydream_guidance;
            }
        };
    }

    /**
     * Adds nothing, so the page lists no actions.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
    }


}
