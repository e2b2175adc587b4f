/*
 * Holder whose constructor and methods accept their arguments and do nothing.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

public final class PlaceholderHolder {
    public final void setTitle(String str) {
    }

    public final void refresh() {
    }

    public final void clear() {
    }

    public PlaceholderHolder(View view) {
    }
}
