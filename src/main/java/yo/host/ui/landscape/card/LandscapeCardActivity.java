/*
 * Hosts one LandscapeCardFragment inside the landscape card layout. The launching intent's extras
 * are passed to the fragment unchanged as its arguments, so the fragment receives whatever the
 * caller put on the intent.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import lib.android.ui.SingleFragmentActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCardActivity extends SingleFragmentActivity<LandscapeCardFragment> {
    public LandscapeCardActivity() {
        super(Host.getInstance().hostCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle bundle) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
