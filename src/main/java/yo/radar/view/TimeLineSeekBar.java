/*
 * Stacks the weather cells row above a SeekBarWithLabel and keeps the label in step with the
 * progress, which is used as an index into values. The seek bar's callbacks refresh the label,
 * then forward to the single ProgressListener. startTouch, handleTouch and endTouch send the same
 * start, change and stop sequence for drags handled outside the bar. A step with no value shows an
 * empty label.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar timeline: the weather cells row over a seek bar with one step per frame, labelled with
 * the frame's time (or LIVE). Drags that start beside it are handed in through startTouch,
 * handleTouch and endTouch.
 */
public final class TimeLineSeekBar extends LinearLayout {
    private final WeatherCellsBar weatherCellsBar;
    private final SeekBarWithLabel seekBarWithLabel;
    private List<TimeLineValue> values = new ArrayList<>();
    private float timeZone;
    private ProgressListener listener;

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        weatherCellsBar = new WeatherCellsBar(context, null);
        seekBarWithLabel = new SeekBarWithLabel(context);
        addView(weatherCellsBar);
        addView(seekBarWithLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The label refreshes before the listener runs, for user drags and setProgress calls
        // alike.
        seekBarWithLabel.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabel();
                if (listener != null) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTracking(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * "HH:mm" of an ISO-8601 time text.
     */
    public static String formatLabel(String isoTime) {
        // Takes characters 11 to 15, which are the hh:mm after the T in text shaped like
        // yyyy-MM-ddThh:mm. Text shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        return isoTime.substring(11, 16);
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCellsBar;
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return seekBarWithLabel;
    }

    public void setMax(int max) {
        seekBarWithLabel.getSeekBar().setMax(max);
    }

    public void setValues(List<TimeLineValue> values) {
        // The list is kept as given, not copied, and the label is redrawn for the current step.
        this.values = values;
        updateLabel();
    }

    public void setProgress(int progress) {
        seekBarWithLabel.getSeekBar().setProgress(progress);
        // SeekBar only calls its listener when the value changes; the explicit update also covers
        // an unchanged progress.
        updateLabel();
    }

    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public void setProgressChangeListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * For an outside drag, call startTouch first, then handleTouch for each move, then endTouch,
     * mirroring the seek bar's own start, change and stop callbacks.
     */
    public void startTouch() {
        if (listener != null) {
            listener.onStartTracking(seekBarWithLabel.getSeekBar());
        }
    }

    /**
     * Moves to the step under the touch's screen x.
     */
    public void handleTouch(MotionEvent event) {
        SeekBar seekBar = seekBarWithLabel.getSeekBar();
        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        // A width of 0, before layout, is treated as 1 to avoid dividing by zero.
        int width = Math.max(1, seekBar.getWidth());
        // The raw x is measured from the bar's left edge, clamped to 0..1, and rounded to the
        // nearest step. With the bar at screen x 100, width 400 and max 10, rawX 300 gives 0.5 and
        // progress 5, while rawX 50 clamps to 0.
        float fraction = Math.max(0f, Math.min(1f, (event.getRawX() - location[0]) / width));
        int progress = Math.round(fraction * seekBar.getMax());
        // Moves within the same step reach no listener. setProgress also refreshes the label
        // through the seek bar listener.
        if (progress != seekBar.getProgress()) {
            seekBar.setProgress(progress);
            if (listener != null) {
                listener.onProgressChanged(seekBar, progress, true);
            }
        }
    }

    public void endTouch() {
        if (listener != null) {
            listener.onStopTrackingTouch(seekBarWithLabel.getSeekBar());
        }
    }

    private void updateLabel() {
        int progress = seekBarWithLabel.getProgress();
        // A progress past the last value, such as step 5 with 3 values, shows an empty label
        // instead of throwing.
        seekBarWithLabel.label.setText(progress < values.size() ? values.get(progress).label : "");
    }

    public interface ProgressListener {
        void onStartTracking(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
