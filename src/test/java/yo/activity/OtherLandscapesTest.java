/*
 * Runs two main screens one after the other and checks which landscape each stage holds, reading
 * the stage on the GL thread through onGl. The Tokyo activity is destroyed before the New York one
 * is built. On the New York screen the test opens the landscape organizer and takes the second
 * item of the second category. It opens that item's card activity, clicks the item, and finally
 * passes "#random" to the organizer's finish callback. Each landscape change is awaited by polling
 * the stage id through onGlNow, which lets onGl run inside a BooleanSupplier.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.core.RsSystemContext;
import app.core2.App;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.PlaceholderLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.StandInServer;
import yo.lib.model.server.LandscapeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.onGl;
import static yo.activity.MainScreen.waitFor;

/**
 * The main screen started for locations whose landscape is not the village: Tokyo's
 * built-in oriental landscape, which this build shows as a placeholder, then New York's photo
 * landscape on the landscape server, downloaded into the landscape cache; a nearby landscape's card
 * loads its manifest from the server, and the nearby landscape picked in the organizer shows on
 * the stage, and so does the organizer's Random pick.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherLandscapesTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void locationsShowTheirBuiltInAndServerLandscapes() throws Exception {
        // Launches with a location id. The HUD must then show "Tokyo".
        ActivityController<MainActivity> tokyo = MainScreen.build(server.url, launch("1850147"), true);
        AppPageController app = MainScreen.start(tokyo).getAppController();
        assertHud(app, "Tokyo");
        // The method reference resolves yoStage on the test thread when it is created. Only
        // getLandscape runs on the GL thread.
        Landscape placeholder = onGl(app, app.getStageHolder().canvas.yoStage::getLandscape);
        assertTrue(placeholder instanceof PlaceholderLandscape);
        assertEquals("com.yowindow.oriental", placeholder.info.getId());
        // Takes the first activity through pause, stop and destroy so that only one MainActivity
        // is live when the second is built.
        tokyo.pause().stop().destroy();

        ActivityController<MainActivity> newYork = MainScreen.build(server.url, launch("5128581"), true);
        MainFragment fragment = MainScreen.start(newYork);
        AppPageController app2 = fragment.getAppController();
        YoStage stage = app2.getStageHolder().canvas.yoStage;
        assertHud(app2, "New York");
        Landscape photo = onGl(app2, stage::getLandscape);
        assertTrue(photo instanceof PhotoLandscape);
        // A photo landscape's id is the full URL that resolvePhotoLandscapeUrl makes from the
        // short id "640", not the short id itself.
        assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("640"), photo.info.getId());
        assertEquals("Empire State Building", photo.info.getManifest().getName());
        // The download must have left 640.yla inside the folder that LandscapeServer resolves for
        // landscape/640.
        assertTrue(new File(LandscapeServer.resolveFile("landscape/640"), "640.yla").isFile());

        fragment.openLandscapeOrganizer(null, null);
        // Idling lets the fragment transaction commit, so findFragmentById can find the organizer.
        shadowOf(Looper.getMainLooper()).idle();
        LandscapeOrganizerFragment organizer = (LandscapeOrganizerFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.landscape_organizer_container);
        RecyclerView categories = organizer.getView().findViewById(R.id.categories_list);
        // Waits until the categories list has a second row and that row's inner list has a second
        // item, so index 1 exists at both levels.
        waitFor(() -> categories.getChildCount() > 1 && ((RecyclerView) categories.getChildAt(1).findViewById(R.id.list)).getChildCount() > 1);
        // The view model's category 1, item 1 is the entry that the list click further down
        // targets.
        LandscapeItem liberty = ViewModelProviders.of(organizer).get(LandscapeOrganizerViewModel.class).getItems().getValue().get(1).items.get(1);
        assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("150"), liberty.landscapeId);

        // Opens the card directly with the arguments built by LandscapeCardFragment.Factory. The
        // author view becomes visible once the manifest arrives from the server, so its visibility
        // is the signal to wait for.
        Intent cardIntent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeCardActivity.class)
                .putExtras(LandscapeCardFragment.Factory.createArguments("New York", false, liberty));
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup().get();
        TextView author = card.findViewById(R.id.author);
        waitFor(() -> author.getVisibility() == View.VISIBLE);
        assertEquals("Stand-in server", author.getText().toString());

        ((RecyclerView) categories.getChildAt(1).findViewById(R.id.list)).getChildAt(1).performClick();
        // After the click, polls until the stage's landscape id equals the picked item's id.
        waitFor(() -> liberty.landscapeId.equals(onGlNow(app2, () -> stage.getLandscape().info.getId())));
        assertTrue(onGl(app2, stage::getLandscape) instanceof PhotoLandscape);
        assertEquals("Liberty Statue", onGl(app2, stage::getLandscape).info.getManifest().getName());

        // The organizer's Random item: the random landscape's current id, downloaded by its short id.
        String randomId = Host.getInstance().getAppState().getRandomLandscape().getCurrentId();
        // Feeds the result the organizer itself would return: RESULT_OK with "#random" as the
        // selected landscape id.
        fragment.onLandscapeOrganizerFinish(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "#random"));
        waitFor(() -> randomId.equals(onGlNow(app2, () -> stage.getLandscape().info.getId())));
        assertEquals(randomId, onGl(app2, stage::getLandscape).info.getId());
        assertEquals("Old town square", onGl(app2, stage::getLandscape).info.getManifest().getName());
    }

    /**
     * A launcher intent whose locationId extra chooses the location shown.
     */
    private static Intent launch(String locationId) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("locationId", locationId);
    }

    private static void assertHud(AppPageController app, String name) throws Exception {
        // getScreen() is null until the HUD exists, so it is checked on the test thread before the
        // name text is read on the GL thread.
        waitFor(() -> app.getScreen() != null && name.equals(onGlNow(app, () -> app.getScreen().getSettings().getView().getNameText().getText())));
        assertEquals(name, onGl(app, () -> app.getScreen().getSettings().getView().getNameText().getText()));
    }

    /**
     * Wraps onGl's checked exceptions in IllegalStateException so that it can be called inside
     * waitFor's BooleanSupplier lambdas.
     */
    private static <T> T onGlNow(App app, java.util.concurrent.Callable<T> call) {
        try {
            return onGl(app, call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
