/*
 * Loads the system's accelerate-decelerate interpolator as a TimeInterpolator.
 */
package rs.lib.anim.interpolator;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AnimationUtils;

public final class InterpolatorFactory {
    private InterpolatorFactory() {
    }

    /**
     * The system's ease in and out.
     */
    public static TimeInterpolator createDefault(Context context) {
        return AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_decelerate);
    }
}
