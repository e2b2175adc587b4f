package yo.host.ui.landscape.organizer2;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.r_2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

// Each observer receives a value only once after it has been set.
public class ObserveOnceLiveData<T> extends r_2<T> {

    /**
     * Keyed by observer.toString(), so two observers with the same string share one pending flag.
     */
    private Map<String, Boolean> pendingObservers = new HashMap();

    @Override
    public void a(LifecycleOwner owner, Observer<? super T> observer) {
        // c() runs before registration, ahead of the observer's own entry being added.
        c();
        // Starts as not pending, so a value set before registering is not delivered.
        pendingObservers.put(observer.toString(), Boolean.FALSE);
        super.a(owner, t -> {
            String str = observer.toString();
            boolean z = false;
            if (pendingObservers.containsKey(str) && Objects.requireNonNull(pendingObservers.get(str)).booleanValue()) {
                z = true;
            }
            if (z) {
                // Clears the flag before delivery, so each value set reaches this observer at most
                // once.
                pendingObservers.put(str, Boolean.FALSE);
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void b(T t) {
        // Marks every registered observer pending before the value is published.
        for (String str : pendingObservers.keySet()) {
            pendingObservers.put(str, Boolean.TRUE);
        }
        super.b(t);
    }
}
