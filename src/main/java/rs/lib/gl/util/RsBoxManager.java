/*
 * invalidateBox gathers boxes into a pending set and resumes one DelayedCall, which is created on
 * first use. When that call runs on the stage thread, it drains the set by climbing from each box
 * to its outermost RsBox and validating that subtree depth-first.
 */
package rs.lib.gl.util;

import app.core.AppConfig;
import engine.display.DisplayContainer;
import engine.display.Stage;
import app.core.engine.view.layer.StageManager;
import app.thread.DelayedCall;
import java.util.HashSet;

/*
 * Attached to the stage, collects invalidated boxes and validates them
 * in one delayed call, each starting from its outermost parent box.
 */
public class RsBoxManager extends StageManager {
	private HashSet<RsBox> pending;
	private DelayedCall delayedCall;
	private Runnable validateTask = new Runnable() {

		@Override
		public void run() {
			Stage stage = RsBoxManager.this.getStage();
			if (!stage.getThreadController().isOnThread()) throw new RuntimeException("Bad thread");
			if (pending == null) return;
			int attemptCounter = 0;
			int maxAttempts = 200;
			HashSet<RsBox> q = pending;
			// Detaching the set first sends boxes invalidated during this pass into a new set for
			// the next run.
			pending = null;
			int initialCount = q.size();
			while (!q.isEmpty()) {
				RsBox c = q.iterator().next();
				q.remove(c);
				RsBox p = RsBoxManager.this.findRootBox(c);
				RsBoxManager.this.validateBoxTree(q, p);
				--maxAttempts;
				++attemptCounter;
				// Example: with 5 boxes at the start, the warning fires from the 36th iteration
				// on; the loop is cut at 200 iterations in any case.
				if (attemptCounter > initialCount + 30) {
					AppConfig.warn("RsBoxManager.validateAllControls(), too many iterations, count=" + attemptCounter + ", startCount=" + initialCount);
				}
				if (maxAttempts == 0) {
					AppConfig.log("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated");
					break;
				}
			}			
		}	
	};
	
	public RsBoxManager(Stage stage) {
		super(stage);

	}
	
	@Override
	public void dispose() {
		if (this.delayedCall != null) {
			this.delayedCall.cancel();
			this.delayedCall = null;
		}
	}
	
	/**
	 * Duplicate boxes collapse in the set.
	 */
	public void invalidateBox(RsBox box) {
		Stage stage = this.getStage();
		stage.getThreadController().checkThread();
		if (this.delayedCall == null) {
			this.delayedCall = new DelayedCall(this.validateTask, "RsBoxManager.validateAllBoxes()");
		}
		if (this.pending == null) {
			this.pending = new HashSet<>();
		}
		this.pending.add(box);
		this.delayedCall.resume();
	}
	
	/**
	 * Climbs while the parent is an RsBox: for Stage > Sprite > A > B > C, where A, B and C are
	 * boxes, C yields A.
	 */
	private RsBox findRootBox(RsBox c) {
		DisplayContainer p = c;
		RsBox r = c;
		while (p != null) {
			p = p.parent;
			if (!(p instanceof RsBox)) return r;
			r = (RsBox)p;
		}
		return r;
	}
	
	@SuppressWarnings("unused")
	private void validateBoxTree(HashSet<RsBox> q, RsBox p) {
		q.remove(p);
		long tstart = System.currentTimeMillis();
		if (p.isDisposed()) return;
		if (!p.myIsContentVisible) return;
		if (p.getStage() == null) return;
		p.validate();
		int count = p.getChildren().size();
		for (int i = 0; i < count; i++) {
			Object c = p.getChildAt(i);
			if (!(c instanceof RsBox)) continue;
			RsBox box = (RsBox)c;
			this.validateBoxTree(q, box);
		}
	}

}
