/*
 * Lays out and drives a touch button. doLayout sizes the button from its padding, icon, label and
 * gap, places the parts, and creates the skin on the first layout. The touch listener converts
 * each touch to local space and tracks the pressed state, which also tints the skin. The action
 * fires only when a touch ends on the button while it is pressed. Setters that change the look
 * call invalidateAll, so the layout runs again.
 */
package rs.lib.gl.ui;

import java.util.ArrayList;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import app.sprite.MotionEventWrapper;
import app.sprite.RootContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import rs.lib.gl.util.DisplayUtil;
import stage.text.FontInfo;

/**
 * A button of an icon and a label side by side, over a skin unless transparent. A touch that
 * begins on it presses it (the touch is handled, so its parents see it consumed); one that ends
 * on it dispatches the action signal (onAction, onClick and actionSignal are that one signal).
 */
public class ActionButton extends UiControl implements IPressable {
    public static final int ICON_LEFT = 1;
    public static final int ICON_RIGHT = 2;
    /**
     * ALIGN_LEFT has the same value as ICON_LEFT, so the two are interchangeable. Any other value
     * puts the icon after the label.
     */
    public static final int ALIGN_LEFT = ICON_LEFT;
    /**
     * The look of a push button: the label over the skin.
     */
    public static final int BUTTON_STYLE = 0;
    private static final int SKIN_COLOR = 0x3c5a78;
    private static final int SKIN_PRESSED_COLOR = 0x78a0c8;

    public final Signal<Event> actionSignal = new Signal<>();
    /**
     * All three fields are the same Signal object, so a listener added through any one of them
     * hears every action.
     */
    public final Signal<Event> onAction = actionSignal;
    public final Signal<Event> onClick = actionSignal;
    public boolean isTransparent;
    public FontInfo font;
    /**
     * Property names are only collected in these lists; nothing in this class reads them.
     */
    public final ArrayList<String> animatedProperties = new ArrayList<>();
    public final ArrayList<String> colorProperties = new ArrayList<>();
    private TextField label;
    private DisplayObject icon;
    private RootContainer skin;
    private int iconPosition = ICON_LEFT;
    private float horizontalPadding = 8;
    private float verticalPadding = 4;
    private float gap = 4;
    private boolean pressed;
    private HudReadConflict hudReadConflict;
    /**
     * One point is reused for every touch to convert it to local coordinates.
     */
    private final Point2 point = new Point2();

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        // A touch that another object already consumed is ignored. Any other touch is marked
        // handled, even one that misses the button.
        if (e.consumed) return;
        e.handled = true;
        point.x = e.getX();
        point.y = e.getY();
        globalToLocal(point, point);
        boolean hit = hitTest(point.x, point.y);
        if (e.isBegan()) {
            // A touch start presses the button without a hit test, since the touch reached this
            // listener.
            setPressed(true);
        } else if (e.isMoved()) {
            // Dragging off the button releases it visually, and dragging back presses it again.
            setPressed(hit);
        } else if (e.isEnded()) {
            // The pressed state is read before it is cleared, so the action needs both a press
            // still held and a release on the button.
            boolean wasPressed = pressed;
            setPressed(false);
            if (wasPressed && hit) actionSignal.dispatch(null);
        }
    };

    public ActionButton() {
        onMotion.add(onTouch);
    }

    public void addAnimatedProperty(String name) {
        animatedProperties.add(name);
    }

    public void addColorProperty(String name) {
        colorProperties.add(name);
    }

    public TextField requestLabel() {
        // The label is created on first request and added as a child. Both getters create it.
        if (label == null) {
            label = new TextField();
            addChild(label);
        }
        return label;
    }

    public TextField getLabel() {
        return requestLabel();
    }

    public DisplayObject getIcon() {
        return icon;
    }

    public void setIcon(DisplayObject value) {
        if (icon == value) return;
        // The old icon is removed only if it is still a child of this button.
        if (icon != null && icon.parent == this) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        invalidateAll();
    }

    public void setStyle(int style) {
        // Every style other than BUTTON_STYLE makes the button transparent.
        isTransparent = style != BUTTON_STYLE;
        invalidateAll();
    }

    public void setIconPosition(int value) {
        iconPosition = value;
        invalidateAll();
    }

    public void setIconAlign(int value) {
        setIconPosition(value);
    }

    public void setHorizontalPadding(float value) {
        horizontalPadding = value;
        invalidateAll();
    }

    public void setVerticalPadding(float value) {
        verticalPadding = value;
        invalidateAll();
    }

    public void setMargin(float value) {
        horizontalPadding = value;
        verticalPadding = value;
        invalidateAll();
    }

    public void setHudReadConflict(HudReadConflict value) {
        hudReadConflict = value;
    }

    public HudReadConflict getHudReadConflict() {
        return hudReadConflict;
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        // Before the first layout there is no skin, and the state is only stored. doLayout gives
        // the new skin the matching colour.
        if (skin != null) skin.setColor(value ? SKIN_PRESSED_COLOR : SKIN_COLOR);
    }

    @Override
    protected void doLayout() {
        // The skin is created once and put at index 0, behind the icon and label. It is not
        // removed if the button later becomes transparent.
        if (!isTransparent && skin == null) {
            skin = new RootContainer();
            skin.setColor(pressed ? SKIN_PRESSED_COLOR : SKIN_COLOR);
            addChildAt(skin, 0);
        }
        // A label with null or empty text is hidden and takes no space.
        boolean hasLabel = label != null && label.getText() != null && !label.getText().isEmpty();
        if (label != null) label.setVisible(hasLabel);
        float iconWidth = icon == null ? 0 : DisplayUtil.INSTANCE.getDisplayWidth(icon);
        float iconHeight = icon == null ? 0 : DisplayUtil.INSTANCE.getDisplayHeight(icon);
        float labelWidth = hasLabel ? label.getWidth() : 0;
        float labelHeight = hasLabel ? label.getHeight() : 0;
        // The gap is used only when both icon and label are shown.
        float innerGap = icon != null && hasLabel ? gap : 0;
        float contentHeight = Math.max(iconHeight, labelHeight);
        // With a 24 × 24 icon, a 60 × 16 label and the defaults (padding 8 and 4, gap 4), the
        // button is 16 + 24 + 4 + 60 = 104 wide and 8 + 24 = 32 high.
        setSizeInternal(horizontalPadding * 2 + iconWidth + innerGap + labelWidth, verticalPadding * 2 + contentHeight, false);
        float x = horizontalPadding;
        // With the icon on the left and the example numbers, the icon goes to x 8 and y 4, and the
        // label to x 36 and y 8.
        if (icon != null && iconPosition == ICON_LEFT) {
            icon.setX(x);
            x += iconWidth + innerGap;
        }
        if (hasLabel) {
            label.setX(x);
            label.setY((getHeight() - labelHeight) / 2);
            x += labelWidth + innerGap;
        }
        if (icon != null) {
            // With the icon on the right, the label is placed at x 8 and the icon at 8 + 60 + 4 =
            // 72. The icon then ends at 96, a padding's width from the right edge.
            if (iconPosition != ICON_LEFT) icon.setX(x);
            icon.setY((getHeight() - iconHeight) / 2);
        }
        // The skin fills the whole button and follows its size on each layout.
        if (skin != null) skin.setSize(getWidth(), getHeight());
    }
}
