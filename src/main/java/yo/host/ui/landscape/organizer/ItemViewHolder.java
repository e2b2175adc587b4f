/*
 * Binds one landscape thumbnail cell: title, picture, lock and new badges, favorite selector,
 * hidden tint, download badge and download footer. The constructor looks up every child view once.
 * bind then sets each view's state from the LandscapeItem and its category, and reattaches click,
 * long-click and focus listeners that forward to the ItemListener. Image loading is left to the
 * listener through onItemImageRequested. setLockedDrawable should be called before bind, since
 * nearby items that are not unlocked show that drawable.
 */
package yo.host.ui.landscape.organizer;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.DeviceFlags;

import rs.lib.util.TimeFormat;

import yo.app.R;

public final class ItemViewHolder extends BindableViewHolder {
    private final TextView titleView;
    private final ImageView pictureView;
    private final View tintView;
    private final View selectorView;
    private final ImageView lockedIcon;
    private final ImageView newLockedIcon;
    private final ImageView newIcon;
    private final ViewGroup bottomRightIconContainer;
    private final View footerView;
    private final TextView footerText;
    private Drawable lockedDrawable;
    private final ItemListener listener;

    @Override
    public void bind(int position, final LandscapeCategory categoryViewItem, final LandscapeItem item) {
        String thumbnailUrl = item.thumbnailUrl;
        if (categoryViewItem.enabled && !TextUtils.isEmpty(thumbnailUrl)) {
            this.listener.onItemImageRequested(position, item, this.pictureView);
        }
        // Badges depend on the item kind; 8 and 0 are View.GONE and View.VISIBLE. For nearby
        // items, lockedIcon shows unless the item is unlocked, newLockedIcon shows when it is
        // locked and not unlocked, and newIcon shows when it is both locked and unlocked; e.g.
        // locked=true, unlocked=false shows lockedIcon and newLockedIcon. For other items, newIcon
        // shows when locked and not expanded, lockedIcon when not locked and expanded, and
        // newLockedIcon when locked and expanded.
        if (item.nearby) {
            boolean locked = item.locked;
            boolean unlocked = item.unlocked;
            this.lockedIcon.setVisibility(unlocked ? 8 : 0);
            if (!unlocked) {
                this.lockedIcon.setImageDrawable(this.lockedDrawable);
            }
            this.newLockedIcon.setVisibility((!locked || unlocked) ? 8 : 0);
            this.newIcon.setVisibility((!locked || !unlocked) ? 8 : 0);
        } else {
            boolean locked2 = item.locked;
            boolean expanded = item.expanded;
            this.newIcon.setVisibility((!locked2 || expanded) ? 8 : 0);
            this.lockedIcon.setVisibility((locked2 || !expanded) ? 8 : 0);
            this.newLockedIcon.setVisibility((!locked2 || !expanded) ? 8 : 0);
        }
        // An unavailable item hides the title entirely and leaves its text unchanged.
        this.titleView.setVisibility(item.available ? 0 : 8);
        if (item.available) {
            String str = item.title;
            // A row whose item is available still hides the title when it is empty.
            this.titleView.setVisibility(TextUtils.isEmpty(str) ? 8 : 0);
            this.titleView.setText(str);
        }
        // Listeners from an earlier binding are cleared first, so a recycled holder never forwards
        // to an old item. The favorite focus request below also runs while no focus listener is
        // attached, which is why selection is set by hand.
        this.itemView.setOnLongClickListener(null);
        this.itemView.setOnFocusChangeListener(null);
        this.itemView.setOnClickListener(null);
        this.selectorView.setActivated(item.favorite);
        if (DeviceFlags.isTv) {
            if (item.favorite) {
                this.itemView.setSelected(true);
                this.itemView.requestFocus();
            }
        }
        // Hidden items show the tint overlay; otherwise it is INVISIBLE (4) rather than GONE, so
        // it keeps its layout space.
        this.tintView.setVisibility(item.hidden ? 0 : 4);
        this.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
        this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // getAdapterPosition is read at click time, so the reported position follows later
                // moves rather than the one passed to bind; it is RecyclerView.NO_POSITION once
                // the holder has no position.
                return ItemViewHolder.this.listener.onItemLongClick(ItemViewHolder.this.getAdapterPosition(), item);
            }
        });
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppConfig.info("LandscapeOrganizerFragment", "onItemClick %s -> %d", item.title, Integer.valueOf(ItemViewHolder.this.getAdapterPosition()));
                ItemViewHolder.this.listener.onItemClick(ItemViewHolder.this.getAdapterPosition(), item);
            }
        });
        // Downloaded items show the bottom-right icon; while downloading, the footer shows the
        // item's timestamp formatted by TimeFormat.DEFAULT.
        this.bottomRightIconContainer.setVisibility(item.downloaded ? 0 : 8);
        this.footerView.setVisibility(item.downloading ? 0 : 8);
        if (item.downloading) {
            this.footerText.setText(TimeFormat.DEFAULT.format(item.timestamp));
        }
    }

    public final void setLockedDrawable(Drawable drawable) {
        this.lockedDrawable = drawable;
    }

    public ItemViewHolder(View itemView, ItemListener listener) {
        super(itemView);
        this.listener = listener;
        View findViewById = itemView.findViewById(R.id.text);
        this.titleView = (TextView) findViewById;
        View findViewById2 = itemView.findViewById(R.id.picture);
        this.pictureView = (ImageView) findViewById2;
        View findViewById3 = itemView.findViewById(R.id.tint);
        this.tintView = findViewById3;
        View findViewById4 = itemView.findViewById(R.id.selector);
        this.selectorView = findViewById4;
        View findViewById5 = itemView.findViewById(R.id.iv_locked);
        this.lockedIcon = (ImageView) findViewById5;
        View findViewById6 = itemView.findViewById(R.id.iv_new_locked);
        this.newLockedIcon = (ImageView) findViewById6;
        View findViewById7 = itemView.findViewById(R.id.iv_new);
        this.newIcon = (ImageView) findViewById7;
        View findViewById8 = itemView.findViewById(R.id.bottom_right_icon);
        this.bottomRightIconContainer = (ViewGroup) findViewById8;
        View findViewById9 = itemView.findViewById(R.id.footer);
        this.footerView = findViewById9;
        // Searched inside footerView rather than itemView because the title view above is found by
        // the same R.id.text.
        View findViewById10 = this.footerView.findViewById(R.id.text);
        this.footerText = (TextView) findViewById10;
    }

}
