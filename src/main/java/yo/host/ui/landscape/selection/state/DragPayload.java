/*
 * Plain mutable holder pairing a Uri, ClipData, an int action and a Bundle.
 */
package yo.host.ui.landscape.selection.state;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

public class DragPayload {

    public Uri uri;
    public ClipData clipData;
    public int action;
    public Bundle extras;
}
