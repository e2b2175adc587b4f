/*
 * Draws a frame of four filled bands around its bounds and, inside them, a scaled copy of a source
 * bitmap. The constructor renders the source once into an offscreen mask bitmap whose size comes
 * from the layout minus the borders, then places the bands from the current bounds. draw() paints
 * the bands first and then the mask at (borderSize, borderSize). computeSize() reuses the scaling
 * matrix left by the render step to report the space still free, and release() recycles both
 * bitmaps.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.DeviceFlags;

import engine.display.Point2;

import yo.app.R;

public class CropOverlayDrawable extends Drawable {
    private final Paint shadePaint;
    private Canvas maskCanvas;
    private Bitmap maskBitmap;
    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final CropLayout layout;
    private final Bitmap sourceBitmap;
    private final int orientation;
    private RectF sourceRect;
    private Matrix matrix;
    private final RectF maskRect;
    private final int borderSize;
    private final int bottomInset;
    private final boolean isTablet;
    private float fixedPadding;

    /**
     * setBounds runs first because layoutRects() reads getBounds(). The matrix, maskRect and
     * sourceRect must exist before renderMask() runs.
     */
    public CropOverlayDrawable(Context context, CropLayout layout, int orientation, Bitmap sourceBitmap, Rect bounds) {
        int color = ContextCompat.getColor(context, R.color.crop_preview_frame_color);

        setBounds(bounds);

        isTablet = DeviceFlags.isTablet;
        shadePaint = new Paint();
        shadePaint.setColor(color);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setAntiAlias(true);

        borderSize = layout.getBorderSize();
        bottomInset = layout.getBottomInset();
        // These starting coordinates are overwritten by layoutRects() at the end of the
        // constructor.
        leftRect = new Rect(0, 0, borderSize, borderSize);
        topRect = new Rect(0, 0, borderSize, borderSize);
        rightRect = new Rect(borderSize, 0, borderSize, borderSize);
        bottomRect = new Rect(borderSize, 0, borderSize, borderSize);

        this.layout = layout;
        this.orientation = orientation;
        this.sourceBitmap = sourceBitmap;
        sourceRect = new RectF(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());

        matrix = new Matrix();
        maskRect = new RectF();

        // Converts 54.85 dp to pixels, so density 2 gives 109.7 px. Only the landscape phone
        // branch of computeSize() uses it.
        fixedPadding = context.getResources().getDisplayMetrics().density * 54.85f;

        renderMask();
        layoutRects();
    }

    /**
     * The left and right bands are borderSize wide and span the full height. The top and bottom
     * bands fit between them, and the bottom band is bottomInset tall rather than borderSize. For
     * bounds 1080x1920, border 20 and inset 200, the bottom band spans x 20..1060 and y
     * 1720..1920.
     */
    private void layoutRects() {
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = borderSize;
        leftRect.bottom = getBounds().height();

        topRect.left = borderSize;
        topRect.top = 0;
        topRect.right = getBounds().width() - borderSize;
        topRect.bottom = borderSize;

        rightRect.left = getBounds().width() - borderSize;
        rightRect.top = 0;
        rightRect.bottom = getBounds().height();
        rightRect.right = getBounds().width();

        bottomRect.left = borderSize;
        bottomRect.top = getBounds().height() - bottomInset;
        bottomRect.right = getBounds().width() - borderSize;
        bottomRect.bottom = getBounds().height();
    }

    /**
     * The early return means only the first call renders. The mask is the layout size minus both
     * side borders in width, and minus the top border and the bottom inset in height.
     */
    private void renderMask() {
        if (maskBitmap != null) return;
        matrix.reset();
        maskRect.left = 0;
        maskRect.top = 0;
        Point2 size;
        size = layout.getSize();
        maskRect.right = size.x - borderSize * 2f;
        maskRect.bottom = size.y - borderSize - bottomInset;
        // The float sizes are truncated to ints. A width or height of zero or less makes
        // createBitmap throw.
        maskBitmap = Bitmap.createBitmap((int)maskRect.width(), (int) maskRect.height(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawColor(0);
        // START scales the source uniformly to fit and aligns it to the top-left, so any unused
        // strip stays transparent from the clear above.
        matrix.setRectToRect(sourceRect, maskRect, Matrix.ScaleToFit.START);
        maskCanvas.setMatrix(matrix);
        maskCanvas.drawBitmap(sourceBitmap, 0, 0, null);
    }

    /**
     * Built from the layout size rather than the drawable bounds. Its top-left matches the offset
     * used when drawing the mask.
     */
    public Rect getInnerRect() {
        Point2 size = layout.getSize();
        return new Rect(
                borderSize,
                borderSize,
                (int) size.x - borderSize,
                (int) size.y - bottomInset
        );
    }

    /**
     * x is the bounds width minus both side bands. On tablets or outside landscape, y is the mask
     * height left below the scaled image. On a landscape phone, y is the full-height band minus
     * the top and bottom bands and fixedPadding, for example 1080 - 20 - 200 - 109.7 = 750.3.
     */
    public Point2 computeSize() {
        Point2 result = new Point2();
        if (isTablet || orientation != Configuration.ORIENTATION_LANDSCAPE) {
            RectF mappedSourceRect = new RectF(sourceRect);
            // matrix still holds the mapping set in renderMask(), so this gives the image's drawn
            // size inside the mask.
            matrix.mapRect(mappedSourceRect);
            result.y = maskRect.height() - mappedSourceRect.height();
        }
        else {
            result.y = leftRect.height() - topRect.height() - bottomRect.height() - fixedPadding;
        }
        result.x = getBounds().width() - leftRect.width() - rightRect.width();

        return result;
    }

    /**
     * Recycles the caller-supplied source bitmap as well as the mask, and detaches the canvas from
     * the mask.
     */
    public void release() {
        if (sourceBitmap != null) sourceBitmap.recycle();
        if (maskBitmap != null) maskBitmap.recycle();
        if (maskCanvas != null) maskCanvas.setBitmap(null);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(leftRect, shadePaint);
        canvas.drawRect(topRect, shadePaint);
        canvas.drawRect(rightRect, shadePaint);
        canvas.drawRect(bottomRect, shadePaint);
        canvas.drawBitmap(maskBitmap, borderSize, borderSize, null);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
