/*
 * Tracks which registered control holds keyboard focus and moves it with the D-pad. Controls join
 * the focusables list through setFocusable. handleKeyEvent compares global centres to pick a
 * target among the visible ones and asks that control to focus itself. setFocusedControl records
 * the new holder and tells the previous one to drop focus, while the changing flag blocks re-entry
 * during that call.
 */
package rs.lib.gl.ui;

import android.view.KeyEvent;

import java.util.ArrayList;

import app.sprite.KeyEventWrapper;
import engine.display.Point2;

/**
 * Keeps the focusable controls of a stage and the focused one; the D-pad moves the focus to the
 * nearest visible focusable control in its direction.
 */
public class FocusManager {
    private final ArrayList<UiControl> focusables = new ArrayList<>();
    private UiControl focusedControl;
    private boolean changing;

    public void setFocusable(UiControl control, boolean value) {
        if (value) {
            // The contains check keeps a control from being listed twice, so one removal always
            // unregisters it.
            if (!focusables.contains(control)) focusables.add(control);
        } else {
            focusables.remove(control);
            // Unregistering the focused control clears the focus without calling setFocused(false)
            // on it.
            if (focusedControl == control) focusedControl = null;
        }
    }

    public UiControl getFocusedControl() {
        return focusedControl;
    }

    /**
     * The control that had the focus loses it; its own call back here is ignored.
     */
    public void setFocusedControl(UiControl control) {
        if (changing || focusedControl == control) return;
        // Set before old.setFocused(false), so that if that call comes back here the guard above
        // returns at once and focusedControl is not changed again.
        changing = true;
        UiControl old = focusedControl;
        focusedControl = control;
        if (old != null) old.setFocused(false);
        changing = false;
    }

    /**
     * Returns true when the key moved the focus.
     */
    public boolean handleKeyEvent(KeyEventWrapper e) {
        if (e.keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;
        float dx = 0, dy = 0;
        switch (e.keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
            case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
            default: return false;
        }
        // With nothing focused, the search starts from the global origin and any direction is
        // accepted below, so the visible control nearest to (0, 0) gets focus.
        Point2 from = focusedControl != null ? centre(focusedControl) : new Point2(0, 0);
        UiControl best = null;
        float bestDistance = Float.MAX_VALUE;
        for (UiControl control : focusables) {
            if (control == focusedControl || !control.isWorldVisible()) continue;
            Point2 p = centre(control);
            // Projection of the offset onto the key's direction: for DPAD_RIGHT (dx 1), a control
            // centred at x 150 seen from a focus at x 100 gives along 50, and one at x 80 gives
            // -20 and is skipped.
            float along = (p.x - from.x) * dx + (p.y - from.y) * dy;
            if (focusedControl != null && along <= 0) continue;
            // Manhattan distance, so a control off to the side still counts; on a tie the earlier
            // one in focusables order is kept.
            float distance = Math.abs(p.x - from.x) + Math.abs(p.y - from.y);
            if (distance < bestDistance) {
                best = control;
                bestDistance = distance;
            }
        }
        if (best == null) return false;
        best.setFocused(true);
        return true;
    }

    private static Point2 centre(UiControl control) {
        // The centre is taken in global coordinates, so controls under different parents are
        // compared in one space.
        return control.localToGlobal(new Point2(control.getWidth() / 2, control.getHeight() / 2));
    }
}
