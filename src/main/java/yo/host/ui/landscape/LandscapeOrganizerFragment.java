/*
 * Hosts the landscape organizer screen: a vertical list of category rows, most of which hold a
 * horizontal list of landscape thumbnails, plus placeholder, retry, random, banner and stub rows.
 * In doCreateView it builds the toolbar, the permission callbacks, the thumbnail loader and the
 * two list levels, then subscribes to the view model's LiveData and signals. Later events come
 * back into the view model or reach the rows through the maps that bindCategory fills. Action
 * payloads from the view model become activity launches whose request code is the payload action,
 * so onActivityResult can hand results back. The view model is nulled in doDestroy, and several
 * callbacks check for that.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DeviceFlags;
import support.core.Logger;
import app.core.android.util.DisplayUtils;
import app.core.android.util.DrawableUtils;
import app.core.android.util.IntentUtils;
import app.core.util.ListUtil;
import app.event.Listener;
import engine.display.Point2;
import app.i18n.LocaleManager;
import support.core.CrashReporter;
import framework.core.ActivityResultHandler;
import app.core2.PermissionCallback;
import framework.core.PermissionController;
import lib.android.ui.BaseFragment;
import framework.widget.animation.attention.AttentionAnimation;
import rs.lib.util.ScreenUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.StoragePermissionWizard;
import yo.host.intent.HostIntents;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.category.LandscapeCategoryItemsActivity;
import yo.host.ui.landscape.actionmodeui.ActionModeStateUiController;
import yo.host.ui.landscape.dialog.UnlockLandscapeDialog;
import yo.host.ui.landscape.organizer.BannerViewHolder;
import yo.host.ui.landscape.organizer.BindableViewHolder;
import yo.host.ui.landscape.organizer.CategoryItemViewHolder;
import yo.host.ui.landscape.organizer.ErrorViewHolder;
import yo.host.ui.landscape.organizer.ItemListener;
import yo.host.ui.landscape.organizer.ItemViewHolder;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer.LandscapeViewHolder;
import yo.host.ui.landscape.organizer.PlaceholderViewHolder;
import yo.host.ui.landscape.organizer.RandomCardHolder;
import yo.host.ui.landscape.organizer.ThumbnailsCardHolder;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.selection.state.ActionModeState;
import yo.host.ui.landscape.selection.state.DialogParams;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.GridPosition;
import yo.host.ui.landscape.selection.state.IdIndex;
import yo.host.ui.landscape.selection.state.ItemDescriptor;
import yo.host.ui.landscape.selection.state.ListMode;
import yo.host.ui.landscape.selection.state.ToggleOption;
import yo.host.ui.landscape.selection.state.extras.ItemSummary;
import yo.host.ui.landscape.selection.state.extras.LandscapeSelection;
import yo.host.ui.landscape.selection.state.extras.TextEntry;
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader;
import yo.host.ui.landscape.thumbnail.ThumbnailSizing;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

public class LandscapeOrganizerFragment extends BaseFragment {

    /**
     * Used as the tag of every log call here and, through setLogTag, as the fragment's inherited
     * name.
     */
    private static final String TAG = "LandscapeOrganizerFragment";
    /**
     * Created only when the storage request LiveData emits true, and replaced on each such
     * emission.
     */
    private StoragePermissionWizard restorationDialog;
    private View contentSection;
    private View topSection;
    private ProgressView progressView;
    private RecyclerView categoriesList;
    private CategoriesAdapter categoriesAdapter;

    private ItemListener thumbnailCallback;
    private LandscapeThumbnailLoader thumbnailLoader;
    /**
     * Every row's item list uses this one pool, so thumbnail views recycled in one row can be
     * reused in another; all ItemsAdapters share the view types 0 and 1.
     */
    private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Pixel edge of a square thumbnail from ThumbnailSizing. It drives the loader size, the item
     * view size, the two-rows-per-screen estimate and the half-thumbnail scroll offsets.
     */
    private int thumbnailSize;
    /**
     * Holds only the unlock dialog; cleared when that dialog is dismissed or when the dialog state
     * turns disabled.
     */
    private AlertDialog alertDialog;
    /**
     * Filled by bindCategory and keyed by category id. Thumbnail events, item state changes and
     * category refreshes use it to find the row list to notify; the entry is dropped when a
     * category is removed.
     */
    private Map<String, RecyclerView> listsByCategory = new HashMap<>();
    /**
     * Keyed by the adapter position of the category row. It is written only when a row gets its
     * first adapter, and scrollToItem reads it.
     */
    private SparseArray<RecyclerView> listsByPosition = new SparseArray<>();
    /**
     * Set to true by scrollToItem and by bindCategory; while it is true, bindCategory no longer
     * scrolls rows to the view model's saved column.
     */
    private boolean scrollPending;
    /**
     * Edit buttons disabled by their click handler; onResume enables and clears them, and
     * onDestroyView only clears them.
     */
    private List<View> disabledViews = new ArrayList<>();
    private Button findButton;
    private PermissionController permissionHelper;
    /**
     * Banner holders keyed by the adapter position they were last bound at, so that stopBanners
     * can reach them on stop or on the close animation.
     */
    private SparseArray<BannerViewHolder> bannerHolders = new SparseArray<>();
    /**
     * Made in onCreate from the hosting activity, so it exists before doCreateView gives it the
     * view model's action listener.
     */
    private ActionModeStateUiController trackingHelper;
    /**
     * Both icons are built in doCreateView and read by holder constructors, so holders can only be
     * made after the view exists.
     */
    private Drawable keyIcon;
    private Drawable backIcon;

    private LandscapeOrganizerViewModel viewModel;
    /**
     * Kept as a field so onDestroyView can remove the same instance that doCreateView added; a new
     * lambda would not match.
     */
    private final Listener<LandscapeSelection> selectionListener = selection -> setTopSectionVisible(selection);
    /**
     * Same pairing as the selection listener: added in doCreateView, removed in onDestroyView.
     */
    private final Listener<ActionModeState> actionModeListener = e -> trackingHelper.onActionModeStateChanged(e);
    /**
     * Dispatched with the fragment once its view and view model are made.
     */
    public final app.signal.Signal<LandscapeOrganizerFragment> onCreated = new app.signal.Signal<>();
    /**
     * The categories list's manager, kept so scrollToCategory can scroll with a pixel offset.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Created by startStoragePermission with code 15; when present it sees activity results before
     * the view model.
     */
    private ActivityResultHandler activityResultHandler;

    static {
        // Runs once when the class loads, before any layout here is inflated, so vector drawables
        // in resources can be used by compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public LandscapeOrganizerFragment() {
        setLogTag(TAG);
    }

    /**
     * Writes the inherited name field; the constructor passes TAG.
     */
    private void setLogTag(String tag) {
        name = tag;
    }

    private void setTitle(String title) {
        // Needs an attached activity; only doCreateView calls it.
        getActivity().setTitle(title);
    }

    /**
     * Calls onDetach on each banner holder recorded at bind time; onStop and the close animation
     * use it.
     */
    private void stopBanners() {
        forEachBanner(BannerViewHolder::onDetach);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The storage wizard's handler gets the first look; when it consumes the result the view
        // model never sees it.
        if (activityResultHandler != null && activityResultHandler.handleResult(requestCode, resultCode, data)) {
            return;
        }
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is an AppCompatActivity; doCreateView makes the same
        // assumption for the toolbar.
        trackingHelper = new ActionModeStateUiController((AppCompatActivity) getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Any transition other than close keeps the superclass animation.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // On close the animation becomes a 10 ms fade whose end stops the banners, so banners stop
        // as soon as the fragment leaves.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            anim.setDuration(10);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    LandscapeOrganizerFragment.this.stopBanners();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
        }

        return anim;
    }

    @Override
    public void onDestroyView() {
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) null);
        // The loader is disposed with false and nulled here; the item callback dereferences it, so
        // item image requests must not arrive after the view is gone.
        if (thumbnailLoader != null) {
            thumbnailLoader.dispose(false);
            thumbnailLoader = null;
        }
        // The views are gone, so the list is only emptied, not re-enabled.
        disabledViews.clear();
        // The view model outlives the view, so each listener that doCreateView added is removed
        // here; otherwise a later view would get a second copy and the old one would still touch
        // dead views.
        viewModel.permissionRequests.removeAll();
        viewModel.getCategoryState().selections.remove(selectionListener);
        viewModel.getLandscapeEvents().remove(actionModeListener);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Visibility can change before the view is created or after doDestroy cleared the
        // view model; both cases are ignored.
        if (viewModel == null) {
            return;
        }
        // Showing again first rebinds the banner rows, then tells the view model.
        if (hidden) {
            viewModel.onHideFragment();
        } else {
            notifyBannersChanged();
            viewModel.onShowFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes that the controller has pending or has a callback for are forwarded; the
        // controller is null after doDestroy.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            if (permissionHelper.isRequestPending(requestCode) || permissionHelper.hasCallback(requestCode)) {
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                // In this branch isRequestPending is already false, so the assertion gets false
                // before the crash report is sent.
                String message = "Unexpetcted permission result for RC=" + requestCode;
                Utils.assertTrue(permissionHelper.isRequestPending(requestCode), message);

                CrashReporter.report(new Exception(message));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each view disabled by an edit click since the last resume is enabled again and the list
        // is emptied, so each view is re-enabled once.
        viewModel.onDiscoveryResume();

        for (int i = 0; i < disabledViews.size(); i++) {
            disabledViews.get(i).setEnabled(true);
        }
        disabledViews.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The outgoing bundle goes to the view model; doCreateView later passes the saved bundle
        // back through onRestoreState.
        viewModel.restoreDiscoveryState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds banner rows on each start; onStop stops them again.
        notifyBannersChanged();
    }

    @Override
    public void onStop() {
        // Banners are stopped before the superclass stop runs.
        stopBanners();
        super.onStop();
    }

    private void startGalleryPicker(int type) {
        // The request code is the value handleAction passes, which is the payload action.
        Intent intent = IntentUtils.createPickImageIntent();
        startActivityForResult(intent, type);
    }

    private void openCategoryItems(DragPayload payload) {
        Intent intent = new Intent(getActivity(), LandscapeCategoryItemsActivity.class);
        // The payload action doubles as the request code, so the result returns to
        // onActivityResult under the same number.
        intent.putExtras(payload.extras);
        startActivityForResult(intent, payload.action);
    }

    private void openValdeRoProperties(DragPayload payload) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        // The payload uri is the data of an explicit intent to ValdeRoActivity carrying this
        // action string.
        intent.setAction("yo.valdero.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(payload.uri);
        startActivityForResult(intent, payload.action);
    }

    private void shareLandscape(DragPayload payload) {
        String title = LocaleManager.translate("Share");
        // The subject joins two translated phrases with " | ".
        String subject = LocaleManager.translate("YoWindow Weather") + " | " + LocaleManager.translate("Landscape");
        String sharingMessage = LocaleManager.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                LocaleManager.translate("Download YoWindow Weather") + " https://app-link.example/download\n";

        // The same notice as the plain text, with an HTML link line for mail-style receivers.
        String htmlText = LocaleManager.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                "<br/><a href=\"https://app-link.example/download\">Download YoWindow Weather</a>\n<br/>";

        Intent i = new Intent();
        // Payload extras go in first, so the explicit subject and text extras set after them take
        // precedence on equal keys.
        i.putExtras(payload.extras);
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A custom MIME type, so the chooser lists only apps that declare it or accept wildcards.
        i.setType("application/yowindow");
        i.putExtra(Intent.EXTRA_TEXT, sharingMessage);
        i.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        if (payload.clipData != null) {
            i.setClipData(payload.clipData);
        }
        // The new-task flag is added to any flags already set, not put in their place.
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is started for a result under the payload action, like the other launches.
        Intent chooser = Intent.createChooser(i, title);
        startActivityForResult(chooser, payload.action);
    }

    private void openValdeRoNewPhoto(DragPayload payload) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(payload.uri);
        intent.putExtras(payload.extras);
        startActivityForResult(intent, payload.action);
    }

    /**
     * One lazily made listener is shared by every ItemViewHolder that ItemsAdapter creates.
     */
    private ItemListener getThumbnailCallback() {
        if (thumbnailCallback == null) {
            thumbnailCallback = new ItemListener() {
                @Override
                public void onItemImageRequested(int index, LandscapeItem item, ImageView imageView) {
                    // Relies on thumbnailLoader being non-null, which holds only between
                    // doCreateView and onDestroyView.
                    thumbnailLoader.load(getActivity(), index, item, imageView);
                }

                @Override
                public boolean onItemLongClick(int index, LandscapeItem item) {
                    // The view model's return value is reported as whether the long click was
                    // consumed.
                    return viewModel.onItemAction(index, item);
                }

                @Override
                public void onItemClick(int index, LandscapeItem item) {
                    // Clicks are dropped while the fragment is not visible, for example while it
                    // is hidden.
                    if (!isVisible()) {
                        return;
                    }
                    viewModel.onItemClick(index, item);
                }
            };
        }
        return thumbnailCallback;
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        // Removing cancel listeners here means the next showLoading adds exactly one fresh
        // listener.
        progressView.onCancel.removeAll();
    }

    private void refreshCategories() {
        categoriesAdapter.reloadCategories();
    }

    private void showUnlockDialog() {
        UnlockLandscapeDialog dialog = new UnlockLandscapeDialog(getActivity());
        // Both handlers are one-shot; dismissal clears the field so handleDialogState does not
        // dismiss a closed dialog.
        dialog.installClicked.addOnce((event) -> viewModel.onTutorialRequested());
        dialog.dismissed.addOnce(e -> alertDialog = null);
        alertDialog = dialog.createDialog();
        alertDialog.show();
    }

    private void notifyBannersChanged() {
        // Only rows whose category id is "banner" are rebound.
        forEachCategory(index -> {
            categoriesList.getAdapter().notifyItemChanged(index);
        });
    }

    @Override
    public boolean onBackPressed() {
        Logger.warning(TAG, "onBackPressed");
        // Returns true only when the view model consumed the back press; otherwise the host
        // handles it.
        if (viewModel.onBackPressed()) {
            return true;
        }
        return false;
    }

    @Override
    public void doDestroy() {
        // The controller and view model are released here, after onDestroyView; nulling the view
        // model makes onHiddenChanged ignore later calls.
        trackingHelper.removeListener();
        if (permissionHelper != null) {
            permissionHelper.dispose();
            permissionHelper = null;
        }
        if (viewModel != null) {
            viewModel.onDestroyFragment();
            viewModel = null;
        }
    }

    /**
     * Each case starts an activity for a result under the payload action. Codes 7 and 8 share one
     * launch, codes 11 to 13 share the folder picker, and codes with no case start nothing. After
     * the switch, every payload, handled or not, is also passed to viewModel.dispatchAction.
     */
    private void handleAction(DragPayload payload) {
        switch (payload.action) {
            case 2:
                // Returns without launching when no camera app resolves; dispatchAction still
                // runs.
                startCameraCapture(payload);
                break;
            case 3:
                startGalleryPicker(payload.action);
                break;
            case 4:
                // A landscape file or a picture to import
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), payload.action);
                break;
            case 5:
                openValdeRoProperties(payload);
                break;
            case 6:
                shareLandscape(payload);
                break;
            case 7:
                // fall through
            case 8:
                openValdeRoLandscape(payload);
                break;
            case 9:
                openValdeRoNewPhoto(payload);
                break;
            case 10:
                // Opened through HostIntents without a request code, so no result comes back here.
                HostIntents.openUri(getActivity(), payload.uri);
                break;
            case 11:
            case 12:
            case 13:
                // The storage folder, or a folder to restore landscapes from
                Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Extras are optional for the folder picker; the other launchers use
                // payload.extras directly.
                if (payload.extras != null) {
                    treeIntent.putExtras(payload.extras);
                }
                startActivityForResult(treeIntent, payload.action);
                break;
            case 16:
                openLandscapeCard(payload);
                break;
            case 17:
                openCategoryItems(payload);
                break;
        }

        viewModel.dispatchAction(payload);
    }

    private void handleDialogState(DialogParams state) {
        // A null LiveData value is ignored.
        if (state == null) {
            return;
        }
        // Enabled shows a new unlock dialog on each emission; disabled dismisses any open one and
        // clears the field.
        if (state.enabled) {
            showUnlockDialog();
        } else {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
    }

    private void openValdeRoLandscape(DragPayload payload) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_LANDSCAPE");
        intent.setData(payload.uri);
        startActivityForResult(intent, payload.action);
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar here; onDestroyView sets it back to null.
        activity.setSupportActionBar(toolbar);
        // The navigation icon is handled by a BackClickListener made with the activity.
        toolbar.setNavigationOnClickListener(new BackClickListener(getActivity()));

        if (DeviceFlags.showHomeAsUp) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle(LocaleManager.translate("Landscapes"));

        permissionHelper = new PermissionController(this);
        // A cancelled request can deliver an empty array, which is ignored. Only the first result
        // is checked: granted passes the results to the descriptor's info, and anything else shows
        // the retry dialog.
        permissionHelper.addCallback(123, new PermissionCallback() {
            @Override
            public void onResult(int[] results) {
                if (results.length == 0) {
                    return;
                }

                // For code 123 the descriptor comes from createPermissionRequest, not from the
                // permission dialog LiveData used for 124.
                ItemDescriptor state = viewModel.createPermissionRequest();

                if (results[0] == PackageManager.PERMISSION_GRANTED) {
                    state.info.onResult(results);
                } else {
                    showErrorDialog(state);
                }
            }
        });

        permissionHelper.addCallback(124, new PermissionCallback() {
            @Override
            public void onResult(int[] results) {
                if (results.length == 0) {
                    return;
                }

                // For code 124 the descriptor is the LiveData's current value, which
                // showPermissionDialog used to start the request.
                ItemDescriptor state = viewModel.getPermissionDialog().getValue();

                if (results[0] == PackageManager.PERMISSION_GRANTED) {
                    state.info.onResult(results);
                } else {
                    showErrorDialog(state);
                }
            }
        });

        contentSection = root.findViewById(R.id.content_section);
        progressView = root.findViewById(R.id.progress_view);

        topSection = root.findViewById(R.id.top_section);

        thumbnailSize = ThumbnailSizing.getItemSize(getActivity());
        // The loader makes square thumbnails of thumbnailSize by thumbnailSize.
        thumbnailLoader = new LandscapeThumbnailLoader(getActivity());
        thumbnailLoader.setSettings(new Point2(thumbnailSize, thumbnailSize));
        // One-shot: the first loader change marks categories loaded, and later changes do not.
        thumbnailLoader.changeSignal.addOnce(e -> viewModel.markCategoriesLoaded());
        // A ready thumbnail rebinds one item of its category's row. When the row is not bound yet
        // the event is dropped, and the row will bind fresh data when it appears.
        thumbnailLoader.thumbnailEvents.add(e -> {
            int index = e.position;
            LandscapeItem item = e.item;
            RecyclerView list = listsByCategory.get(item.category);

            if (list == null) {
                Logger.info(TAG, "onThumbnailReady: list NOT found for %s", item.category);
                return;
            }

            list.getAdapter().notifyItemChanged(index);
        });

        categoriesList = root.findViewById(R.id.categories_list);
        // Only the last row gets a 92 dp bottom margin; the else branch resets the margin to 0 for
        // other rows.
        final int margin = DisplayUtils.dpToPx(getActivity(), 92);
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = margin;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setNestedScrollingEnabled(true);
        // a touch stops the list while it is still settling after a fling
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // Returning false leaves every touch to the children; this only stops a fling in
            // progress on ACTION_DOWN.
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Logger.debug(TAG, "stopScroll");
                    rv.stopScroll();
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Starts with no categories; reloadCategories later swaps in the view model's list.
        categoriesAdapter = new CategoriesAdapter(Collections.emptyList());
        categoriesList.setAdapter(categoriesAdapter);
        // Remembers the last state, so only a change into dragging calls onViewResumed; a repeated
        // state does nothing.
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (scrollState == newState) {
                    return;
                }

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewModel.onViewResumed();
                }

                scrollState = newState;
            }
        });
        // Zero change duration makes notifyItemChanged rebind rows without a crossfade.
        categoriesList.getItemAnimator().setChangeDuration(0);

        // Scoped to this fragment, so the same view model is returned when the view is made again;
        // the listeners below are added each time.
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);
        // The action bar's delete, share, edit and properties go to the view model's controller.
        trackingHelper.setListener(viewModel.getLandscapeDispatcher().actionListener);
        // An enabled option shows the progress view and a disabled one hides it; null is ignored.
        viewModel.getStatusMessage().observe(getViewLifecycleOwner(), option -> {
            if (option == null) {
                return;
            }
            if (option.enabled) {
                showLoading(option);
            } else {
                hideProgress();
            }
        });
        viewModel.getCategoryState().selections.add(selectionListener);
        // Each showcase-ready emission reloads the whole categories list.
        viewModel.getShowcaseReady().observe(getViewLifecycleOwner(), ready -> refreshCategories());
        viewModel.getLandscapeEvents().add(actionModeListener);
        viewModel.permissionRequests.add(state -> onItemStateChanged(state));
        viewModel.getMergedRefreshes().observe(getViewLifecycleOwner(), entry -> onCategoryStateChanged(entry));
        viewModel.getPermissionDialog().observe(getViewLifecycleOwner(), state -> showPermissionDialog(state));
        viewModel.getActionEvents().observe(getViewLifecycleOwner(), payload -> handleAction(payload));
        viewModel.getSnackbarMessage().observe(getViewLifecycleOwner(), this::showToast);
        // Posted so the scroll runs after any layout the list still has pending.
        viewModel.getScrollPosition().observe(getViewLifecycleOwner(), (Integer position) -> {
            categoriesList.post(() -> scrollToCategory(position, false));
        });
        viewModel.getScrollEvents().observe(getViewLifecycleOwner(), state -> onItemScrollStateChanged(state));
        viewModel.getRestoreDone().observe(getViewLifecycleOwner(), done -> setFindButtonEnabled(done));
        viewModel.getFabOverlay().observe(getViewLifecycleOwner(), state -> handleDialogState(state));
        viewModel.getFabVisibility().observe(getViewLifecycleOwner(), state -> showConfirmDialog(state));
        viewModel.getStorageRequest().observe(getViewLifecycleOwner(), allowed -> startStoragePermission(allowed));

        // Pushes the current state once so the action bar matches it before any new event arrives.
        trackingHelper.onActionModeStateChanged(viewModel.getLandscapeEvents().getValue());

        // The test section is hidden, but its button still pushes an enabled, animated option that
        // shows a cancelable progress view.
        root.findViewById(R.id.test_section).setVisibility(View.GONE);
        root.findViewById(R.id.test_button).setOnClickListener((View v) -> {
            // The cast assumes the view model exposes a MutableLiveData behind the LiveData type.
            MutableLiveData<ToggleOption> statusMessage = (MutableLiveData<ToggleOption>) viewModel.getStatusMessage();
            ToggleOption option = new ToggleOption(true);
            option.animated = true;
            statusMessage.setValue(option);
        });

        keyIcon = DrawableUtils.getTintedDrawable(getActivity(), R.drawable.ic_key_24dp, 0xC1FFFFFF);
        backIcon = DrawableUtils.getTintedDrawableFromColorRes(activity, R.drawable.ic_arrow_back_grey_24dp, R.color.default_icon_color);

        // Arguments and saved state go to the view model before reloadLandscapes runs.
        viewModel.onRestoreState(getArguments(), savedInstanceState);
        viewModel.reloadLandscapes();

        // Child fragments are added only on first creation; after recreation the child fragment
        // manager restores them, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            TopSectionFragment topSectionFragment = new TopSectionFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.replace(R.id.speed_dial_section, new SpeedDialFragment());
            transaction.replace(R.id.top_section, topSectionFragment);

            transaction.commit();
        }

        // Dispatched last, so subscribers see a fragment with its view model and observers already
        // set.
        onCreated.dispatch(this);
        return root;
    }

    /**
     * Passes the index of each category whose id is "banner"; while the item list is null nothing
     * is called.
     */
    private void forEachCategory(Consumer<Integer> consumer) {
        LiveData<List<LandscapeCategory>> categoryList = viewModel.getItems();
        if (categoryList.getValue() != null) {
            List<LandscapeCategory> categories = categoryList.getValue();
            for (int i = 0; i < categories.size(); i++) {
                if ("banner".equals(categories.get(i).categoryId)) {
                    consumer.accept(i);
                }
            }
        }
    }

    private void startStoragePermission(Boolean active) {
        // Only true starts the wizard; each start makes a new handler with code 15 and a one-shot
        // result listener. An OK result becomes onRestorationResult(true).
        if (active) {
            activityResultHandler = new ActivityResultHandler(15);
            restorationDialog = new StoragePermissionWizard(this, activityResultHandler);

            restorationDialog.resultSignal.addOnce(result ->
                    onRestorationResult(result == StoragePermissionWizard.StoragePermissionResult.OK));
            restorationDialog.start(StoragePermissionWizard.StoragePermissionMode.RESTORATION);
        }
    }

    private void openLandscapeCard(DragPayload payload) {
        Intent intent = new Intent(getActivity(), LandscapeCardActivity.class);
        intent.putExtras(payload.extras);
        startActivityForResult(intent, payload.action);
    }

    private void setTopSectionVisible(LandscapeSelection selection) {
        topSection.setVisibility(selection.selected ? View.VISIBLE : View.GONE);
    }

    private void startSettingsActivity(DragPayload payload) {
        startActivityForResult(IntentUtils.createSettingsIntent(), payload.action);
    }

    private void onRestorationResult(boolean active) {
        // Only a granted restoration asks the view model to check permissions again.
        if (!active) {
            return;
        }
        viewModel.onPermissionCheck();
    }

    private void startWeatherSettings(int type) {
        startActivityForResult(HostIntents.createWeatherSettingsIntent(), type);
    }

    private void startCameraCapture(DragPayload payload) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            return;
        }
        // The camera writes its photo to the payload uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, payload.uri);
        startActivityForResult(intent, payload.action);
    }

    private void showToast(IdIndex toast) {
        // Passes id and index as Toast's text and duration arguments.
        Toast.makeText(getActivity(), toast.id, toast.index).show();
    }

    private void showConfirmDialog(DialogParams model) {
        // Skips null or disabled params. Yes calls onFragmentResumed; No and cancel only close the
        // dialog.
        if (model == null || !model.enabled) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(model.title);
        builder.setPositiveButton(LocaleManager.translate("Yes"), (DialogInterface dialog, int id) -> viewModel.onFragmentResumed());
        builder.setNegativeButton(LocaleManager.translate("No"), (DialogInterface dialog, int id) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((DialogInterface dialog1) -> {
        });
        dialog.show();
    }

    private void showErrorDialog(ItemDescriptor state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleManager.translate(LocaleManager.translate("Landscapes"));
        // The message is the descriptor's name, translated.
        String message = LocaleManager.translate(state.name);

        (builder).setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(LocaleManager.translate("Cancel"), (DialogInterface dialog, int id) -> {
                })
                .setPositiveButton(LocaleManager.translate("Retry"), (DialogInterface dialog, int id) -> {
                    // Retry asks for the same permission again through the same descriptor and
                    // code.
                    showPermissionDialog(state);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setFindButtonEnabled(boolean value) {
        // Returns unless the button is set and visible; false plays the attention animation, and
        // true does nothing.
        if (findButton == null) {
            return;
        }

        if (findButton.getVisibility() != View.VISIBLE) {
            return;
        }

        if (!value) {
            new AttentionAnimation(findButton).start();
        }
    }

    private void onItemStateChanged(ItemSummary state) {
        Logger.info(TAG, "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", state.title, state.count, state.unread, state.pinned);
        // For "random" the whole random row is rebound. Otherwise, within the category's row,
        // unread rebinds the item at count, pinned removes it, and neither does nothing.
        if (state.title.equals("random")) {
            int index = ListUtil.findIndex(viewModel.getItems().getValue(), new ListUtil.Condition<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return item.categoryId.equals("random");
                }
            });
            categoriesAdapter.notifyItemChanged(index);
            return;
        }
        RecyclerView list = listsByCategory.get(state.title);

        String error = String.format("onItemStateChanged: no list for category %s", state.title);
        if (list == null) {
            Logger.warning(TAG, error);
            return;
        }
        if (state.unread) {
            list.getAdapter().notifyItemChanged(state.count);
        } else if (state.pinned) {
            list.getAdapter().notifyItemRemoved(state.count);
        }
    }

    private void showPermissionDialog(ItemDescriptor state) {
        // subtitle is the permission name passed to the request; without it the request cannot be
        // built.
        if (state.subtitle == null) {
            throw new IllegalStateException("state.subtitle is null");
        }

        // index is the request code, matching the 123 and 124 callbacks; a request already pending
        // for that code is not started again.
        if (permissionHelper.isRequestPending(state.index)) {
            Logger.warning(TAG, "showPermissionDialog: permission dialog already shown");
            return;
        }

        permissionHelper.requestPermissions(state.index, new String[]{state.subtitle});
    }

    private void onItemScrollStateChanged(GridPosition gridPosition) {
        Logger.info(TAG, "onItemScrollStateChanged: state=%s", gridPosition);

        // The runnable may run after the fragment detaches, hence the activity check. A vertical
        // position first scrolls the category row into place, then the item within it.
        categoriesList.post(() -> {
            if (getActivity() == null) {
                Logger.warning(TAG, "onItemScrollStateChanged: skipping cause activity is null!");
                return;
            }

            if (gridPosition.vertical) {
                scrollToCategory(gridPosition.row, gridPosition.middle);
            }
            scrollToItem(gridPosition.row, gridPosition.column);
        });
    }

    /**
     * Estimates whether an item falls within the first two screen-widths of thumbnails. With a
     * 1080 px screen and 300 px thumbnails, 3 fit per screen and 6 across two, so positions 0 to 5
     * fit.
     */
    private boolean fitsInitialScreen(int categoryPosition) {
        int screenWidth = ScreenUtils.getScreenSize(getActivity())[0];
        int categoryWidth = (int) Math.round(thumbnailSize);
        int itemsPerScreen = screenWidth / categoryWidth;
        int loadedCategoriesAtOnce = 2;
        int loadedThumbnails = itemsPerScreen * loadedCategoriesAtOnce;
        return (categoryPosition + 1) <= loadedThumbnails;
    }

    private void onCategoryStateChanged(TextEntry entry) {
        Logger.debug(TAG, "onCategoryStateChanged: onCategoryStateChanged %s", entry.text);
        // Highlighted rebinds one row; selected reloads all categories and forgets the row;
        // anything else refreshes that row's items.
        if (entry.highlighted) {
            Logger.warning(TAG, "onCategoryStateChanged: updating category view");
            int index = categoriesAdapter.indexOfCategory(entry.text);
            categoriesAdapter.notifyItemChanged(index);
        } else if (entry.selected) {
            Logger.info(TAG, "onCategoryStateChanged: removing category %s", entry.text);

            categoriesAdapter.reloadCategories();
            listsByCategory.remove(entry.text);
        } else {
            RecyclerView list = listsByCategory.get(entry.text);
            if (list == null) {
                Logger.debug(TAG, "onCategoryStateChanged: item list NOT found");
                return;
            }

            ItemsAdapter adapter = (ItemsAdapter) list.getAdapter();
            List<LandscapeCategory> items = viewModel.getItems().getValue();
            if (items == null) {
                Logger.error(TAG, "onCategoryStateChanged: categories NOT loaded");
                Logger.error("categories NOT loaded");
                return;
            }
            int categoryIndex = ListUtil.findIndex(items, new ListUtil.Condition<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return item.categoryId.equals(entry.text);
                }
            });
            LandscapeCategory category = items.get(categoryIndex);

            if (category == null) {
                Logger.error(TAG, "onCategoryStateChanged: category NOT found");
                Logger.error("category NOT found");
            }
            // The row's adapter gets the category's current items, then the row scrolls to its
            // first favorite item when one exists.
            adapter.updateItems(category, category.items);

            int position = ListUtil.findIndex(category.items, new ListUtil.Condition<LandscapeItem>() {
                @Override
                protected boolean condition() {
                    return item.favorite;
                }
            });
            if (position != -1) {
                scrollToItem(categoryIndex, position);
            }
        }
    }

    private void showLoading(ToggleOption model) {
        // One-shot cancel listener; hideProgress removes it if cancel never fires.
        progressView.onCancel.addOnce(e -> viewModel.onDiscoveryRefresh());
        progressView.setVisibility(View.VISIBLE);
        String waiting = LocaleManager.translate("Please wait...");

        // Uses the option's label, or the translated "Please wait..." when the label is empty.
        String text = !TextUtils.isEmpty(model.label) ? model.label.toString() : waiting;
        progressView.setText(text);
        // Cancel is offered only when the option is animated.
        progressView.setCancelable(model.animated);
    }

    private void forEachBanner(Consumer<BannerViewHolder> consumer) {
        // Visits the recorded holders in key order.
        for (int i = 0; i < bannerHolders.size(); i++) {
            int position = bannerHolders.keyAt(i);
            BannerViewHolder holder = bannerHolders.get(position);
            if (holder != null) {
                consumer.accept(holder);
            }
        }
    }

    /**
     * Scrolls the outer list so the row at position sits at a computed offset from the top. With a
     * 1600 px content section, 300 px thumbnails and 50 dp equal to 100 px, an unmeasured row
     * counts as 400 px. Unfocused, the offset is 1600 - 400 = 1200, so the row sits at the bottom;
     * focused, the offset is 800.
     */
    private void scrollToCategory(int position, boolean focused) {
        Logger.info(TAG, "scrollToCategory: %d", position);
        FragmentActivity activity = getActivity();
        Utils.assertNotNull(activity, "Activity is null");

        if (activity == null) {
            CrashReporter.report(new IllegalStateException("Activity is null"));
            return;
        }

        // Zero and negative positions go to the top without an offset.
        if (position <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }
        int topSectionHeight = contentSection.getHeight();
        int buttonHeight = DisplayUtils.dpToPx(activity, 50);
        int alternatedHeight = thumbnailSize + buttonHeight;
        int categorySize = alternatedHeight;
        View view = categoriesList.getLayoutManager().findViewByPosition(position);
        if (view != null) {
            int measuredHeight = view.getHeight();
            if (measuredHeight > 0) {
                // A laid-out row replaces the estimate with its measured height plus the base
                // content margin.
                categorySize = measuredHeight + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            }
        }
        int unscrollableSpaceHeight = topSectionHeight - categorySize;
        int offset = focused ? topSectionHeight / 2 : unscrollableSpaceHeight;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    private void scrollToItem(int categoryPosition, int position) {
        Logger.info(TAG, "scrollToItem: %d -> %d", categoryPosition, position);
        if (getActivity() == null) {
            return;
        }

        // Row 0 defers items that fit the first two screens, and other rows defer positions 0 and
        // 1. Deferring only sets scrollPending and returns.
        boolean deferScroll;
        if (categoryPosition == 0) {
            deferScroll = fitsInitialScreen(position);
        } else {
            deferScroll = position < 2;
        }
        if (deferScroll) {
            Logger.warning(TAG, "scrollToItem: category NOT loaded yet");
            scrollPending = true;
            return;
        }
        RecyclerView itemList = listsByPosition.get(categoryPosition);

        if (itemList == null) {
            Logger.warning(TAG, "scrollToItem: category NOT loaded yet");
            return;
        }

        // The last item scrolls with no offset; other items scroll with half a thumbnail of offset
        // from the row's left edge.
        if (position == itemList.getAdapter().getItemCount() - 1) {
            itemList.scrollToPosition(position);
            return;
        }
        scrollPending = true;

        LinearLayoutManager lm = (LinearLayoutManager) itemList.getLayoutManager();
        lm.scrollToPositionWithOffset(position, Math.round(thumbnailSize / 2.0F));
    }

    /**
     * A one-method callback used by forEachCategory and forEachBanner.
     */
    private interface Consumer<T> {
        void accept(T value);
    }

    /**
     * Row holder for ordinary categories; columns is the view type, 1 or 2, and 2 gives a two-row
     * horizontal grid.
     */
    private class CategoryViewHolder extends LandscapeViewHolder {
        private final ImageView moreButton;
        private final Button editButton;
        private final Button addButton;
        private final Button findButton;
        private final View categoryDivider;
        private final ImageView newBadge;
        private final TextView titleView;
        private final TextView linkView;
        private final View headerSection;
        private final RecyclerView itemsList;
        private int columns;

        public CategoryViewHolder(View itemView, int columns) {
            super(itemView);
            moreButton = itemView.findViewById(R.id.more);
            moreButton.setImageDrawable(backIcon);
            newBadge = itemView.findViewById(R.id.iv_new);
            this.columns = columns;
            headerSection = itemView.findViewById(R.id.header_section);
            titleView = itemView.findViewById(R.id.title);
            categoryDivider = itemView.findViewById(R.id.category_buttons_divider);
            editButton = itemView.findViewById(R.id.edit_button);
            findButton = itemView.findViewById(R.id.find_button);
            addButton = itemView.findViewById(R.id.add_button);
            linkView = itemView.findViewById(R.id.link);
            itemsList = itemView.findViewById(R.id.list);
            itemsList.setLayoutManager(
                    this.columns == 2
                            ? new GridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false)
                            : new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                        // In the linear row, focus stays on the last item when moving right and on
                        // the first item when moving left. Up and down return null, so the normal
                        // focus search leaves the row.
                        @Override
                        public View onInterceptFocusSearch(View focused, int direction) {
                            int position = getPosition(focused);
                            if (position == getItemCount() - 1 && direction == View.FOCUS_RIGHT) {
                                return focused;
                            }
                            if (position == 0 && direction == View.FOCUS_LEFT) {
                                return focused;
                            }
                            if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                                return null;
                            }
                            return super.onInterceptFocusSearch(focused, direction);
                        }
                    }
            );

            itemsList.setRecycledViewPool(sharedViewPool);
            // While a row scrolls, the outer list's layout is frozen; this is skipped while the
            // outer list is computing layout. A change into dragging pauses the view model.
            itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int scrollState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }
                    if (scrollState == newState) {
                        return;
                    }

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onViewPaused();
                    }

                    scrollState = newState;
                }
            });

        }

        public void bindCategory(int position, LandscapeCategory category) {
            titleView.setText(LocaleManager.translate(category.title));
            // The more button and header click appear only with more than 2 items; otherwise the
            // header listener is cleared, since holders are reused.
            boolean hasMore = category.items.size() > 2;
            moreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            if (hasMore) {
                headerSection.setOnClickListener(v -> viewModel.openCategory(category));
            } else {
                headerSection.setOnClickListener(null);
            }
            newBadge.setVisibility(category.isNew ? ImageView.VISIBLE : ImageView.GONE);
            categoryDivider.setVisibility(ImageView.GONE);

            // The find button shows when pinned. Otherwise it is INVISIBLE, keeping its space, for
            // locked or visible categories, and GONE for the rest.
            boolean instantMode = category.locked || category.visible;
            int mode = instantMode ? View.INVISIBLE : View.GONE;
            findButton.setVisibility(category.pinned ? View.VISIBLE : mode);

            if (category.pinned) {
                Drawable find = DrawableUtils.getTintedDrawableFromColorRes(getActivity(), R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color);
                findButton.setCompoundDrawablesWithIntrinsicBounds(find, null, null, null);
                findButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                findButton.setOnClickListener(v -> viewModel.onRestoreUserItemsClick());
                findButton.setText(LocaleManager.translate("Restore") + "...");
            }

            addButton.setVisibility(category.locked ? View.VISIBLE : View.GONE);
            if (category.locked) {
                Drawable add = DrawableUtils.getTintedDrawableFromColorRes(getActivity(), R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color);
                addButton.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);

                addButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                addButton.setOnClickListener(v -> viewModel.onAddClick());
                addButton.setText(LocaleManager.translate("Add") + "...");
            }

            int linkVisibility = category.checked ? View.VISIBLE : View.GONE;
            linkView.setVisibility(linkVisibility);
            if (category.checked) {
                String text = LocaleManager.translate("Create high quality landscapes");
                SpannableString content = new SpannableString(text);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                linkView.setText(content);
                linkView.setOnClickListener(v -> viewModel.openCreateTutorial(category));
            }

            int visibility = category.visible ? View.VISIBLE : View.GONE;
            editButton.setVisibility(visibility);
            if (category.visible) {
                Drawable drawable = DrawableUtils.getTintedDrawableFromColorRes(getActivity(), R.drawable.ic_edit_24dp, R.color.yobrand_text_color);
                editButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                editButton.setText(LocaleManager.translate("Edit") + "...");
                // Clicking stops discovery and disables the button until the next onResume.
                editButton.setOnClickListener(v -> {
                    viewModel.onDiscoveryStop();
                    editButton.setEnabled(false);
                    disabledViews.add(editButton);
                });
            }

            // The divider shows only when the find button shows alongside the add or edit button.
            boolean addedlyNeeded = category.visible && category.pinned;
            boolean permissionNeededLandscape = category.locked && category.pinned;
            if (addedlyNeeded || permissionNeededLandscape) {
                categoryDivider.setVisibility(ImageView.VISIBLE);
            }

            List<LandscapeItem> items = category.items;
            // A first bind creates the adapter and records the row in both maps. A rebind updates
            // it in place and re-keys the row by id, because a reused holder may now show another
            // category.
            if (itemsList.getAdapter() == null) {
                ItemsAdapter adapter = new ItemsAdapter(category, items);
                listsByPosition.put(position, itemsList);
                listsByCategory.put(category.categoryId, itemsList);
                itemsList.setAdapter(adapter);
            } else {
                itemsList.getItemAnimator().setChangeDuration(0);
                listsByCategory.put(category.categoryId, itemsList);
                ItemsAdapter adapter = (ItemsAdapter) itemsList.getAdapter();
                adapter.updateItems(category, category.items);
            }

            // With nothing pending, a row matching the saved scroll row scrolls to the saved
            // column once and sets scrollPending.
            if (!scrollPending) {
                GridPosition state = viewModel.getScrollEvents().getValue();
                if (state != null && state.row == position) {
                    scrollPending = true;
                    scrollToLandscape(itemsList, state.column);
                }
            }
        }

        private void scrollToLandscape(RecyclerView list, int position) {
            Logger.info(TAG, "scrollToLandscape: %d", position);
            LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
            lm.scrollToPositionWithOffset(position, Math.round(thumbnailSize / 2.0F));
        }

        @Override
        public int getItemType() {
            // Reports the column count, so CategoriesAdapter.onBindViewHolder treats types 1 and 2
            // as category rows.
            return columns;
        }
    }

    /**
     * Items with the added flag use view type 1 and a thumbnail card; all others use view type 0.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<BindableViewHolder> {
        private List<LandscapeItem> items;
        private LandscapeCategory category;
        private int viewTypeItem = 0;
        private int viewTypeSpecial = 1;

        public ItemsAdapter(LandscapeCategory category, List<LandscapeItem> items) {
            this.category = category;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position, category, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).added ? viewTypeSpecial : viewTypeItem;
        }

        public void updateItems(LandscapeCategory category, List<LandscapeItem> items) {
            // Logs the previous category id, then replaces both fields and rebinds every item.
            Logger.debug(TAG, "updateItems: %s", this.category.categoryId);
            this.category = category;
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == viewTypeSpecial) {
                // Type 1 views are made by ThumbnailsCardHolder at thumbnail size and wrapped in a
                // CategoryItemViewHolder.
                View view = ThumbnailsCardHolder.Companion.createThumbnail(thumbnailSize, parent);
                return new CategoryItemViewHolder(view);
            }
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            // The thumbnail section is made square, and the item root is as wide as the thumbnail.
            ViewGroup.LayoutParams thumbnailLayoutParams = root.findViewById(R.id.thumbnail_section).getLayoutParams();
            thumbnailLayoutParams.width = Math.round(thumbnailSize);
            thumbnailLayoutParams.height = Math.round(thumbnailSize);
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.width = Math.round(thumbnailSize);

            // With key navigation the item can take focus even in touch mode.
            if (DeviceFlags.keyNavigation) {
                root.setFocusableInTouchMode(true);
            }

            ItemViewHolder holder = new ItemViewHolder(root, getThumbnailCallback());
            holder.setLockedDrawable(keyIcon);

            return holder;
        }
    }

    private class CategoriesAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {
        private List<LandscapeCategory> categories;
        /**
         * A cached count of categories; getItemCount may add one trailing placeholder or retry
         * row.
         */
        private int categoryCount;

        public CategoriesAdapter(List<LandscapeCategory> categories) {
            this.categories = categories;
            categoryCount = categories.size();
        }

        @Override
        public void onViewRecycled(LandscapeViewHolder holder) {
            if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder) holder).onRecycled();
            }
            super.onViewRecycled(holder);
        }

        public void reloadCategories() {
            // Works through the fragment's adapter field, which is this instance. It needs a
            // non-null item list.
            categoriesAdapter.categories = viewModel.getItems().getValue();
            categoryCount = categoriesAdapter.categories.size();
            categoriesAdapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // With 5 categories, a single loading state gives 6 rows and a grid state also gives
            // 6; both states would give 7.
            int result = categoryCount;
            ListMode loadingState = viewModel.getLoadingState().getValue();
            if (loadingState != null && loadingState.isSingle()) {
                result += 1; // placeholder
            }

            if (loadingState != null && loadingState.isGrid()) {
                result += 1; // retry
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows past the categories are retry (type 3) in grid state or placeholder (type 0) in
            // single state, and anything else throws. For categories, reversed comes first (4),
            // then the "random" and "banner" ids (5, 6), then sortOrder 0 gives type 2 and any
            // other order gives type 1.
            if (position > categoryCount - 1) {
                ListMode loadingState = viewModel.getLoadingState().getValue();
                if (loadingState.isGrid()) {
                    return 3; // retry
                }
                if (loadingState.isSingle()) {
                    return 0; // placeholder
                }
                throw new IllegalStateException("Inavalid loading state");
            }

            LandscapeCategory category = categories.get(position);
            if (category.reversed) {
                return 4;
            }

            if (category.categoryId.equals("random")) {
                return 5;
            }

            if (category.categoryId.equals("banner")) {
                return 6;
            }

            return category.sortOrder == 0
                    ? 2 : 1;
        }

        @Override
        public LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root;
            if (viewType == 0) {
                root = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
                return new PlaceholderViewHolder(root);
            }
            if (viewType == 3) {
                root = inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false);
                return new ErrorViewHolder(root, viewModel);
            }
            if (viewType == 4) {
                root = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                return new ThumbnailsCardHolder(root, thumbnailSize);
            }
            if (viewType == 5) {
                root = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomCardHolder(root, viewModel);
            }
            if (viewType == 6) {
                root = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerViewHolder(root);
            }
            // Types 1 and 2 fall through to a category row whose column count is the type.
            root = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(root, viewType);
        }

        @Override
        public void onBindViewHolder(LandscapeViewHolder holder, int position) {
            if (holder instanceof BannerViewHolder) {
                // Banner holders are recorded by position before any type check.
                bannerHolders.put(position, (BannerViewHolder) holder);
            }

            // Dispatches on the holder's getItemType: placeholders need no binding, and retry rows
            // only wire their retry.
            if (holder.getItemType() == 0) {
                return;
            }
            if (holder.getItemType() == 3) {
                ((ErrorViewHolder) holder).setupRetry();
                return;
            }
            if (holder.getItemType() == 2 || holder.getItemType() == 1) {
                ((CategoryViewHolder) holder).bindCategory(position, categories.get(position));
            }
            if (holder.getItemType() == 5) {
                ((RandomCardHolder) holder).bind(categories.get(position));
            }
            if (holder.getItemType() == 6) {
                ((BannerViewHolder) holder).bind(position, categories.get(position));
            }

            // Binding the last category row asks the view model to load more categories.
            if (categoryCount - 1 == position) {
                viewModel.loadMoreShowcase();
            }
        }

        public int indexOfCategory(String id) {
            // Finds a category's adapter position by id among the loaded categories.
            return ListUtil.findIndex(categories, new ListUtil.Condition<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return item.categoryId.equals(id);
                }
            });
        }
    }
}
