/*
 * Drives PaidFeatureDialog in a Robolectric activity twice. The first run is a locked feature with
 * a picture folder and no trial days, where the image, the reward button and the Add button are
 * checked. The second has trial days left, and its Try button unlocks. Each shown dialog is
 * fetched with ShadowDialog.getLatestDialog, so the checks follow the latest show call. The unlock
 * callback writes into a one-element array that the lambdas can change.
 */
package yo.host.paidfeature;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import yo.app.R;
import yo.host.HostLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paid-feature dialog for a locked feature loads the feature's picture in the user's
 * language, sends "Get Full Version" to the purchase (the store stand-in, which never sells), and
 * offers a trial instead of the reward while trial days are left.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidFeatureDialogTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lockedFeatureShowsItsImageAndOffersPurchaseOrTrial() throws Exception {
        HostLoad.load();
        // Only en.jpg is written, so of the languages de,en only English has a picture to load.
        File images = folder.newFolder("radar");
        try (FileOutputStream out = new FileOutputStream(new File(images, "en.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup builds the views, since AppCompat widgets need an
        // AppCompat theme.
        controller.get().setTheme(R.style.SettingsTheme);
        AppCompatActivity activity = controller.setup().get();

        boolean[] unlocked = {false};
        PaidFeatureDialog paidFeature = new PaidFeatureDialog(activity, "Radar", "Rain on the map", 3);
        paidFeature.setImageResId(R.drawable.ic_yowindow);
        // A folder's file uri ends in a slash; the regex cuts it, leaving the bare folder uri as
        // the base path.
        paidFeature.setImagePathAndLanguages(images.toURI().toString().replaceAll("/$", ""), "de,en");
        paidFeature.show(() -> unlocked[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.image);
        // Picasso waits for the view's first frame (fit), so the clock is let run.
        for (int i = 0; i < 300 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The sleep gives the loader's background thread time to decode. After 300 rounds,
            // about 15 seconds of looper time, the loop stops and the check below fails.
            Thread.sleep(10);
        }
        assertTrue("the picture replaces the placeholder", image.getDrawable() instanceof BitmapDrawable);
        // No trial: the reward box offers "Try" (no ad service here), the trial box is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.trial_box).getVisibility());
        assertEquals("Try", ((Button) dialog.findViewById(R.id.watch_reward_video)).getText().toString());

        dialog.findViewById(R.id.add_button).performClick();
        // The last constructor argument, 3, is what the purchase helper records as lastDiscovery
        // when Add is clicked.
        assertEquals(3, PurchaseHelper.lastDiscovery);
        assertFalse(dialog.isShowing());
        assertFalse("no purchase, no unlock", unlocked[0]);

        PaidFeatureDialog trial = new PaidFeatureDialog(activity, "Radar", null, 3);
        // With two trial days set before show, the trial box replaces the reward box, and Try
        // unlocks at once.
        trial.setTrialDaysLeft(2);
        trial.show(() -> unlocked[0] = true);
        Dialog trialDialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, trialDialog.findViewById(R.id.trial_box).getVisibility());
        assertEquals(View.GONE, trialDialog.findViewById(R.id.reward_box).getVisibility());
        trialDialog.findViewById(R.id.try_button).performClick();
        assertTrue(unlocked[0]);
    }
}
