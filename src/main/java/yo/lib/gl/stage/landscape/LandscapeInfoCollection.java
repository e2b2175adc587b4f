/*
 * Keeps a process-wide registry of LandscapeInfo objects keyed by id and merges their change
 * events into one collection-level delta. Each info registered through put gets onInfoChange as a
 * listener, which copies the info's delta into the collection delta on the dispatcher thread. The
 * DelayedCall created in initComplete then runs validate, which flushes every info through
 * applyInvalidInfos and dispatches the merged delta on onChange. Before initComplete, put records
 * deltas but nothing is scheduled, and initComplete drops them. put (after init), remove, apply
 * and validate assert that they run on the dispatcher thread.
 */
package yo.lib.gl.stage.landscape;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.signal.DataEvent;
import app.signal.Signal;
import app.core.AppConfig;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import app.thread.DelayedCall;
import app.core.RsSystemContext;

public class LandscapeInfoCollection {

	public static class NewLandscapes extends Event {
		public List<LandscapeInfo> landscapes;

		public NewLandscapes () {
			super(Event.Companion.getChange());
		}
	}
	static private LandscapeInfoCollection ourInstance = null;
	public Signal onChange;
	private LandscapeInfoCollectionDelta myDelta;
	private boolean myInitialized;
	private DelayedCall myValidateAction;
	/**
	 * Keyed by LandscapeInfo.getId(); put rejects empty ids.
	 */
	private HashMap<String, LandscapeInfo> myInfoMap = new HashMap<String, LandscapeInfo>();
	private boolean myDebugInfoMapIterating;
	private Listener onInfoChange = (Listener<Event>)(e) -> {

        LandscapeInfoDelta delta = (LandscapeInfoDelta)((DataEvent)e).data;
        LandscapeInfo info = delta.info;
		// The id is read on the thread that dispatched the info's change; runOrPost then moves the
		// merge onto the dispatcher thread, where the collection delta is used.
		String id = info.getId();
		RsSystemContext.getInstance().dispatcher.runOrPost(() -> {
            LandscapeInfoCollectionDelta collectionDelta = requestDelta();
            collectionDelta.put(id, delta);
            return null;
        });
	};
	/**
	 * Runs only while a dispatch is pending (DelayedCall runs it only when posted), so a stray run
	 * cannot happen. Each info is flushed first so its changes merge into myDelta before dispatch.
	 */
	private Runnable validate = new Runnable() {
		/**
		 * Dispatches the pending delta, if any.
		 */
		@Override
		public void run () {
            RsSystemContext.getInstance().dispatcher.assertThread();
			applyInvalidInfos();
			if(myDelta == null) return;
			LandscapeInfoCollectionDelta delta = myDelta;
			myDelta = null;
			DataEvent e = new DataEvent(Event.Companion.getChange(), delta);
			onChange.dispatch(e);
		}
	};

	private LandscapeInfoCollection(){
		onChange = new Signal();
		if(ourInstance != null) {
			AppConfig.warning("LandscapeInfoCollection() called for the second time");
		}
	}

	private synchronized void applyInvalidInfos(){
		RsSystemContext.getInstance().dispatcher.assertThread();
		Set<String> keys = myInfoMap.keySet();
		for(String key :keys) {
			LandscapeInfo info = myInfoMap.get(key);
			info.apply();
		}
		myDebugInfoMapIterating = false;
	}

	public static synchronized LandscapeInfoCollection geti() {
		// Lazy creation under the class lock, so concurrent first calls still share one instance.
		if (ourInstance == null) {
			ourInstance = new LandscapeInfoCollection();
		}
		return ourInstance;
	}

	public void apply () {
        RsSystemContext.getInstance().dispatcher.assertThread();
        // myValidateAction is null until initComplete, so apply does nothing before then.
        if(myValidateAction != null) {
			myValidateAction.finish();
		}
	}

	public boolean contains(LandscapeInfo info){
		return myInfoMap.get(info.getId()) != null;
	}


	public synchronized LandscapeInfo get(String landscapeId) {
		if (landscapeId == null) {
			throw new RuntimeException("landscapeId can't be null");
		}
		return myInfoMap.get(landscapeId);
	}
	
	public void initComplete () {
		// Must be called once only; a second call throws.
		if(myInitialized) throw new IllegalStateException("already initialized");
		myInitialized = true;
		// Discards the deltas that put built up during initial loading, so the first dispatched
		// event holds only later changes.
		myDelta = null;
		myValidateAction = new DelayedCall(validate, "LandscapeInfoCollection.validate()");
	}
	
	public synchronized void put(LandscapeInfo info) {
		// Before initComplete, puts may come from any thread; afterwards they must come from the
		// dispatcher thread.
		if(myInitialized) {
			RsSystemContext.getInstance().dispatcher.assertThread();
		}
		if(info == null) {
			AppConfig.warning("LandscapeInfoCollection.put(), info missing");
			return;
		}
		String landscapeId = info.getId();
		if (TextUtils.isEmpty(landscapeId)) {
			throw new RuntimeException("landscapeId can't be null");
		}
		// The duplicate check runs only with crashlyticsEnabled; otherwise a second info with the
		// same id replaces the first in the map.
		if (DebugFlags.crashlyticsEnabled && myInfoMap.containsKey(landscapeId)) {
			throw new RuntimeException("Info collection already has item for " + landscapeId);
		}
		if(myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");

		myInfoMap.put(landscapeId, info);
        info.onChange.add(onInfoChange);

		LandscapeInfoCollectionDelta delta = requestDelta();
		// A fresh LandscapeInfoDelta reports the newly added info to collection listeners.
		delta.put(landscapeId, new LandscapeInfoDelta(info));
	}

	public void remove(String landscapeId) {
		if (landscapeId == null) {
			throw new RuntimeException("landscapeId can't be null");
		}
		RsSystemContext.getInstance().dispatcher.assertThread();

		if(myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");

		LandscapeInfo oldInfo = myInfoMap.remove(landscapeId);
		// Precondition: landscapeId must be registered. Detaching the listener stops later changes
		// to the removed info from reaching this collection; removal itself records no delta.
		oldInfo.onChange.remove(onInfoChange);
	}

	public synchronized  LandscapeInfoCollectionDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LandscapeInfoCollectionDelta();
			// Only a newly created delta resumes the validate call; before initComplete there is
			// no call, so the delta just waits.
			if(myValidateAction != null) {
				myValidateAction.resume();
			}
		}
		return myDelta;
	}
}
