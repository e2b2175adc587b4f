/*
 * The view decides on each ACTION_DOWN whether to keep the whole gesture. If touchHandler says
 * yes, the moves are consumed and the up is dispatched through touchEvent. Otherwise the down is
 * refused, so the gesture falls through to the map below.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.event.Signal;
import kotlin.jvm.functions.Function1;

/**
 * Lies over the map. A touch that touchHandler claims when it goes down (a tap on a tile that
 * failed to load) is kept from the map, and dispatched as touchEvent when it goes up; other
 * touches pass to the map.
 */
public final class MapTouchInterceptView extends FrameLayout {
    public final Signal<MotionEvent> touchEvent = new Signal<>();
    public Function1<MotionEvent, Boolean> touchHandler;
    private boolean intercepting;

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // With no touchHandler set, nothing is ever intercepted. Returning false on the down
            // means the rest of that gesture never reaches this view.
            intercepting = touchHandler != null && touchHandler.invoke(event);
        } else if (intercepting && event.getActionMasked() == MotionEvent.ACTION_UP) {
            intercepting = false;
            touchEvent.dispatch(event);
            return true;
        }
        // While intercepting, every move is consumed. A cancelled gesture dispatches nothing, and
        // the next down resets the flag.
        return intercepting;
    }
}
