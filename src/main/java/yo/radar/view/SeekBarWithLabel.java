/*
 * Stacks a text label above a full-width SeekBar; the owner writes the label and reads progress
 * through here.
 */
package yo.radar.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The timeline's seek bar with the label of the frame it is on.
 */
public final class SeekBarWithLabel extends LinearLayout {
    private final SeekBar seekBar;
    /**
     * Package-private so that TimeLineSeekBar can set the label text directly.
     */
    final TextView label;

    public SeekBarWithLabel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        label = new TextView(context);
        seekBar = new SeekBar(context);
        addView(label);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public int getProgress() {
        return seekBar.getProgress();
    }
}
