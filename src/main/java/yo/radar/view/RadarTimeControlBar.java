/*
 * Builds its own RadarPlayButton and TimeLineSeekBar in code and lays them out in one horizontal
 * row. Callers reach both through the getters to wire up events and values.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The bar under the map: a play button (shown in landscape) beside the timeline.
 */
public final class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar timeLineSeekBar;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        playButton = new RadarPlayButton(context, null);
        timeLineSeekBar = new TimeLineSeekBar(context, null);
        addView(playButton);
        // A width of 0 with weight 1 gives the timeline all the width the button leaves free.
        addView(timeLineSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The button starts as GONE, so the timeline fills the whole row until
        // setPlayVisible(true).
        setPlayVisible(false);
    }

    public TimeLineSeekBar getTimeLineSeekBar() {
        return timeLineSeekBar;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
