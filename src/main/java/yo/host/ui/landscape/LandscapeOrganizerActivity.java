/*
 * Hosts the landscape organizer fragment and closes with a result once the fragment's shared view
 * model publishes one. A fresh fragment gets the launching intent's extras as arguments and binds
 * the view model from its created callback. After recreation, the existing fragment is found in
 * the placeholder during doCreate and bound there instead. The result extras are written into a
 * new intent, passed to setResult, and the activity then finishes.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.selection.state.extras.LandscapeExtras;

public class LandscapeOrganizerActivity extends BaseActivity<LandscapeOrganizerFragment> {
    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(Host.getInstance().hostCallback, R.id.fragment_placeholder);
    }

    private void bindViewModel(Fragment fragment) {
        // The view model is scoped to the fragment, so the activity and fragment share one
        // instance; observing with the fragment as owner stops delivery once the fragment is
        // destroyed.
        viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        viewModel.getResultState().observe(fragment, resultExtras -> {
            onResultSelected(resultExtras);
        });
    }

    protected void finishWithResult(int result, Intent intent) {
        setResult(result, intent);
        finish();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (fragment != null)
            bindViewModel(fragment);
    }

    @Override
    protected LandscapeOrganizerFragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.onCreated.add(result -> {
            bindViewModel(result);
        });
        return fragment;
    }

    private void onResultSelected(LandscapeExtras resultExtras) {
        Intent resultIntent = new Intent();
        resultExtras.writeToIntent(resultIntent);
        // The result code is passed as the activity's result code, so the caller reads it from
        // resultCode, not from the intent.
        finishWithResult(resultExtras.resultCode, resultIntent);
    }
}
