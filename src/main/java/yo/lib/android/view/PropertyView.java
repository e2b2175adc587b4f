/*
 * Builds its two text views in code, title above summary. It exposes their text as strings, plus
 * one padding value that serves as both top and bottom.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title with its current value (summary) under it.
 */
public class PropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;

    public PropertyView(Context context, AttributeSet attrs) {
        // attrs go only to LinearLayout; the child views are not styled from them.
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        // This call takes scaled pixels (sp), the unit TextView uses for it. The summary keeps the
        // default size.
        titleView.setTextSize(16);
        summaryView = new TextView(context);
        addView(titleView);
        addView(summaryView);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public String getSummary() {
        return summaryView.getText().toString();
    }

    public int getTopBottomPadding() {
        // Returns the top only, which equals the bottom when padding is set through
        // setTopBottomPadding.
        return getPaddingTop();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setTopBottomPadding(int padding) {
        // Left and right padding are kept.
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
