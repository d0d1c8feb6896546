/*
 * Shows a four-tab company list: a ViewPager of CompanyListFragment pages tied to a TabLayout,
 * under a toolbar with a filters button and a search field. Text typed into the search field goes
 * to the page on screen. Each page gets the current text again when it becomes selected, through
 * restartLoadersWithQueryText. A CursorLoader reads the active, filterable fields of the selected
 * fair, and onLoadFinished checks the filters table for a matching field and stores the answer in
 * a static flag that other classes read. The selected tab is saved to shared preferences on pause
 * and restored on resume, unless the launching intent carries a "position" extra.
 */
package com.draravan.cfpapp.activities.company;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.DisplayTipsInterface;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The host Activity must implement OnFiltersSelectedListener, which onAttach enforces with a cast.
 * Colors and titles come from the ColorOverrides and TitleOverrides singletons and are applied
 * again through the override interface methods.
 */
public class CompanyDashFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        OverrideListenerInterface, LocalyticsSelectionInterface,
        DisplayTipsInterface {

    /**
     * Looked up in onViewCreated, so onResume, onPageSelected and onQueryTextChange need
     * onViewCreated to have run first.
     */
    public ViewPager mViewPager;

    /**
     * Created in onViewCreated. Its fragment cache is the only way this class reaches the live
     * CompanyListFragment for a page.
     */
    public CompanyListPagerAdapter mCompanyListPagerAdapter;

    public static final String COMPANY_ID = "COMPANY_ID";

    /**
     * Set in onAttach and cleared in onDetach. The filters button calls it, so clicks are only
     * expected while the fragment is attached.
     */
    private OnFiltersSelectedListener mFiltersSelectedCallback;

    private static final String TAG = "COMPANY_DASH_FRAGMENT";

    /**
     * Added in setupToolbarOptionMenuForCompanyDash. onLoadFinished checks it for null before
     * collapsing its search view.
     */
    private MenuItem mSearchMenuItem;

    // SearchView for the action bar.
    private CFPSearchView mSearchView;

    /**
     * Reassigned by updateTabLayoutColors. saveCurrentTabPosition reads the selected index from
     * it.
     */
    private TabLayout mTabLayout;

    /**
     * Static, so every instance shares it through the static accessors. The shown code clears it
     * on every onResume and otherwise changes it only through the setter.
     */
    private static boolean mSponsorCompanyHasBeenLogged = false;

    /**
     * Static and true by default. Every fields query that finishes overwrites it, and a change in
     * its value notifies the pager adapter and invalidates the options menu.
     */
    private static boolean mFiltersAvailable = true;

    // Container Activity must implement this interface.
    // Notified when the filters button is tapped.
    public interface OnFiltersSelectedListener {
        /**
         * Called from the click listener of the filters button's action view.
         */
        void onFiltersSelected();
    }

    /**
     * Logs the same screen name, "Company List", to Localytics and to Google Analytics.
     */
    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed("Company List", true);
        sendGoogleAnalytics();
    }

    /**
     * The screen name is set on the tracker before the hit is built, so the screen view is
     * attributed to it. The name also stays on the tracker for later hits.
     */
    private void sendGoogleAnalytics() {
        // Get tracker.
        Tracker t = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("Company List");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after
     * process death or a configuration change.
     */
    public CompanyDashFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs the Activity's layout to contain companyListToolBar and company_tabs, because
     * findViewById returns null otherwise and the calls that follow would throw.
     */
    @Override
    public void updateDrawablesColors() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        toolBar.setTitleTextColor(colorOverrides.getColor(R.color.actionbar_text_color));
        toolBar.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));

        updateTabLayoutColors();
    }

    /**
     * Sets only the toolbar title. The search hint built in setupToolbarOptionMenuForCompanyDash
     * keeps the title it was given at setup.
     */
    @Override
    public void updateTitleTextViews() {
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        toolBar.setTitle(titleOverrides.getTitle(R.string.company_list_activity_name));
    }

    /**
     * Passes false so the view is not attached here. The framework adds it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_company_dash,
                container, false);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        // If the cast fails, the error is rethrown as a ClassCastException whose message names the
        // offending Activity, so a host without the listener fails at attach time rather than on
        // the first click.
        super.onAttach(activity);
        try {
            mFiltersSelectedCallback = (OnFiltersSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompanySelectedListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the old Activity.
        mFiltersSelectedCallback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the search field loses focus. The null check covers
        // the time before the toolbar menu is built.
        if (!hidden && mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get a reference to the ViewPager
        mViewPager = (ViewPager) getActivity().findViewById(R.id.CompanyListViewPager);

        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        String title = titleOverrides.getTitle(R.string.company_list_activity_name);
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);

        NavigationBarHelper.setupToolBarForFragment(this, toolBar, title, false);

        // Set the ViewPager to use a CompanyListPagerAdapter object.
        this.mCompanyListPagerAdapter = new CompanyListPagerAdapter(getChildFragmentManager(),
                getContext());
        // With four pages, a limit of 4 keeps every page alive once it is created, so the
        // fragments cached in the adapter stay the ones on screen.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(this.mCompanyListPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nothing to be done when the page scrolls
            }

            @Override
            public void onPageSelected(int position) {
                // Null when the page has not yet been created by getItem or rebuilt by
                // restoreState, and then nothing is restarted. Reapplying the query keeps every
                // tab in step with the search text. For example, typing "bank" on tab 0 and
                // swiping to tab 2 restarts tab 2's loaders with "bank".
                CompanyListFragment fragment = (CompanyListFragment) mCompanyListPagerAdapter.getFragment(position);
                if (fragment != null) {
                    // Both branches pass the current text, so an empty query reaches the page as
                    // "". This relies on mSearchView, which setupToolbarOptionMenuForCompanyDash
                    // sets at the end of onViewCreated.
                    if (!TextUtils.isEmpty(mSearchView.getQuery().toString())) {
                        fragment.restartLoadersWithQueryText(mSearchView.getQuery().toString());
                    } else {
                        fragment.restartLoadersWithQueryText("");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to be done when the page scroll state changes
            }
        });

        // Setup our Tab Layout controller
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.company_tabs);
        // Builds one tab per adapter page, titled by getPageTitle, and keeps the tab selection and
        // the pager in step both ways.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setBackgroundColor(actionBarBackgroundColor);
        // Normal and selected text share one color, so only the indicator marks the selected tab.
        mTabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
        mTabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
        // Scrollable mode keeps each tab at its natural width and lets the strip scroll sideways
        // instead of squeezing four titles.
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        setupToolbarOptionMenuForCompanyDash();
    }

    /**
     * Builds the menu directly on the toolbar, not through onCreateOptionsMenu. inflateMenu and
     * menu.add append items, so each call adds another set, and it is meant to run once per view
     * creation.
     */
    private void setupToolbarOptionMenuForCompanyDash() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        toolbar.inflateMenu(R.menu.company_list_activity_actions);

        Menu menu = toolbar.getMenu();
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        // Filters button will alter appearance so we set the textcolor of it to the override color of the actionbar_text_color
        MenuItem filtersMenuItem = menu.add(R.string.filter_settings);
        // A custom action view takes its own clicks, so the listener is set on the TextView rather
        // than handled through onOptionsItemSelected.
        filtersMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filtersMenuItem.setActionView(R.layout.filters_menuitem_textview);
        TextView filtersMenuItemTextView = (TextView)filtersMenuItem.getActionView();
        filtersMenuItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Filters Button Tapped");
                // Hands the tap to the host Activity, which decides what filtering screen to show.
                mFiltersSelectedCallback.onFiltersSelected();
            }
        });
        filtersMenuItemTextView.setTextColor(actionbarTextColor);

        // Setup search button
        mSearchMenuItem = menu.add("Search");

        // Before Lollipop, getDrawable cannot load a vector resource, so VectorDrawableCompat
        // loads it instead. Both branches tint the icon the same way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);

            // MULTIPLY multiplies each color channel of the icon by the override text color, so
            // the icon takes on that color.
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);

            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            final Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);

            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);

            mSearchMenuItem.setIcon(searchIconDrawable);
        }

        // COLLAPSE_ACTION_VIEW lets the item expand into the search view and collapse back.
        // onLoadFinished relies on this when it calls collapseActionView.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        mSearchView = new CFPSearchView(getActivity());
        // This fragment receives submit and change events. onQueryTextChange drives the filtering
        // of the list.
        mSearchView.setOnQueryTextListener(this);


        String searchTitleOverride = TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name);
        // The hint joins "Search " with the override title, so a title of "Companies" gives
        // "Search Companies".
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, "Search " + searchTitleOverride);

        mSearchMenuItem.setActionView(mSearchView);

        // Asks the toolbar to redraw with the newly added items.
        toolbar.invalidate();
    }


    /**
     * Public so the host can drop search focus. It does nothing before the search view is created.
     */
    public void clearSearchViewFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    /**
     * Looks the TabLayout up again through the Activity and applies the current override colors.
     * It leaves the tab mode and the ViewPager link as they are.
     */
    public void updateTabLayoutColors() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

        // Setup our Tab Layout controller
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.company_tabs);
        mTabLayout.setBackgroundColor(actionBarBackgroundColor);
        mTabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
        mTabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
    }


    /**
     * *******************************************************
     * DISPLAY TIPS interface
     * *******************************************************
     */

    @Override
    public void displayTips() {
        // Examine SharedPreferences for whether or not this particularly view should display tips
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Grabs the Boolean, by default is 'first time', true
        Boolean firstTimeInScreen = sharedPrefs.getBoolean("firstTimeCompanyList", true);

        // The flag is written false with a synchronous commit before the dialog is shown, so the
        // tip appears at most once for this preferences file, even if the dialog is dismissed at
        // once.
        if (firstTimeInScreen) {
            // Set shared pref to false
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("firstTimeCompanyList", false);
            editor.commit();

            FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog = new FirstTimeScreenTipDialogFragment();

            String messageText = getString(R.string.first_time_comp_list);
            // Employer builds swap in a different message resource. The placeholder replacement
            // below applies to either message.
            if (BuildConfig.EMPLOYER_APP) {
                messageText = getString(R.string.first_time_comp_list_recon);
            }
            TitleOverrides titleOverrides = TitleOverrides.getInstance();
            String replacementTextEmployer = titleOverrides.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
            String replacementTextFloorPlan = titleOverrides.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();
            // Each placeholder becomes the lowercased override title. For example, an employer
            // title of "Employer" puts "employer" into the text.
            messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer).replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);

            Bundle args = new Bundle();
            args.putString("messageText", messageText);
            args.putString("buttonText", "Got It");
            firstTimeScreenTipDialog.setArguments(args);
            // Shown through the Activity's fragment manager under a fixed tag.
            firstTimeScreenTipDialog.show(getActivity().getSupportFragmentManager(), "SCREEN_TIP_COMP_LIST");
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume, so it reads false until something calls the setter during this
        // visit.
        mSponsorCompanyHasBeenLogged = false;

        // Restore the currently selected tab
        int selectedTabIndex = getActivity().getSharedPreferences(
                DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedCompanyTab", 0);

        // An intent extra wins over the saved tab. It is read as a String and parsed, so it must
        // hold digits: "2" selects the third tab, and a non-numeric string throws
        // NumberFormatException. The extra is then removed so later resumes fall back to the saved
        // tab.
        if(getActivity().getIntent() != null && getActivity().getIntent().hasExtra("position")){
            mViewPager.setCurrentItem(Integer.parseInt(getActivity().getIntent().getStringExtra("position")));
            getActivity().getIntent().removeExtra("position");
        }
        else{
            // Defaults to 0, the first tab, when nothing has been saved yet.
            mViewPager.setCurrentItem(selectedTabIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause gives the next onResume the tab that was last shown.
        saveCurrentTabPosition();
    }

    private void saveCurrentTabPosition() {
        // Tab indexes match pager positions, because setupWithViewPager builds the tabs in adapter
        // order.
        int selectedTabIndex = mTabLayout.getSelectedTabPosition();

        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selectedCompanyTab", selectedTabIndex);
        // commit writes synchronously, so the value is stored before pausing finishes.
        editor.commit();
    }

    /**
     * Reflects the last fields query that finished, or true before any has.
     */
    public static boolean isFiltersAvailable() {
        return mFiltersAvailable;
    }

    public static void setFiltersAvailable(boolean areFiltersAvailable) {
        mFiltersAvailable = areFiltersAvailable;
    }


    public static boolean isSponsorCompanyHasBeenLogged() {
        return mSponsorCompanyHasBeenLogged;
    }
    public static void setSponsorCompanyHasBeenLogged(boolean isSponsorCompanyHasBeenLogged) {
        mSponsorCompanyHasBeenLogged = isSponsorCompanyHasBeenLogged;
    }

    /**
     * FragmentPagerAdapter calls getItem only the first time a position is needed. After that it
     * reattaches the fragment from the FragmentManager, so the SparseArray is filled by getItem
     * and, after a state restore, by restoreState.
     */
    public static class CompanyListPagerAdapter extends FragmentPagerAdapter {
        /**
         * Keys look like "holder2" for position 2. restoreState reads the number back from the
         * suffix.
         */
        public static final String FRAGMENT_SAVE_PREFIX = "holder";
        // SparseArray to cache the fragments
        public SparseArray<Fragment> fragments = new SparseArray<>();
        /**
         * Page titles from the filter_options array. getPageTitle indexes it directly, so the
         * array needs at least getCount() entries.
         */
        private String[] mViewOptions;
        private final FragmentManager fragmentManager;

        public CompanyListPagerAdapter(FragmentManager fm, Context context) {
            super(fm);

            this.fragmentManager = fm;
            mViewOptions = context.getResources().getStringArray(
                    R.array.filter_options);
        }

        @Override
        public Fragment getItem(int i) {
            // The page index is passed to newInstance, and the fragment is cached under the same
            // index for getFragment.
            CompanyListFragment fragment = CompanyListFragment.newInstance(i);
            fragments.put(i, fragment);
            return fragment;
        }

        /**
         * Returns null for a position that was never created or restored.
         */
        public Fragment getFragment(int i) {
            return fragments.get(i);
        }

        // 4 tabs
        @Override
        public int getCount() {
            // Fixed at four pages, which matches the offscreen page limit set in onViewCreated.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mViewOptions[position];
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // The parent restores its own state first. Then each prefixed key is resolved through
            // the FragmentManager to the recreated fragment. For example, "holder3" strips the
            // six-character prefix, leaving "3", and fills position 3.
            super.restoreState(state, loader);
            Bundle bundle = (Bundle) state;
            // Only keys written by saveState carry the prefix. The position is the number in the key.
            for (String key : bundle.keySet()) {
                if (key.startsWith(FRAGMENT_SAVE_PREFIX)) {
                    CompanyListFragment fragment = (CompanyListFragment) fragmentManager.getFragment(bundle, key);
                    fragments.put(Integer.parseInt(key.substring(FRAGMENT_SAVE_PREFIX.length())), fragment);
                }
            }
        }

        @Override
        public Parcelable saveState() {
            // FragmentPagerAdapter can return null when it has nothing to save. A new Bundle is
            // created then, so the fragment references are still written.
            Bundle state = (Bundle) super.saveState();
            if (state == null) {
                state = new Bundle();
            }

            for (int i = 0; i < fragments.size(); i++) {
                int id = fragments.keyAt(i);
                CompanyListFragment f = (CompanyListFragment) fragments.valueAt(i);
                String key = FRAGMENT_SAVE_PREFIX + id;
                // Stores a reference the FragmentManager can resolve in restoreState. Each cached
                // fragment has to be in this manager when state is saved.
                fragmentManager.putFragment(state, key, f);
            }
            return state;
        }

    }


    /**
     * Selects the active, filterable fields of the selected fair. Both flags are bound as the
     * string "true", and the fair id falls back to 0 when none is stored. The id and args
     * parameters are not consulted.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // URI for fields table.
        Uri uri = Server.Fields.CONTENT_URI;

        String[] projection = {
                "_id",
                "field_name"
        };
        String selectionClause = "is_active = ? AND is_filterable = ? AND fair_id = ?";

        Integer currentFairID;
        currentFairID = getActivity().getSharedPreferences(
                DraraVan.getSP(), Context.MODE_PRIVATE).getInt(
                "selectedFairID", 0);

        String[] selectionArgs = {
                "true", "true", currentFairID.toString()};
        // Performs a query on the fields table and returns the ID and field name.
        return new CursorLoader(getActivity(), uri,
                projection, selectionClause, selectionArgs, null);
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor fieldsCursor) {
        // For example, if the flag was true and the query returns no rows, the flag becomes false,
        // the change is detected below, and the adapter and menu are refreshed. With rows and a
        // matching filter, the flag becomes true and the menu is invalidated and search collapsed
        // even if nothing changed.
        int numberOfFields = 0;
        boolean prevFiltersAvailableBool = mFiltersAvailable;

        if (fieldsCursor != null) {
            numberOfFields = fieldsCursor.getCount();
        }

        // Our boolean for the retrieved filters results
        if (numberOfFields > 0 && this.hasFilterableFields(fieldsCursor)) {
            CompanyDashFragment.setFiltersAvailable(true);
            getActivity().supportInvalidateOptionsMenu();

            if (mSearchMenuItem != null) {
                mSearchMenuItem.collapseActionView();
            }
            Log.d(TAG,"Filters should be present");
        } else {
            CompanyDashFragment.setFiltersAvailable(false);
        }

        if (prevFiltersAvailableBool != CompanyDashFragment.isFiltersAvailable()) {
            // Tells the pager its data changed, so the pages may be rebuilt around the new filter
            // state.
            mCompanyListPagerAdapter.notifyDataSetChanged();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to do here
    }

    /**
     * Runs one synchronous ContentResolver query per field row on the calling thread. It returns
     * true on the first field that has an active filter for the selected fair, and false when none
     * match or the cursor is null. Every filters cursor is closed before moving on or returning.
     */
    private boolean hasFilterableFields(Cursor fieldsCursor) {
        if (fieldsCursor != null) {
            boolean doesExist = false;

            Integer currentFairID;
            currentFairID = getActivity().getSharedPreferences(
                    DraraVan.getSP(), Context.MODE_PRIVATE).getInt(
                    "selectedFairID", 0);

            // URI for filters table.
            Uri uri = Server.Filters.CONTENT_URI;

            String[] projection = {
                    "_id"
            };
            String selectionClause = "is_active = ? AND fair_id = ? AND field_name = ?";
            // One argument array is reused: the first two slots are fixed, and slot 2 is
            // overwritten with each field's name.
            String[] selectionArgs = new String[3];
            selectionArgs[0] = "true";
            selectionArgs[1] = currentFairID.toString();

            // Moves to the first row because the loader's cursor position is not guaranteed. The
            // loop then leaves the cursor wherever it stopped.
            fieldsCursor.moveToFirst();
            // Go through all the filterable fields and correlate them with filters
            for (int i = 0; i < fieldsCursor.getCount(); i++) {
                // We grab the [i] field_name, store it in a string
                int fieldNameIndex = fieldsCursor.getColumnIndex("field_name");
                // Looks up the column index on every row. The projection in onCreateLoader
                // guarantees field_name is present.
                String fieldName = fieldsCursor.getString(fieldNameIndex);
                selectionArgs[2] = fieldName;

                Cursor filtersCursor = getActivity().getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);

                // A positive number means we found a matching filter
                if (filtersCursor != null && filtersCursor.getCount() > 0) {
                    doesExist = true;
                    filtersCursor.close();
                    return doesExist;
                } else if (filtersCursor != null) {
                    filtersCursor.close();
                }

                fieldsCursor.moveToNext();
            }

            return doesExist;
        }
        // Defaults to false, if the fields are null or if there are no filterable fields
        return false;
    }

    /**
     *
     * Implementation of the OnCloseListener and OnQueryTextListener
     */
    @Override
    public boolean onClose() {
        // Don't care about this
        return false;
    }

    /**
     * Submitting only drops focus and logs the search. Whitespace-only queries are not logged, and
     * filtering has already happened in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Make sure to clear the focus on the SearchView (which also hides the Keyboard)
        mSearchView.clearFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            // Log query on submit
            CFPLocalytics.logLocalyticsCompanyListSearch(query);
        }

        return true;
    }

    /**
     * Only the page on screen restarts with the new text. Other pages pick it up in
     * onPageSelected. The page's result is returned, and true when no page is cached yet.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        boolean result = true;

        CompanyListFragment fragment = (CompanyListFragment) mCompanyListPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            result = fragment.restartLoadersWithQueryText(newText);
        }

        return result;
    }
}
