package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.RsSystemContext;
import lib.core.list.ListItem;
import yo.app.R;
import yo.host.Host;
import host.model.landscape.natives.NativeLandscapeIds;
import yo.host.HostLoad;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category.LandscapeCategoryItemsActivity;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape organizer opens for a location with its categories (live landscapes, nearby, own,
 * imported, random and the showcase groups from the stand-in server) and returns the landscape
 * tapped, or picked on the items screen that a category's header opens; the choice of where to show
 * it (this location or everywhere) and a landscape's card that returns Open.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void organizerShowsCategoriesAndReturnsThePickedLandscape() throws Exception {
        Host host = HostLoad.load(server.url);
        // The home's current weather brings the location's digest; a new one downloads its info,
        // which lists the nearby landscapes.
        HostLoad.homeWithWeather(host);
        LocationInfo home = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId());
        HostLoad.waitFor(() -> home.getServerInfo().getLandscapeItems() != null);
        Intent intent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", "#home");
        intent.putExtra("selectedLandscapeId", "com.yowindow.village");
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        LandscapeOrganizerFragment fragment = (LandscapeOrganizerFragment) activity.getCurrentFragment();
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        HostLoad.waitFor(() -> viewModel.getItems().getValue() != null && viewModel.getItems().getValue().size() > 5);

        List<String> ids = new ArrayList<>();
        for (LandscapeCategory category : viewModel.getItems().getValue()) {
            ids.add(category.categoryId);
        }
        assertEquals(Arrays.asList("native", "near", "author", "recent", "random", "1", "2", "3"), ids);
        assertEquals(NativeLandscapeIds.getIds().size(), viewModel.getItems().getValue().get(0).items.size());
        // Nearby: the two photo landscapes the server lists for Oxford, by their full URLs.
        List<LandscapeItem> nearby = viewModel.getItems().getValue().get(1).items;
        assertEquals(2, nearby.size());
        assertTrue(nearby.get(0).landscapeId.endsWith("/l/101"));

        // Where to show the landscape: this location or everywhere I go.
        viewModel.getCategoryState().showDialog();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Everywhere I go", ((ListItem) options.getAdapter().getItem(1)).title);
        shadowOf(options).performItemClick(1);
        assertEquals(1, viewModel.getCategoryState().getSelectedIndex());
        assertTrue(viewModel.getCategoryState().userPicked);

        // The live landscapes' row shows their thumbnails; a tap on the second one picks it.
        RecyclerView categories = activity.findViewById(R.id.categories_list);
        HostLoad.waitFor(() -> categories.getChildCount() > 0 && ((RecyclerView) categories.getChildAt(0).findViewById(R.id.list)).getChildCount() > 1);
        RecyclerView natives = categories.getChildAt(0).findViewById(R.id.list);
        View town = natives.getChildAt(1);
        assertEquals("Airport", ((TextView) town.findViewById(R.id.text)).getText().toString());
        town.performClick();
        HostLoad.waitFor(activity::isFinishing);

        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals("com.yowindow.airport", shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId"));

        // Opened again, a tap on the live landscapes' header opens the category's items screen; the
        // landscape picked there is the organizer's result.
        LandscapeOrganizerActivity again = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        RecyclerView rows = again.findViewById(R.id.categories_list);
        HostLoad.waitFor(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.header_section).performClick();
        ShadowActivity.IntentForResult seeAll = shadowOf(again).getNextStartedActivityForResult();
        LandscapeCategoryItemsActivity items = Robolectric.buildActivity(LandscapeCategoryItemsActivity.class, seeAll.intent).setup().get();
        RecyclerView list = items.findViewById(R.id.list);
        assertEquals(NativeLandscapeIds.getIds().size(), list.getAdapter().getItemCount());
        HostLoad.waitFor(() -> list.getChildCount() > 2);
        list.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());
        shadowOf(again).receiveResult(seeAll.intent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        HostLoad.waitFor(again::isFinishing);
        assertEquals("com.yowindow.town", shadowOf(again).getResultIntent().getStringExtra("selectedLandscapeId"));

        // Recreated, as on a rotation, the organizer asks where to show the landscape in one
        // dialog, the new screen's.
        ActivityController<LandscapeOrganizerActivity> rotated = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().recreate();
        Fragment restored = rotated.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        int dialogs = ShadowDialog.getShownDialogs().size();
        ViewModelProviders.of(restored).get(LandscapeOrganizerViewModel.class).getCategoryState().showDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // A landscape's card, opened with the arguments the view model gives it, returns Open.
        Intent cardIntent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeCardActivity.class);
        cardIntent.putExtras(LandscapeCardFragment.Factory.createArguments("Oxford", false, viewModel.getItems().getValue().get(0).items.get(2)));
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup().get();
        Button open = card.findViewById(R.id.button);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals("com.yowindow.town", shadowOf(card).getResultIntent().getData().toString());
    }
}
