package yo.host.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for the app's Firebase setup, whose source is not in the tree and whose services cannot
 * be had here: it initialises the stand-in FirebaseApp, which connects to nothing.
 */
public final class FirebaseSetup {
    private FirebaseSetup() {
    }

    public static void init(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
