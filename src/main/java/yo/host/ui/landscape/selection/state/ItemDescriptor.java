/*
 * Plain mutable holder of a name, index, subtitle and PermissionCallback.
 */
package yo.host.ui.landscape.selection.state;

import app.core2.PermissionCallback;

public class ItemDescriptor {
    public String name;
    public int index;
    public String subtitle;
    public PermissionCallback info;
}
