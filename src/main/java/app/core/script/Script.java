/*
 * Lifecycle calls are guarded by myIsRunning, so a repeated start, finish or cancel does nothing;
 * subclasses react only through the do* hooks. A parent passes its play state down, ticks its
 * child before itself, and learns of the child's end through onSubScriptFinish. Finishing the
 * parent cancels the child before the parent's own doFinish and finish event.
 */
package app.core.script;

import app.event.Event;
import app.event.Listener;
import app.event.Signal;

/**
 * A piece of behaviour that runs over ticks: started, ticked while playing, and finished by
 * itself or cancelled. It may run one sub-script at a time, which it ticks and plays with itself.
 */
public class Script {

    /**
     * Dispatched once when the script finishes, cancelled or not.
     */
    public static class FinishEvent extends Event {
        public final Script script;

        public FinishEvent(Script script) {
            super("finish");
            this.script = script;
        }
    }

    public final Signal<FinishEvent> onFinishSignal = new Signal<>();

    protected Script mySubScript;
    protected boolean myIsPlay = true;
    protected boolean myIsRunning;
    protected boolean myIsCancelled;

    /**
     * Clears mySubScript only if it still names the finished child, so a child that ends after
     * being replaced cannot null out its successor.
     */
    private final Listener<FinishEvent> onSubScriptFinish = new Listener<FinishEvent>() {
        @Override
        public void onEvent(FinishEvent e) {
            e.script.onFinishSignal.remove(this);
            if (mySubScript == e.script) mySubScript = null;
        }
    };

    public void start() {
        if (myIsRunning) return;
        myIsRunning = true;
        myIsCancelled = false;
        // Removing first keeps the listener from being registered twice when setTicker already
        // added it. The add brings the listener back after a stop, because onTickerTick unhooks
        // itself once the script is no longer running.
        if (myTicker != null) {
            myTicker.onTick.remove(onTickerTick);
            myTicker.onTick.add(onTickerTick);
        }
        doStart();
        // doStart may already have finished the script, in which case doPlay is skipped.
        if (myIsRunning) doPlay(myIsPlay);
    }

    public final void tick(long timeMs) {
        if (!myIsRunning || !myIsPlay) return;
        Script sub = mySubScript;
        if (sub != null) sub.tick(timeMs);
        // Checked again because the child's tick can end the parent, and doTick must not run after
        // that.
        if (myIsRunning) doTick(timeMs);
    }

    /**
     * Ends the script; its sub-script is cancelled first.
     */
    public final void finish() {
        if (!myIsRunning) return;
        myIsRunning = false;
        Script sub = mySubScript;
        if (sub != null) {
            mySubScript = null;
            // Unhooked before the cancel so the child's finish event does not come back into
            // onSubScriptFinish while the parent is tearing down.
            sub.onFinishSignal.remove(onSubScriptFinish);
            sub.cancel();
        }
        doFinish();
        onFinishSignal.dispatch(new FinishEvent(this));
    }

    public final void cancel() {
        if (!myIsRunning) return;
        myIsCancelled = true;
        doCancel();
        finish();
    }

    public final void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (mySubScript != null) mySubScript.setPlay(value);
        if (myIsRunning) doPlay(value);
    }

    /**
     * Starts the script as this one's sub-script, cancelling the one before.
     */
    public final void runSubScript(Script script) {
        Script old = mySubScript;
        if (old != null) {
            old.onFinishSignal.remove(onSubScriptFinish);
            old.cancel();
        }
        mySubScript = script;
        // Copied before start, so a child started under a paused parent begins paused: its first
        // doPlay call receives false.
        script.setPlay(myIsPlay);
        script.onFinishSignal.add(onSubScriptFinish);
        script.start();
    }

    public final boolean isRunning() {
        return myIsRunning;
    }

    public final boolean isCancelled() {
        return myIsCancelled;
    }

    public final boolean isPlay() {
        return myIsPlay;
    }

    protected void doStart() {
    }

    protected void doTick(long timeMs) {
    }

    protected void doPlay(boolean value) {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    private rs.lib.time.Ticker myTicker;

    private final Listener<Event> onTickerTick = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (myIsRunning) tick(myTicker.getDelta());
            else myTicker.onTick.remove(this);
        }
    };

    /**
     * The script ticks itself with the ticker while it runs.
     */
    public final void setTicker(rs.lib.time.Ticker ticker) {
        if (myTicker != null) myTicker.onTick.remove(onTickerTick);
        myTicker = ticker;
        if (ticker != null) ticker.onTick.add(onTickerTick);
    }
}
