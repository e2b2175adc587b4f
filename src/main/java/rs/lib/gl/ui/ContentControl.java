/*
 * Wraps one display object as a control, whose size is taken from the content on each layout.
 */
package rs.lib.gl.ui;

import engine.display.DisplayObject;
import rs.lib.gl.util.DisplayUtil;

/**
 * A control of one content object, sized as the content.
 */
public class ContentControl extends UiControl {
    private final DisplayObject content;

    public ContentControl(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    @Override
    protected void doLayout() {
        // The content is validated first, so the width and height measured next are up to date.
        DisplayUtil.INSTANCE.validate2(content);
        setSizeInternal(DisplayUtil.INSTANCE.getDisplayWidth(content), DisplayUtil.INSTANCE.getDisplayHeight(content), false);
    }
}
