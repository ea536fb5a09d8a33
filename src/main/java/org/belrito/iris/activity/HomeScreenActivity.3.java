package org.belrito.iris.activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.Logger2;
import com.belrito.android.common.activity.UiInitializer;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import it.vodafone.android.smart.business.communication.R;
import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.NativeContactFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.ContactProfileFragment;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.manager.NotificationStore;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, UiInitializer, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationListener {
    private static final String TAG = "HomeScreenActivity";
    private DrawerLayout drawerLayout;
    private ArrayList<MenuEntry> menuItems;
    private HomeScreenAdapter menuAdapter;
    private HomeScreenController controller;
    private TextView callRoomButton;
    private TextView joinRoomButton;
    private RelativeLayout offlineBanner;
    private Toolbar toolbar;
    private RelativeLayout bannerLayout;
    private TextView noItemView;
    private SlidingLayer slidingLayer;
    private ImageView cancelIcon;
    private ImageView avatarView;
    private TextView nameText;
    private TextView detailText;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Toolbar navToolbar;
    private View notificationPanel;

    private ViewGroup contentContainer;
    private ContactObserver contentObserver;
    private GoogleApiClient googleApiClient;
    private Drawable defaultIcon;
    private View.OnClickListener clickListener;
    MenuItem menuItem;

    private Timer timer;
    private long lastUpdateTime = 0;
    private TextView countText;
    private Handler handler = new Handler();
    private View contentView;

    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.debug(TAG, "onNewIntent called");
        handleIntent(intent);
        IntentRouter.getInstance().route( this, intent);
        handleCallingIntent(intent);
    }

    /**
     * A voicemail action only opens voicemail when voicemail is enabled and a voicemail config
     * exists, deferred through runWhenReady. If voicemail is disabled, the action drops to the
     * else branch like any other intent. CallController2 only gets the intent once it is
     * initialized. dispatchIntent always runs, even for a null intent.
     */
    private void handleCallingIntent(Intent intent) {
        Logger2.debug(TAG,"Handel calling module intent");
        if (intent != null) {
            if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && CallController2.getInstance().isVoicemailEnabled()) {
                if (UserSession.getInstance().getVoicemailConfig() != null) {
                    runWhenReady(() -> openVoicemail());
                }
            } else if (CallController2.isInitialized()) {
                CallController2.getInstance().handleIntent(intent);
            }
        }
        dispatchIntent(intent);
    }
    private void openVoicemail(){
        showVoicemailScreen();
    }
    /**
     * Built at most once. Later calls keep the existing client.
     */
    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient == null) {
            Logger2.info(TAG, "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * The menu is rebuilt in place in the same list object handed to the adapter on the first
     * build. Base items come first, then web links, then the voicemail and call-pull entries. Only
     * the first call creates the adapter and controller. Later calls post the refresh through
     * contentView, so getUiControls must have run by then.
     */
    public void updateSlideMenu() {
        Logger2.debug(TAG, "update slider menu");
        if(menuItems==null){
            menuItems = new ArrayList<>();
        }
        else {
            menuItems.clear();
        }
        menuItems.addAll(loadSliderItems(this,
                R.array.leftslidemenu));
        createWebLinks();
        updateVoicemailMenu(false);
        updateCallPullMenu(false);
        if (menuAdapter == null) {
            menuAdapter = new HomeScreenAdapter(this, menuItems);
            menuAdapter.setOnClickListener((View.OnClickListener) this);
            // Long press is wired only when not disabled.
            if (!AppUtils.isLongPressDisabled()) {
                menuAdapter.setOnLongClickListener((View.OnLongClickListener) this);
            }
            controller = new HomeScreenController();
            menuAdapter.setController(controller);
        } else {
            contentView.post(new Runnable() {

                @Override
                public void run() {
                    menuAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void updateDialpadMenu() {
        if (isDialpadEnabled()) {
            // Skipped when the dialpad is itself the target screen, or before the adapter exists.
            // The entry is inserted just before menu_divider_3.
            if (menuAdapter != null && getTargetType() != DeploymentModel.TargetType.DIAL_PAD) {
                if (CallController2.getInstance().shouldHideDialpad()) {
                    removeMenuItem(R.array.menu_dialpad, true);
                } else {
                    insertMenuItem(R.array.menu_dialpad, R.array.menu_divider_3, false);
                }
            }
        }
    }

    /**
     * With no config, the dialpad counts as enabled.
     */
    public boolean isDialpadEnabled(){
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if(configDetailsBean != null){
            return configDetailsBean.isDialpadDisplayEnabled();
        }
        else {
            return  true;
        }
    }
    /**
     * Lookup relies on MenuEntry equality with the entry read from the resource. Nothing changes
     * if it is absent.
     */
    private void removeMenuItem(int id, boolean updateList) {
        MenuEntry item = readSliderItem(this,id);
        if (menuItems != null && menuItems.contains(item)) {
            int index = menuItems.indexOf(item);
            menuItems.remove(index);
            if (menuAdapter != null)
                menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing if the entry is already present. Otherwise the entry goes in at the anchor's
     * index, just before the anchor. If the anchor is absent, nothing is inserted but the adapter
     * is still notified. Only the VoIP entry takes the status flag. menuItems must already be
     * built by updateSlideMenu.
     */
    private void insertMenuItem(int id, int identifier, boolean status) {
        MenuEntry item = readSliderItem(this,id);
        if (!menuItems.contains(item)) {
            if(id == R.array.menu_usevoip)
                item.setChecked(status);
            MenuEntry identifierItem  = readSliderItem(this,identifier);
            int position = menuItems.indexOf(identifierItem);
            if (position != -1)
                menuItems.add(position, item);
            if (menuAdapter != null)
                menuAdapter.notifyDataSetChanged();
        }
    }

    public void refreshTaggedFragment() {
        DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG);
        if(detailFragment != null) {
            detailFragment.refresh();
        }
    }
    @Override
    public void getUiControls(View view) {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        navToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        offlineBanner = (RelativeLayout) findViewById(R.id.network_error_bar);
        contentView = findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);
        defaultIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
        AppUtils.tint(defaultIcon, R.color.PrimaryText);
        navToolbar.setBackgroundColor(BrandingUtils.getColor(this, R.color.PrimaryBackground));
        navToolbar.setNavigationIcon(defaultIcon);
        toolbar.setBackgroundColor(BrandingUtils.getColor(this, R.color.PrimaryBackground));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        callRoomButton = (TextView) findViewById(R.id.callRoomId);
        callRoomButton.setOnClickListener(this);
        joinRoomButton = (TextView) findViewById(R.id.joinRoomId);
        joinRoomButton.setOnClickListener(this);
        bannerLayout = (RelativeLayout) findViewById(R.id.rooms_layout_root);
        noItemView = (TextView) findViewById(R.id.no_item_selected);
        noItemView.setTextColor(BrandingUtils.getColor(this, R.color.DimmedText));
        noItemView.setBackgroundColor(BrandingUtils.getColor(this, R.color.ContentBackground));

        // The initial content fragment is only chosen when view is null. Target types not listed
        // default to messages.
        if (view == null) {
            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsFragment(null, null);
            } else if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialpadFragment(null, null);
            }
            else {
                showMessages();
            }
        }
        setupContentViews();

        // Sets the tablet drawer width from screen pixels. Landscape uses a third, so 1200 px
        // gives 400. Portrait uses 60% below 600 px, 50% up to 800 and 43% above, so 720 gives 360
        // and 1080 gives 464.
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            if(AppUtils.isLandscape()) {
                params.width = metrics.widthPixels / 3;
            }
            else {
                if (metrics.widthPixels < 600) {
                    params.width = (int) ( metrics.widthPixels * 0.6);
                } else if(metrics.widthPixels <= 800){
                    params.width = (int) ( metrics.widthPixels * 0.5);
                } else {
                    params.width = (int) ( metrics.widthPixels * 0.43);
                }

            }
            contentView.setLayoutParams(params);
        }

        // Drawer setup is posted so it runs after getUiControls returns.
        handler.post(new Runnable() {
            public void run() {
                setupDrawer();
            }
        });

    }

    private void setupDrawer() {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        updateSlideMenu();
        // updateSlideMenu must run before this, since it creates menuAdapter on the first call.
        recyclerView.setAdapter(menuAdapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        contentContainer.setOnClickListener(this);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Opening the drawer resets the call timer to 360 s and refreshes presence with a
                // 10 s value. It cancels pending requests unless they are kept, then cancels the
                // scheduled task. Any exception is logged so the drawer still opens.
                try {
                    CallController2.getInstance().resetTimer(360 * 1000);
                    hideKeyboard();
                    noOpHook();
                    if (NotificationStore.getInstance().getCount() > 0) {
                        menuAdapter.getHeader().setNotificationVisibility(View.VISIBLE);
                    } else {
                        menuAdapter.getHeader().setNotificationVisibility(View.GONE);
                    }
                    menuAdapter.getHeader().update(getApplicationContext());
                    refreshPresence(TimeUnit.SECONDS.toMillis(10), false);
                    if (!AppUtils.keepsPendingRequests()) {
                        cancelPendingRequests();
                    }
                    cancelScheduledTask();

                    updateRoomButtons();
                    menuAdapter.notifyDataSetChanged();
                }   catch (Exception e) {
                    Logger2.error(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // With a web-view target on the home screen, closing the drawer reloads the
                // primary web page. The list is always scrolled back to the top.
                if (isHomeVisible() && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
                    if (fragment != null)
                        ((PrimaryWebFragment) fragment).reload();
                }
                if (recyclerView.getLayoutManager() != null)
                    recyclerView.getLayoutManager().scrollToPosition(0);
            }
        });

        applyNavigation(true, null, -1);
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
            };
        }
        navToolbar.setNavigationOnClickListener(clickListener);

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        styleOverflowButton();
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                // Touches are only acted on for a completed tap: the detector returns true from
                // onSingleTapUp, so scrolls and flings fall through to the list. The header at
                // position 0 is never selectable. Position -1 means the row has no adapter
                // position, and that touch is consumed without action.
                final View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && gestureDetector.onTouchEvent(e)) {
                    final int selectedPosition = recyclerView.getChildAdapterPosition(childView);
                    // The first row is the header and is not selectable
                    if (selectedPosition == 0)
                        return false;
                    if (selectedPosition == -1 ) {
                        return true;
                    } else {

                        final MenuEntry item = menuItems.get(selectedPosition);
                        MenuEntry currentItem = menuItems.get(selectedPosition);
                        // When a controller exists, the VoIP row toggles in place, consumes the
                        // tap and leaves the drawer open. Without one, returning false lets the
                        // row's switch view receive the touch itself.
                        if (currentItem.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                            if (controller != null) {
                                controller.toggle(item, !item.isChecked());
                                    return true;
                            } else {
                                final View switchView = childView.findViewById(R.id.slideswitch);
                                if (switchView != null) {
                                    final Rect hitRect = new Rect();
                                    switchView.getHitRect(hitRect);
                                    return false;
                                }
                            }
                        }
                        // The apps divider row ignores taps.
                        if (currentItem.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                            return false;
                        }
                        // Every other row closes the drawer first. On tablets, ids accepted by
                        // isTabletFragment open as a dialog whose bundle carries "fragmentId" and
                        // "position". All others navigate directly.
                        drawerLayout.closeDrawers();
                        if (selectedPosition >= 0 || selectedPosition < menuItems.size()) {
                            int position = selectedPosition;
                            int fragmentId = menuItems.get(position).getId();
                            if (getResources().getBoolean(R.bool.isTablet) && isTabletFragment(fragmentId)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("fragmentId", fragmentId);
                                bundle.putInt("position", selectedPosition);
                                showCommonDialog(bundle);
                            } else {
                                navigateToMenuItem(selectedPosition, fragmentId, null, null);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean arg0) {

            }

        });
        setupSlidingLayer();
    }

    // Menu entries that open as a dialog on tablets
    private boolean isTabletFragment(int fragmentId) {
        // Voicemail (1025) opens as a dialog only while voicemail is enabled. 1018 does so only
        // when the config has a link whose type is not "direct".
        if (fragmentId == 1005 || fragmentId == 1006
                || fragmentId == 1007 || fragmentId == 1009
                || fragmentId == 1013 || fragmentId == 1014
                || fragmentId == 1015 || fragmentId == 1034
                || (fragmentId == 1025 && CallController2.getInstance().isVoicemailEnabled())) {
            return true;
        } else {
            ConfigDetailsBean configDetailsBean = getConfigDetails();
            if (configDetailsBean != null) {
                LinkBean troubleshootingLink = configDetailsBean.getLinkBean();
                if (fragmentId == 1018 && troubleshootingLink != null && !troubleshootingLink.getType().equals("direct")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void cancelPendingRequests() {
        ServerClient.getInstance().cancelRequests();
    }

    public void refreshData(boolean isPullToRefresh) {
        ServerClient.getInstance().refresh((retrofit2.Callback) null);
    }

    private void setupSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        // The layer spans the full width, takes its height from layer_height and is pinned to the
        // bottom.
        slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(params);
        avatarView = (ImageView) findViewById(R.id.cancel);
        Drawable d = avatarView.getDrawable();
        if (d != null)
            AppUtils.tint(d.mutate(), R.color.TertiaryContentText);
        avatarView.setOnClickListener(this);
        notificationPanel = findViewById(R.id.notificationPanel);
        notificationPanel.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.notification);
        detailText = (TextView) findViewById(R.id.notificationCount);
        countText = (TextView) findViewById(R.id.more);
        countText.setOnClickListener(this);
        countText.getPaint().setUnderlineText(true);
        cancelIcon = (ImageView) findViewById(R.id.cancel);
        // Runs 500 ms later on the main thread. It registers for notifications and resets the call
        // timer to one hour.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationStore.getInstance().register(HomeScreenActivity.this);
                CallController2.getInstance().resetTimer(TimeUnit.HOURS.toMillis(1));
            }

        }, 500);

    }

    /**
     * The count line shows only while the store holds notifications. The cancel icon shows only
     * for ids 1012 and 1018. The snackbar is shown before the call progress visibility is updated.
     */
    public void updateNotification(Notification notification) {
        nameText.setText(notification.getText());
        if (NotificationStore.getInstance().getCount() > 0) {
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(String.format(getString(R.string.notification_count), NotificationStore.getInstance().getCount()));
        } else {
            detailText.setVisibility(View.GONE);
        }
        if (notification.getId() == 1012 || notification.getId() == 1018) {
            cancelIcon.setVisibility(View.VISIBLE);
        } else {
            cancelIcon.setVisibility(View.GONE);
        }
        showNotificationSnackbar(notification);
        updateCallProgressVisibility();
    }

    /**
     * Counts only non-null entries, since the manager's list can contain nulls.
     */
    private int countFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        int count = 0;
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Root when there is a single back stack entry, a single live fragment, or the home screen is
     * showing. Otherwise CallFragment counts as root under MESSAGING, and the contact profile or
     * native contact screens count under RECENT_CALLS.
     */
    private boolean isOnRootScreen() {
        DeploymentModel.TargetType targetType = getTargetType();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isHomeVisible()) {
            return true;
        } else if (fragment != null) {
            if (targetType == DeploymentModel.TargetType.MESSAGING && (fragment instanceof CallFragment)) {
                return true;
            } else if (targetType == DeploymentModel.TargetType.RECENT_CALLS
                    && ((fragment instanceof ContactProfileFragment) || (fragment instanceof NativeContactFragment))) {
                return true;
            }
        }
        return false;
    }

}
