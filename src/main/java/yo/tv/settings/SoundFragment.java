/*
 * Volume picker with eleven radio rows from 0% to 100% in steps of 10. The row index is the action
 * id, and a click stores the index divided by ten as the volume.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.i18n.LocaleManager;

import yo.app.R;
import yo.host.settings.SoundSettings;

@SuppressLint("NewApi")
public class SoundFragment extends GuidedStepFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Sound");
		// No breadcrumb, so the guidance shows only the title and icon.
		String breadcrumb = null;
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int volumeValue = (int)action.getId();
		// For example, id 7 stores 0.7.
		SoundSettings.setVolume(volumeValue / 10f);
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		
		// The stored fraction is scaled to percent, so 0.35 becomes 35.
		float volume = SoundSettings.getVolume() * 100f;
		for (int i = 0; i < 11; i++) {
			float step = i * 10;
			int volumeValue = (int) Math.floor(step);
			String title = volumeValue + "%";
			GuidedAction.BuilderBase<GuidedAction.Builder> builder = new GuidedAction.Builder();
			GuidedAction.BuilderBase<GuidedAction.Builder> pender = builder;
			builder = pender.id((long) i);
			pender = builder;
			builder = pender.title(title);
			pender = builder;
			builder = pender.checkSetId(1);
			GuidedAction action = ((GuidedAction.Builder) builder).build();
			// Checks the one step nearest the stored volume, so 35% checks 40%.
			if (Math.round(volume / 10f) == i) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
}
