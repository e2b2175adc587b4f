/*
 * Hosts one LandscapeCategoryItemsFragment inside the category items layout. The launching
 * intent's extras, which LandscapeCategoryViewModel.initialize expects to hold the categoryItem
 * parcelable, are passed to the fragment as its arguments.
 */
package yo.host.ui.landscape.category;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import lib.android.ui.SingleFragmentActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCategoryItemsActivity extends SingleFragmentActivity<LandscapeCategoryItemsFragment> {
    public LandscapeCategoryItemsActivity() {
        super(Host.getInstance().hostCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.landscape_category_items_activity);
    }

    @Override
    protected LandscapeCategoryItemsFragment doCreateFragment(Bundle bundle) {
        LandscapeCategoryItemsFragment fragment = new LandscapeCategoryItemsFragment();
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
