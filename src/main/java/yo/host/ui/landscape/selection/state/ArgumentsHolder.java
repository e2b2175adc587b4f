/*
 * Declares a single accessor typed to return an Android Bundle.
 */
package yo.host.ui.landscape.selection.state;

import android.os.Bundle;

public final class ArgumentsHolder {
    public final Bundle getArguments() {
        throw null;
    }
}
