/*
 * Keeps an ordered list of children and forwards the stage root, invalidation, colour composition,
 * transform updates and disposal to each child. Adding or removing a child resets its parent link,
 * invalidates its world values, recomputes its colour transform and calls its added or removed
 * hook. Stage signals registered in the constructor pass the stage on to the children when the
 * container joins or leaves it.
 */
package engine.display;

import java.util.ArrayList;

import app.color.ColorMatrix;
import app.event.Event;
import app.event.Signal;
import support.core.Logger;

/**
 * A display object with ordered children: the first child is drawn first, the last on top. The
 * stage, the invalidation of world values and the colour transform pass down to the children.
 */
public class DisplayContainer extends DisplayObject {
	private final ArrayList<DisplayObject> children = new ArrayList<>();
	private boolean myInteractive = true;

	/**
	 * Touches that hit this container or one of its children, as the stage's controller routes
	 * them (app.sprite.MotionEventWrapper).
	 */
	public final Signal<Event> onMotion = new Signal<>();

	public final ArrayList<DisplayObject> getChildren() {
		return children;
	}

	public final DisplayObject getChildAt(int index) {
		return children.get(index);
	}

	public final DisplayObject getChildByName(String name) {
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// Names are compared with equals on the given name, so a null name throws; the first
			// match in drawing order wins.
			if (name.equals(child.name)) return child;
		}
		return null;
	}

	public void addChild(DisplayObject child) {
		addChildAt(child, children.size());
	}

	/**
	 * A child of this container is moved to the index; a child of another container leaves it
	 * first.
	 */
	public void addChildAt(DisplayObject child, int index) {
		// A move inside this container only reorders the list. The parent, stage and world values
		// stay as they are, and nothing is invalidated.
		if (child.parent == this) {
			int oldIndex = children.indexOf(child);
			if (oldIndex == index) return;
			children.remove(oldIndex);
			// The index is clamped after the removal. For example, moving a to index 3 in [a, b,
			// c] removes it to give [b, c], then inserts at min(3, 2) = 2, giving [b, c, a].
			children.add(Math.min(index, children.size()), child);
			return;
		}
		if (child.parent != null) child.parent.removeChild(child);
		children.add(index, child);
		child.parent = this;
		// Invalidating first makes the child recompute its world values under the new parent
		// before its colour transform and afterAdded run.
		invalidateChild(child);
		child.updateColorTransform();
		child.afterAdded();
		// A child added to a container that is already on a stage joins it now; otherwise the
		// added-to-stage signal passes the stage on later.
		if (getStageRoot() != null) child.setStageRoot(getStageRoot());
	}

	/**
	 * Removing an object that is not a child is logged and changes nothing.
	 */
	public void removeChild(DisplayObject child) {
		int index = children.indexOf(child);
		if (index == -1) {
			Logger.logSevere("DisplayContainer.removeChild(), not a child, name=" + child.name);
			return;
		}
		// The child leaves the stage while it is still linked to this parent, and only then is
		// unlinked and invalidated.
		child.setStageRoot(null);
		children.remove(index);
		child.parent = null;
		invalidateChild(child);
		child.afterRemoved();
	}

	public final void removeChildren() {
		while (!children.isEmpty()) {
			// Each pass removes the last child, so the list shrinks from the end until it is
			// empty.
			removeChild(children.get(children.size() - 1));
		}
	}

	public boolean isInteractive() {
		return myInteractive;
	}

	/**
	 * An interactive container passes touches on to its children; the stage's controller skips
	 * the subtree of one that is not.
	 */
	public void setInteractive(boolean value) {
		// Same field as setMyInteractive; this one can be overridden, while setMyInteractive is
		// final and always just stores the value.
		myInteractive = value;
	}

	public final void setMyInteractive(boolean value) {
		myInteractive = value;
	}

	private static void invalidateChild(DisplayObject child) {
		child.invalidateWorldTransform(true);
		child.invalidateWorldAlpha();
		child.invalidateWorldVisible();
		child.invalidateWorldClipRect();
	}

	/**
	 * The children join the stage after this container and leave it before.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DisplayContainer() {
		// The stage root is read when the signal fires, so the children get whatever stage the
		// container has at that moment.
		getOnAddedToStage().add(event -> passStageRoot(getStageRoot()));
		// The container's stage is still set while it leaves: its children are given none.
		((Signal) getOnRemovedFromStage()).add(event -> passStageRoot(null));
	}

	private void passStageRoot(Stage stage) {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).setStageRoot(stage);
		}
	}

	@Override
	public void invalidateWorldTransform(boolean recursive) {
		super.invalidateWorldTransform(recursive);
		for (int i = 0; i < children.size(); i++) {
			// Children are always invalidated recursively, whatever value was passed in.
			children.get(i).invalidateWorldTransform(true);
		}
	}

	@Override
	public void invalidateWorldAlpha() {
		super.invalidateWorldAlpha();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).invalidateWorldAlpha();
		}
	}

	@Override
	public void invalidateWorldVisible() {
		super.invalidateWorldVisible();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).invalidateWorldVisible();
		}
	}

	@Override
	public void invalidateWorldClipRect() {
		super.invalidateWorldClipRect();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).invalidateWorldClipRect();
		}
	}

	/**
	 * The composite is the own transform applied over the parent's composite; either one alone is
	 * taken as it is.
	 */
	@Override
	public void updateColorTransform() {
		// Examples: no own transform and no parent transform gives a null composite; an own
		// transform with no parent transform is used as it is.
		float[] parentTransform = parent != null ? parent.getCompositeColorTransform() : null;
		if (myColorTransform == null) {
			setCompositeColorTransform(parentTransform);
		} else if (parentTransform == null) {
			setCompositeColorTransform(myColorTransform);
		} else {
			setCompositeColorTransform(ColorMatrix.multiply(myColorTransform, parentTransform, ColorMatrix.newIdentity()));
		}
		// Children are recomputed after this container's composite is set, because each child
		// reads its parent's composite.
		myColorTransformInvalid = false;
		for (int i = 0; i < children.size(); i++) {
			children.get(i).updateColorTransform();
		}
	}

	@Override
	public void updateTransform() {
		super.updateTransform();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).updateTransform();
		}
	}

	/**
	 * Runs once at dispose(), before doDispose() and before the children are disposed.
	 */
	protected void doBeforeChildrenDispose() {
	}

	@Override
	public void dispose() {
		// The isDisposed check keeps the hook to one run when dispose is called again.
		if (!isDisposed()) doBeforeChildrenDispose();
		super.dispose();
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		// Children are disposed from last to first, and ones already disposed are skipped; they
		// stay in the list.
		for (int i = children.size() - 1; i >= 0; i--) {
			DisplayObject child = children.get(i);
			if (!child.isDisposed()) child.dispose();
		}
	}
}
