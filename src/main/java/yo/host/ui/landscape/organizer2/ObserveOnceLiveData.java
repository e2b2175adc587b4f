/*
 * Delivers each setValue at most once to every observer and drops the value already held when an
 * observer registers. It does this with a per-observer flag that setValue raises and the
 * delivering wrapper clears.
 */
package yo.host.ui.landscape.organizer2;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

// Each observer receives a value only once after it has been set.
public class ObserveOnceLiveData<T> extends MutableLiveData<T> {

    /**
     * Keyed by observer.toString(), so observers with equal text share one flag, and only the
     * first of them to dispatch gets each value.
     */
    private Map<String, Boolean> pendingObservers = new HashMap();

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // hasActiveObservers() runs before registration, ahead of the observer's own entry being added.
        hasActiveObservers();
        pendingObservers.put(observer.toString(), Boolean.FALSE);
        super.observe(owner, t -> {
            String str = observer.toString();
            boolean z = false;
            if (pendingObservers.containsKey(str) && Objects.requireNonNull(pendingObservers.get(str)).booleanValue()) {
                z = true;
            }
            if (z) {
                pendingObservers.put(str, Boolean.FALSE);
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        // Flags are raised before super.setValue dispatches, so the wrappers already see true.
        for (String str : pendingObservers.keySet()) {
            pendingObservers.put(str, Boolean.TRUE);
        }
        super.setValue(t);
    }
}
