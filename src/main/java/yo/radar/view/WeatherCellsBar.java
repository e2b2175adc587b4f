/*
 * Rebuilds one ImageView per cell on each setWeatherCells, using the width and padding set
 * beforehand.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The row of weather icons along the radar timeline, one image per cell.
 */
public final class WeatherCellsBar extends LinearLayout {
    private int cellWidth = LayoutParams.WRAP_CONTENT;
    private int cellHorizontalPadding;

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The width and padding are read only when cells are built, so set them before
     * setWeatherCells.
     */
    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellHorizontalPadding(int cellHorizontalPadding) {
        this.cellHorizontalPadding = cellHorizontalPadding;
    }

    public void setWeatherCells(List<WeatherCell> cells) {
        // Earlier images are dropped, so each call shows exactly the given cells.
        removeAllViews();
        for (WeatherCell cell : cells) {
            ImageView image = new ImageView(getContext());
            // An empty cell still gets an ImageView without a picture, which keeps later icons
            // aligned with their timeline steps.
            if (!cell.isEmpty()) {
                image.setImageResource(cell.icon);
            }
            // The padding is split across both sides: 10 gives 5 and 5, while an odd 7 gives 3 and
            // 3.
            image.setPadding(cellHorizontalPadding / 2, 0, cellHorizontalPadding / 2, 0);
            addView(image, new LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
        }
    }
}
