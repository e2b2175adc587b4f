/*
 * Paints a checkerboard of translucent squares over a translucent background fill. It can also
 * render that pattern into a tile-sized PNG byte array, optionally with the tinted ic_autorenew_v
 * vector on top. The colors are packed ARGB ints passed straight to Paint.
 */
package yo.radar.icon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayOutputStream;

import app.settings.TileSizes;

import yo.app.R;

public class CheckerDrawable extends Drawable {
    private int backgroundColor = 1879048192;
    private Paint backgroundPaint = new Paint();
    private int cellColor = 805306368;
    private int cellSize;
    private Paint cellPaint = new Paint();

    public CheckerDrawable(int cellSize) {
        this.cellSize = cellSize;
        this.backgroundPaint.setColor(this.backgroundColor);
        this.cellPaint.setColor(this.cellColor);
    }

    public static byte[] renderIconPng(Activity activity, boolean withIcon) {
        // Cells are 32 px, and any icon is inset by TILE_SIZE_SMALL on every side.
        CheckerDrawable checkerDrawable = new CheckerDrawable(32);
        Bitmap createBitmap = Bitmap.createBitmap(TileSizes.TILE_SIZE, TileSizes.TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        checkerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        checkerDrawable.draw(canvas);
        if (withIcon) {
            VectorDrawableCompat icon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            DrawableCompat.setTint(icon, 1895825407);
            if (icon != null) {
                icon.setBounds(TileSizes.TILE_SIZE_SMALL, TileSizes.TILE_SIZE_SMALL, canvas.getWidth() - TileSizes.TILE_SIZE_SMALL, canvas.getHeight() - TileSizes.TILE_SIZE_SMALL);
            }
            if (icon != null) {
                icon.draw(canvas);
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The quality argument has no effect for PNG, which is lossless.
        createBitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint fills the whole canvas, not just the bounds.
        canvas.drawPaint(this.backgroundPaint);
        Rect bounds = getBounds();
        boolean evenColumn = true;
        int cellSize = this.cellSize;
        // Within a column, squares repeat every two cells. With cellSize 32, even columns draw at
        // tops 0, 64, 128 and odd ones at 32, 96, 160, and the last square may run past the bottom
        // bound.
        int step = cellSize << 1;
        int left = bounds.left;
        while (left < bounds.right) {
            // every other column is shifted down by one cell
            int offset = evenColumn ? 0 : this.cellSize;
            for (int top = bounds.top; top < bounds.bottom; top += step) {
                int cellTop = top + offset;
                int size = this.cellSize;
                canvas.drawRect(left, (float) cellTop, (float) (left + size), (float) (cellTop + size), this.cellPaint);
            }
            left += this.cellSize;
            evenColumn = !evenColumn;
        }
    }

    @Override
    public int getOpacity() {
        return -1;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
