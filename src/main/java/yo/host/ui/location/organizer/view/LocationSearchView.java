/*
 * Wraps an inflated layout. attach finds the child views by id and wires their listeners, so it
 * must run before any method that touches them. The view keeps its own copy of the rows, and the
 * inner adapter reads from that copy. Every change calls notifyDataSetChanged, which redraws the
 * whole list. Row actions go out through the ItemController's signals, and search-line actions
 * through the signals declared here.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.event.Event;
import app.signal.Signal;
import yo.app.R;

/**
 * The location search panel's view: the search line (back, text, voice; the keyboard's search key
 * asks for the full search) and the list of locations. A row's tap chooses it, its title's long tap
 * opens its info, its star toggles the favorite, its action uses the current location. State 1
 * shows the progress.
 */
public class LocationSearchView extends LinearLayout {
    public final Signal<Object> onBackClickSignal = new Signal<>();
    public final Signal<String> onSearchTextSignal = new Signal<>();
    public final Signal<Object> onSearchCancelSignal = new Signal<>();
    public final Signal<String> onFullSearchSignal = new Signal<>();
    public final Signal<Event> onVoiceSearchSignal = new Signal<>();
    public final Signal<Event> onRetrySignal = new Signal<>();
    public final Signal<Event> onRestoreSignal = new Signal<>();
    public final Signal<Integer> onRecentRemovedSignal = new Signal<>();
    private final ItemController itemController = new ItemController();
    private final List<ListItem> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private boolean attached;
    /**
     * True only while clearSearchState empties the field, so that change is not reported as a
     * cancel.
     */
    private boolean settingText;
    /**
     * Only the value 1 means anything here: it shows the progress, and any other value hides both
     * the progress and the retry button.
     */
    private int state;
    private EditText searchText;
    private TextView message;
    private View progress;
    private View retry;
    private ListView list;

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach() {
        attached = true;
        searchText = findViewById(R.id.search_text);
        message = findViewById(R.id.search_message);
        progress = findViewById(R.id.search_progress);
        retry = findViewById(R.id.search_retry);
        list = findViewById(R.id.search_list);
        list.setAdapter(adapter);
        // The tap sends the ListItem at that position, read from this view's own rows.
        list.setOnItemClickListener((parent, view, position, id) -> itemController.onSuggestionSelect.dispatch(items.get(position)));
        findViewById(R.id.search_back).setOnClickListener(v -> onBackClickSignal.dispatch(null));
        findViewById(R.id.search_voice).setOnClickListener(v -> onVoiceSearchSignal.dispatch(new Event("voice")));
        retry.setOnClickListener(v -> onRetrySignal.dispatch(new Event("retry")));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A cancel goes out only when the user empties the field; the text signal follows
                // in every case, even with "".
                if (!settingText && s.length() == 0) {
                    onSearchCancelSignal.dispatch(null);
                }
                onSearchTextSignal.dispatch(s.toString());
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false so the default handling goes on; only the search
            // key is consumed.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            onFullSearchSignal.dispatch(searchText.getText().toString());
            return true;
        });
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isReady() {
        return attached;
    }

    public void release() {
        attached = false;
        items.clear();
    }

    public ItemController getItemController() {
        return itemController;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public ListItem getHomeItem() {
        // The first row is taken as home whatever its isHome flag says; with no rows the result is
        // null.
        return items.isEmpty() ? null : items.get(0);
    }

    public void setItems(List<? extends ListItem> newItems) {
        setItems(newItems, false);
    }

    /**
     * The given list is copied into the view's own rows; showList also hides the message and shows
     * the list.
     */
    public void setItems(List<? extends ListItem> newItems, boolean showList) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        if (showList) {
            showWeatherList();
        }
    }

    public void replaceItem(int index, ListItem item) {
        // An index past the end appends the item instead: with 3 rows, index 5 puts it at index 3.
        if (index < items.size()) {
            items.set(index, item);
        } else {
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    public void refreshItem(int index) {
        // notifyDataSetChanged redraws every row.
        adapter.notifyDataSetChanged();
    }

    public void refreshRange(int from, int to) {
        adapter.notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void clearResults() {
        // Unlike clearItems, this also hides the message and the retry button; the list view's own
        // visibility is left as it is.
        clearItems();
        message.setVisibility(GONE);
        retry.setVisibility(GONE);
    }

    public void clearSearchState() {
        // The flag brackets setText, so the watcher reports "" as the text but sends no cancel.
        // The state then goes back to 0, which hides the progress and the retry button.
        settingText = true;
        searchText.setText("");
        settingText = false;
        setState(0);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        progress.setVisibility(state == 1 ? VISIBLE : GONE);
        // Any state other than 1 hides the retry button that showErrorText may have shown.
        if (state != 1) {
            retry.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        searchText.setText(text);
    }

    public void setInputEnabled(boolean enabled) {
        searchText.setEnabled(enabled);
    }

    public void setVisibleState(boolean visible) {
        // INVISIBLE keeps the panel's space in the layout while it is hidden.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setVoiceEnabled(boolean enabled) {
        findViewById(R.id.search_voice).setVisibility(enabled ? VISIBLE : GONE);
    }

    public boolean isKeyboardVisible() {
        // Focus on the search field stands in for the keyboard being up; this returns false before
        // attach.
        return searchText != null && searchText.hasFocus();
    }

    public void showMessage(String text) {
        message.setText(text);
        message.setVisibility(VISIBLE);
    }

    public void showEmptyMessage(String text) {
        showMessage(text);
    }

    public void showErrorText(String text) {
        showMessage(text);
        // The retry button stays until setState gets a value other than 1 or clearResults runs.
        retry.setVisibility(VISIBLE);
    }

    public void showNoContent() {
        // Only the list is hidden here; showWeatherList brings it back.
        list.setVisibility(GONE);
    }

    public void showWeatherList() {
        message.setVisibility(GONE);
        list.setVisibility(VISIBLE);
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a fresh row, so nothing carries over from a previous item.
            ListItem item = items.get(position);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // Rows that are not locations, such as ad rows, are drawn as an empty row.
            if (!(item instanceof LocationItem)) {
                return row;
            }
            LocationItem location = (LocationItem) item;
            TextView title = new TextView(getContext());
            title.setText(location.title);
            title.setTextColor(0xff212121);
            // The long press is consumed only when showInfo is set; otherwise the default handling
            // goes on.
            title.setOnLongClickListener(v -> {
                if (location.showInfo) itemController.onInfoClick.dispatch(location);
                return location.showInfo;
            });
            row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView details = new TextView(getContext());
            String weather = location.weather != null ? location.weather.getTemp() : "";
            // The time, a space, then the temperature text. A missing part is dropped, which
            // leaves "" when both are missing.
            details.setText((location.timeText != null ? location.timeText + " " : "") + weather);
            row.addView(details);
            if (location.showAction) {
                TextView action = new TextView(getContext());
                action.setText(location.actionText);
                action.setOnClickListener(v -> itemController.onLocationTrack.dispatch(location));
                row.addView(action);
            }
            if (location.isEditable) {
                TextView star = new TextView(getContext());
                // A filled star marks a favorite, and a hollow one a location that is not.
                star.setText(location.isFavorite ? "\u2605" : "\u2606");
                star.setOnClickListener(v -> itemController.onFavoriteClick.dispatch(location));
                row.addView(star);
            }
            return row;
        }
    }
}
