/*
 * Hosts campaign lists in several modes, chosen by the activity_state intent extra: 1 Preview, 2
 * Simulate, 3 App Info and 5 Captured Items, which set the toolbar title. onCreate starts the icon
 * loads into BitmapHolder fields and builds the layout. onCreateOptionsMenu then adds the menu
 * items and fills the content: a single fragment for states 1 and 3, or a tabbed ViewPager for
 * states 2 and 5. States 1 and 2 wrap the content in a right-hand filter drawer. Choices made in
 * the lists finish the activity and are reported as events through EventBroadcaster, and leaving
 * by back is reported the same way.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.CampaignPagerAdapter;
import abbi.io.abbisdk.ElementsScreensPagerAdapter;
import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1;
import abbi.io.abbisdk.ExceptionDescriber;
import abbi.io.abbisdk.ImageCache;
import abbi.io.abbisdk.BubbleAssetKeys;
import abbi.io.abbisdk.ModelHolder;
import abbi.io.abbisdk.PowerModeListFragment;
import abbi.io.abbisdk.PreferenceStore;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.ScreenEntry;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2;
import abbi.io.abbisdk.ThemeConstants;
import abbi.io.abbisdk.ViewHelper2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import fr.minetor.pro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WMPromotionsActivity extends AppCompatActivity implements CampaignListFragment.SelectionListener {
    /**
     * Mode read from the activity_state extra, default 0. Values other than 1, 2, 3 and 5 get no
     * title, no drawer and no list content, but they still get a search item.
     */
    public int activityState;
    /**
     * Read from is_allow_to_edit with a default of true; it is only passed to the captured-items
     * pager adapter.
     */
    public boolean allowEdit;
    /**
     * Assigned only in state 2. PromotionPageListener and the simulate action read pages 0 and 1
     * through it.
     */
    public PagerAdapter pagerAdapter;
    /**
     * Created by setupViewPager, so it stays null in states 1 and 3; every reader checks it.
     */
    public ViewPager pager;
    /**
     * Vertical layout holding the toolbar and the content. It is the content view itself, except
     * in states 1 and 2, where it is handed to CampaignFilterDrawer and the drawer's layout
     * becomes the content view.
     */
    public LinearLayout rootLayout;
    /**
     * Non-null only after the filter drawer was built in state 1 or 2; back handling and the
     * filter item check it.
     */
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;

    /**
     * Filled asynchronously by the image loads started in onCreate. The simulate, search and
     * filter holders also push their bitmap onto their menu item once it exists. drawerIcon and
     * filterIcon feed buildFilterIcon.
     */
    public BitmapHolder campaignIcon,
            simulateIcon,
            searchIcon,
            navigationIcon,
            filterIcon,
            drawerIcon;

    /**
     * The list shown in state 1; a copy already restored by the fragment manager is reused.
     */
    public CampaignListFragment promotionsFragment;
    public CampaignSearchView searchView;
    /**
     * Created in onCreateOptionsMenu only for the states that need them, so each may be null:
     * filterItem exists only in states 1 and 2, and simulateItem only in state 2.
     */
    public MenuItem searchItem,
            simulateItem,
            filterItem;

    /**
     * Chooses the active filter icon when the drawer is open and the normal one otherwise, and
     * inverts its colours while the search view is attached. Returns null when the chosen holder
     * is null.
     */
    public static Drawable buildFilterIcon(WMPromotionsActivity activity, boolean drawerOpen) {
        boolean attachedToWindow = ViewCompat.isAttachedToWindow(activity.searchView);
        BitmapHolder holder = drawerOpen ? activity.drawerIcon : activity.filterIcon;

        Drawable drawable = null;
        if (holder != null) {
            drawable = new BitmapDrawable(activity.getResources(), holder.bitmap);
            // the search view is expanded over the toolbar, so the icon is inverted
            if (attachedToWindow) {
                drawable.setColorFilter(new ColorMatrixColorFilter(ViewHelper2.INVERT_MATRIX));
            }
        }
        return drawable;
    }

    /**
     * Reads the mode extras, builds the search view, starts six icon loads and builds the layout.
     * An exception thrown while creating the holders or starting the loads ends the try block
     * before setupLayout runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        activityState = intent.getIntExtra("activity_state", 0);
        allowEdit = intent.getBooleanExtra("is_allow_to_edit", true);

        // Created before the menu so that onCreateOptionsMenu can install it as the search item's
        // action view, and so that the page listeners can redirect its query listener.
        searchView = new CampaignSearchView(this);
        searchView.setQueryHint("Search Campaigns");
        searchView.setSubmitButtonEnabled(false);

        try {
            // Each holder must exist before its target, because the target receives it at
            // construction; a load that completes later fills the holder at that time.
            campaignIcon = new BitmapHolder();
            simulateIcon = new SimulateIconHolder(this);
            searchIcon = new SearchIconHolder(this);
            navigationIcon = new BitmapHolder();
            filterIcon = new FilterIconHolder(this);
            drawerIcon = new BitmapHolder();

            CampaignIconTarget campaignIconTarget = new CampaignIconTarget(campaignIcon);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.airplaneBluePath, campaignIconTarget);

            SimulateIconTarget simulateIconTarget = new SimulateIconTarget(simulateIcon);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.airplaneWhitePath, simulateIconTarget);

            SearchIconTarget searchIconTarget = new SearchIconTarget(searchIcon);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.searchIconPath, searchIconTarget);

            NavigationIconTarget navigationIconTarget = new NavigationIconTarget(navigationIcon);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.arrowBackPath, navigationIconTarget);

            FilterIconTarget filterIconTarget = new FilterIconTarget(filterIcon);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.icFilterListPath, filterIconTarget);

            DrawerIconTarget drawerIconTarget = new DrawerIconTarget(drawerIcon);
            // The active filter icon goes into drawerIcon, which buildFilterIcon uses while the
            // drawer is open.
            ImageCache.getInstance().loadImage(BubbleAssetKeys.icFilterListActivePath, drawerIconTarget);

            // Runs after the loads start, so an icon arriving before the menu exists is kept only
            // in its holder and applied when onCreateOptionsMenu reads it.
            setupLayout();
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the root layout and, for states 1 and 2, wraps it in the filter drawer. It then adds
     * the themed toolbar, makes it the action bar and colours the status bar.
     */
    public final void setupLayout() {
        rootLayout = new LinearLayout(this);
        // degreeLayoutParams is applied only in the branch without a drawer.
        RelativeLayout.LayoutParams degreeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        // This id is the container into which onCreateOptionsMenu adds the fragment for states 1
        // and 3.
        rootLayout.setId(R.id.abbi_walk_power_mode_main_activity_layout);

        // Only states 1 and 2 use the drawer, anchored to the right to match the Gravity.RIGHT
        // used to open and close it.
        if (activityState != 2 && activityState != 1) {
            rootLayout.setLayoutParams(degreeLayoutParams);
            setContentView(rootLayout);
        } else {
            try {
                CampaignFilterDrawer drawer = new CampaignFilterDrawer(this, rootLayout);

                drawerLayout = drawer.drawerLayout;

                DrawerLayout.LayoutParams drawerLayoutParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
                drawerLayoutParams.gravity = Gravity.RIGHT;
                setContentView(drawerLayout, drawerLayoutParams);

                drawer.listener = new FilterCallback(this);
            } catch (Exception e) {
                // If building the drawer fails, the error is logged and setup carries on with the
                // toolbar.
                SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("Failed to create filter view")));
            }
        }

        RelativeLayout.LayoutParams toolBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        toolbar = new Toolbar(this, null);
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(ThemeConstants.colorSkyBlue));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(toolBarLayoutParams);

        // Posted 10 ms later on the main thread, so the task uses whatever bitmap navigationIcon
        // holds at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(new NavigationIconTask(this), 10L);

        // Any state without a case here leaves the toolbar title unset.
        switch (activityState) {
            case 1:
                toolbar.setTitle("Preview");
                break;
            case 2:
                toolbar.setTitle("Simulate");
                break;
            case 3:
                toolbar.setTitle("App Info");
                break;
            case 5:
                toolbar.setTitle("Captured Items");
                break;
        }

        ViewCompat.setElevation(toolbar, 1.0F);

        // Making the toolbar the action bar places the items from onCreateOptionsMenu in it. The
        // navigation button then runs the same back handling as the system back key.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        if (rootLayout != null) {
            rootLayout.addView(toolbar);
        }

        Window window = getWindow();

        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(ThemeConstants.colorBlueDeep));

    }

    /**
     * Adds the menu items for the current state, then builds the page content, so the content for
     * states 1, 2, 3 and 5 appears only once the menu is created. Returns true so the menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String menuSearchTitle = "Search";
        String menuFilterTitle = "Filter";
        String menuSimulateTitle = "Simulate";

        // App Info (state 3) has no search; every other state, including unknown ones, gets a
        // search item.
        if (activityState != 3) {
            // Search uses the literal id 123; its behaviour comes from searchView acting as a
            // collapsible action view.
            int searchId = 123;
            searchItem = menu.add(Menu.NONE, searchId, Menu.NONE, menuSearchTitle);

            if (searchItem != null) {

                // An icon that has already loaded is applied here; one that loads later is set by
                // SearchIconHolder once searchItem is assigned.
                if (searchIcon != null && searchIcon.bitmap != null) {
                    searchItem.setIcon(new BitmapDrawable(getResources(), searchIcon.bitmap));
                }

                searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchItem.setActionView(searchView);
            }

            if (searchView != null) {
                searchView.setOnSearchViewCollapsedEventListener(new SearchCollapsedListener(this));
                searchView.setOnSearchViewExpandedEventListener(new SearchExpandedListener(this));
            }

            // The filter item is added only in the states that have a drawer, 1 and 2.
            if (activityState == 2 || activityState == 1) {
                int filterId = R.id.abbi_walk_power_mode_filter_toolbar_icon;
                filterItem = menu.add(Menu.NONE, filterId, Menu.NONE, menuFilterTitle);

                if (filterItem != null) {

                    if (filterIcon != null && filterIcon.bitmap != null) {
                        filterItem.setIcon(new BitmapDrawable(getResources(), filterIcon.bitmap));
                    }
                    filterItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            // The simulate action exists only in state 2; tapping it sends the selected campaigns
            // and goals.
            if (activityState == 2) {
                int simulateId = R.id.abbi_walk_power_mode_simulate_toolbar_icon;
                simulateItem = menu.add(Menu.NONE, simulateId, Menu.NONE, menuSimulateTitle);

                if (simulateItem != null) {

                    if (simulateIcon != null && simulateIcon.bitmap != null) {
                        simulateItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.bitmap));
                    }
                    simulateItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }

        // Any other state ends with only the toolbar and the menu.
        if (activityState == 1 || activityState == 2 || activityState == 3 || activityState == 5) {

            switch (activityState) {
                case 5:
                    // Captured items: a tabbed pager over ElementsScreensPagerAdapter. This
                    // adapter is held only by the listener and never stored in pagerAdapter.
                    setupViewPager();

                    ElementsScreensPagerAdapter adapter = new ElementsScreensPagerAdapter(getSupportFragmentManager(), allowEdit);

                    if (pager != null) {
                        pager.setAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();

                    CampaignPageListener listener = new CampaignPageListener(this, adapter);

                    if (pager != null) {
                        pager.addOnPageChangeListener(listener);
                        // ViewPager does not call onPageSelected for its initial page, so a posted
                        // replay attaches the first page's fragment to the search view.
                        pager.post(new PageSelectRunnable(this, listener));
                    }

                    break;
                case 3:
                    // Added into rootLayout by its id, which in state 3 is the content view
                    // itself. A fragment restored after recreation is kept.
                    if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) == null) {
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.abbi_walk_power_mode_main_activity_layout, new AppInfoFragment(), "")
                                .commit();
                    }
                    break;
                case 1:

                    // After recreation the fragment manager may already hold the list; reusing it
                    // avoids adding a second copy on top.
                    Fragment restored = getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout);
                    promotionsFragment = restored instanceof CampaignListFragment ? (CampaignListFragment) restored : new CampaignListFragment();

                    Bundle data = new Bundle();
                    // Tells the list which mode it runs in; the value is always 1 in this branch.
                    data.putInt("state", activityState);
                    promotionsFragment.setArguments(data);

                    if (searchView != null) {
                        searchView.setOnQueryTextListener(promotionsFragment);
                    }

                    // Only a newly created fragment is added; a restored one is already attached.
                    if (promotionsFragment != restored) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.abbi_walk_power_mode_main_activity_layout, promotionsFragment)
                                .commit();
                    }
                    break;

                case 2:
                    // Simulate: PromotionPageListener and the simulate action treat page 0 as a
                    // CampaignListFragment and page 1 as a PowerModeListFragment.
                    setupViewPager();

                    CampaignPagerAdapter campaignPagerAdapter = new CampaignPagerAdapter(getSupportFragmentManager());
                    pagerAdapter = campaignPagerAdapter;

                    if (pager != null) {
                        pager.setAdapter(campaignPagerAdapter);
                    }

                    pagerAdapter.notifyDataSetChanged();

                    ViewPager.OnPageChangeListener pageListener = new PromotionPageListener(this);

                    if (pager != null) {
                        pager.addOnPageChangeListener(pageListener);
                        // Same replay as in state 5, so that page 0 gets the search listener and
                        // the filter item is shown.
                        pager.post(new DelayedPageSelect(this, pageListener));
                    }

                    break;
            }
        }

        return true;
    }

    /**
     * The filter item opens the right-hand drawer. The simulate item collects the selections from
     * both pages and, if any exist, finishes, broadcasts them and stores the names of the selected
     * goals. Every item then falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.abbi_walk_power_mode_filter_toolbar_icon) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else if (id == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
            if (pagerAdapter != null) {
                CampaignListFragment pmPromotionsFragment = ((CampaignListFragment) pagerAdapter.instantiateItem(pager, 0));
                PowerModeListFragment powerModeListFragment = (PowerModeListFragment) pagerAdapter.instantiateItem(pager, 1);

                // Proceeds when at least one goal or one campaign is selected. For example, zero
                // goals and two campaigns still proceeds and sends an empty goals array.
                if (powerModeListFragment.getSelectedIds().length > 0 || pmPromotionsFragment.getSelectedPromotionIds().length > 0) {
                    String[] selectedIds = pmPromotionsFragment.getSelectedPromotionIds();
                    long[] selectedGoalsIds = powerModeListFragment.getSelectedIds();

                    try {
                        // finish only schedules closing, so the rest of this method still runs,
                        // including saving the goal names.
                        finish();
                        Bundle data = new Bundle();
                        data.putStringArray("promotions", selectedIds);
                        data.putInt("state", activityState);
                        data.putLongArray("goals", selectedGoalsIds);
                        EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_PROMOTION_CHOSEN", data);

                    } catch (Exception e) {
                        SynoTorLog.error(ExceptionDescriber.describe(e, ABBI$$ExternalSyntheticOutline2.m("Problem selecting promotions: ")));
                    }

                    PromoStore promoStore = PromoStore.getInstance();

                    // Maps goal id to title across all listed goals. Keys are parsed as longs, and
                    // a later entry with the same id overwrites the earlier title.
                    HashMap<Long, String> goalNames = new HashMap<>();
                    List<? extends ScreenEntry> goals = powerModeListFragment.items;
                    if (goals != null) {
                        for (ScreenEntry goal : goals) {
                            goalNames.put(Long.parseLong(goal.key), goal.title);
                        }
                    }

                    // Keeps only the ids whose checkedStates entry is true. A checked id that is
                    // absent from items maps to null, and JSONObject.put with a null value leaves
                    // it out of the stored JSON.
                    HashMap<Long, String> selectedGoalNames = new HashMap<>();
                    for (Map.Entry<Long, Boolean> entry : powerModeListFragment.checkedStates.entrySet()) {
                        if (entry.getValue()) {
                            selectedGoalNames.put(entry.getKey(), goalNames.get(entry.getKey()));
                        }
                    }

                    PreferenceStore preferences = promoStore.prefsHelper;
                    String storeKey = promoStore.prefsName;
                    try {
                        // Stored as a JSON object keyed by the goal id string, for example
                        // {"42":"Checkout"} for goal 42 titled Checkout, under
                        // POWER_MODE_SIMULATE_GOALS_NAMES in the PromoStore preferences.
                        JSONObject object = new JSONObject();
                        for (Long goalId : selectedGoalNames.keySet()) {
                            object.put(goalId.toString(), selectedGoalNames.get(goalId));
                        }
                        preferences.putPreference(storeKey, "POWER_MODE_SIMULATE_GOALS_NAMES", object.toString());
                    } catch (Exception e) {
                        SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to update simulate data ")));
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open filter drawer and stops there. Otherwise it broadcasts the
     * activity-gone event with the state and lets the superclass finish.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            boolean isOpen = drawerLayout.isDrawerOpen(Gravity.RIGHT);

            if (isOpen) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                return;
            }
        }

        Bundle data = new Bundle();
        data.putInt("state", activityState);

        EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", data);

        super.onBackPressed();
    }

    /**
     * Creates a new pager with a tab strip added as its child at the top, wraps it in a vertical
     * layout and appends that below the toolbar in rootLayout.
     */
    public final void setupViewPager() {
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        pager = new ViewPager(this);
        LinearLayout.LayoutParams linearViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pager.setLayoutParams(linearViewParams);
        // Fragment-backed pagers need their container to have an id.
        pager.setId(R.id.abbi_walk_power_mode_view_pager);

        try {
            TabLayout tabLayout = new TabLayout(this);
            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabLayout.setBackgroundColor(Color.parseColor(ThemeConstants.colorSkyBlue));

            tabLayout.setLayoutParams(viewPagerParams);

            // A failure to set the tab colours is logged, and the rest of the tab setup continues.
            try {
                tabLayout.setTabTextColors(Color.parseColor(ThemeConstants.colorWhite), Color.parseColor(ThemeConstants.colorWhite));
            } catch (Throwable e) {
                SynoTorLog.error(e.getMessage());
            }

            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(ThemeConstants.colorBlueAlt));

            ViewPager.LayoutParams pagerSelector = new ViewPager.LayoutParams();
            pagerSelector.height = ViewPager.LayoutParams.WRAP_CONTENT;
            pagerSelector.width = ViewPager.LayoutParams.MATCH_PARENT;
            pagerSelector.gravity = Gravity.TOP;

            pager.addView(tabLayout, pagerSelector);

        } catch (Throwable e) {
            // If the tab strip cannot be built, the pager is still added, without tabs.
            SynoTorLog.error(e.getMessage());
        }

        linearLayout.addView(pager);

        // rootLayout comes from setupLayout, which onCreate runs before the menu triggers this
        // method.
        if (rootLayout != null) {
            rootLayout.addView(linearLayout);
        }
    }

    /**
     * Reports the chosen campaign ids with the mode as the promotion-chosen event and closes the
     * activity; the simulate action sends the same event plus a goals array.
     */
    @Override
    public void onCampaignIdsSelected(String[] promoIds) {
        try {
            finish();
            Bundle data = new Bundle();
            data.putStringArray("promotions", promoIds);
            data.putInt("state", activityState);
            EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_PROMOTION_CHOSEN", data);
        } catch (Exception e) {
            SynoTorLog.error(ExceptionDescriber.describe(e, ABBI$$ExternalSyntheticOutline2.m("Problem selecting promotions: ")));
        }
    }

    @Override
    public void onCampaignSelected(ModelHolder model) {
        try {
            // Finishes, then broadcasts the show-element event for the model's key 200 ms later on
            // the main thread through ShowElementTask.
            finish();

            Bundle data = new Bundle();
            data.putString("element", model.key);
            data.putInt("state", activityState);

            ShowElementTask showElementTask = new ShowElementTask(data);
            new Handler(Looper.getMainLooper()).postDelayed(showElementTask, 200L);

            SynoTorLog.debug("Start Find Element for: " + model);
        } catch (Exception e) {
            SynoTorLog.error(ExceptionDescriber.describe(e, ABBI$$ExternalSyntheticOutline2.m("Problem selecting promotions: ")));
        }
    }

    @Override
    public void onGoalSelected(ScreenEntry model) {
        try {
            // Same pattern as campaign selection, using the screen key and the recapture-screen
            // event through RecaptureScreenTask.
            finish();

            Bundle data = new Bundle();
            data.putString("screen", model.key);
            data.putInt("state", activityState);

            RecaptureScreenTask recaptureScreenTask = new RecaptureScreenTask(data);
            new Handler(Looper.getMainLooper()).postDelayed(recaptureScreenTask, 200L);
        } catch (Exception e) {
            SynoTorLog.error(ExceptionDescriber.describe(e, ABBI$$ExternalSyntheticOutline2.m("Problem selecting promotions: ")));
        }
    }

    /**
     * Can be called from any thread, because the change is posted to the UI thread. It applies
     * only in states 1 and 2 with an existing filter item, and a null drawable leaves the current
     * icon, so a null result from buildFilterIcon changes nothing.
     */
    public void setFilterIcon(Drawable filterDrawable) {

        WMPromotionsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((activityState == 1 || activityState == 2) && filterItem != null) {
                    if (filterDrawable != null) {
                        filterItem.setIcon(filterDrawable);
                    }
                }
            }
        });
    }

    public void setToolbarTitle(String text) {
        // Only Errors, not Exceptions, thrown while setting the title are caught and logged; a
        // null toolbar is skipped.
        try {
            if (toolbar != null) {
                toolbar.setTitle(text);
            }
        } catch (Error e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
