/*
 * Forwards diagnostic data to Crashlytics. Exceptions are logged as non-fatal reports, and
 * key/value pairs are set as custom keys, each pair also echoed through Logger.logInfo. The static
 * report methods and the Companion methods end in the same Crashlytics calls, and attach stores
 * the activity's simple class name under the key "activity".
 */
package support.core;

import com.crashlytics.android.Crashlytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CrashReporter {

    public static final Companion companion = new Companion(null);

    public static void report(Throwable e) {
        Crashlytics.logException(e);
    }

    public static void report(String key, Object value) {
        // Any value, null included, becomes text through String.valueOf, so a null value is stored
        // as the string "null".
        companion.setStringKey(key, String.valueOf(value));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void report(Throwable e) {
            CrashReporter.report(e);
        }

        public final void logException(Exception e) {
            Intrinsics.checkParameterIsNotNull(e, "e");
            Crashlytics.logException(e);
        }

        public final void setBooleanKey(String key, boolean value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            // Echoing through Logger also writes the pair to Android's log, to the Crashlytics
            // log, to log-signal listeners and to the optional buffer, besides setting the key.
            Logger.logInfo(key + '=' + value);
            Crashlytics.setBool(key, value);
        }

        public final void setLongKey(String key, long value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.logInfo(key + '=' + value);
            Crashlytics.setLong(key, value);
        }

        public final void setStringKey(String key, String value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.logInfo(key + '=' + value);
            Crashlytics.setString(key, value);
        }
    }

    /**
     * Reports of the screen's lifetime name its activity.
     */
    public void attach(android.app.Activity activity) {
        companion.setStringKey("activity", activity.getClass().getSimpleName());
    }
}
