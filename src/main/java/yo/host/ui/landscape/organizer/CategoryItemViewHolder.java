/*
 * A BindableViewHolder whose bind ignores all its arguments, so binding leaves the wrapped view
 * unchanged.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

public final class CategoryItemViewHolder extends BindableViewHolder {

    @Override
    public void bind(int index, LandscapeCategory categoryViewItem, LandscapeItem item) {
    }

    public CategoryItemViewHolder(View itemView) {
        super(itemView);
    }
}
