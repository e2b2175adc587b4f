/*
 * Wraps one process-wide FirebaseAnalytics instance kept in a static field. initialize stores the
 * instance, and Companion.logEvent turns an optional string map into a Bundle and forwards the
 * event. initialize must run before any logEvent call; otherwise logEvent throws because the field
 * is still null.
 */
package support.core;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsTracker {

    public static final Companion companion = new Companion(null);
    private static FirebaseAnalytics firebaseAnalytics;

    public static final FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public static final void setFirebaseAnalytics(FirebaseAnalytics analytics) {
        firebaseAnalytics = analytics;
    }

    public static final void initialize(FirebaseAnalytics analytics) {
        companion.initialize(analytics);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Constructor taking a DefaultConstructorMarker, through which the static companion field
         * is built. The marker itself is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void logEvent(String name, Map<String, String> params) {
            Intrinsics.checkParameterIsNotNull(name, "name");
            Bundle bundle;
            // A null map sends the event with a null Bundle, meaning no parameters, while an empty
            // map sends an empty Bundle.
            if (params != null) {
                bundle = new Bundle();
                Iterator<Entry<String, String>> iterator = params.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> entry = iterator.next();
                    // Every value is stored as a string under its own key, since each entry comes
                    // from a Map.
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            } else {
                bundle = null;
            }

            FirebaseAnalytics analytics = AnalyticsTracker.getFirebaseAnalytics();
            if (analytics != null) {
                analytics.logEvent(name, bundle);
            } else {
                // Reaching this point means initialize was never called. The helper throws
                // UninitializedPropertyAccessException, so the following throw null is not
                // reached.
                Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                throw null;
            }
        }

        public final void initialize(FirebaseAnalytics analytics) {
            // Rejects null, so after this call logEvent finds a non-null instance.
            Intrinsics.checkParameterIsNotNull(analytics, "analytics");
            AnalyticsTracker.setFirebaseAnalytics(analytics);
        }
    }
}
