/*
 * Activity that shows RadarFragment in fragment_container through BaseActivity's host callback.
 * doCreate hides any action bar and inflates the map layout.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import lib.android.ui.BaseActivity;

import app.i18n.LocaleManager;
import yo.app.R;
import yo.host.Host;

public class RadarActivity extends BaseActivity {
    public RadarActivity() {
        super(Host.getInstance().hostCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        try {
            setContentView(R.layout.activity_map);
        } catch (InflateException unused) {
            Toast.makeText(this, LocaleManager.translate("Error"), 1).show();
            finish();
        }
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new RadarFragment();
    }
}
