/*
 * Loads drawable resources and tints them with a literal colour or a colour resource.
 */
package app.core.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * The drawable tinted with color (ARGB); a copy, the resource's other users keep theirs.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        // Calling mutate before wrapping gives this drawable its own state, so the tint does not
        // spread to other drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable getTintedDrawableFromColorRes(Context context, int drawableId, int colorId) {
        // Resolves the colour resource to ARGB first, then takes the same path as a literal
        // colour.
        return getTintedDrawable(context, drawableId, ContextCompat.getColor(context, colorId));
    }
}
