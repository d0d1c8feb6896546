/*
 * Shows the maps of the fair chosen in shared preferences as one tab of the app's navigation. On
 * view creation it queries the content provider for the fair's active attending days and maps. It
 * then shows a day spinner toolbar when there are at least two days, and either a tabbed pager of
 * map fragments, a single map fragment or a default image. mMapIDSToTabPositions, mDaysArrayList
 * and mDay are filled in onViewCreated and must exist before onResume reads them. onResume
 * restores the map and day saved by onPause, then applies a company location passed in the
 * activity's intent, then recolours the tabs and spinner.
 */
package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.DisplayTipsInterface;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Tab of the navigation that hosts the fair maps; it is its own day spinner listener and shows a
 * one-time screen tip.
 */
public class MapDashFragment extends NavTabFragment implements
        AdapterView.OnItemSelectedListener,
        DisplayTipsInterface
{
    private static final String TAG = "MAP_DASH_FRAGMENT";
    public static final String BACKSTACK_NAME = MapDashFragment.class.getName();
    /**
     * Matches the -1 that SparseArray.indexOfValue returns when nothing matches;
     * getSparseKeyForTabPosition also returns it when no map sits at a tab.
     */
    private static final int INVALID_TAB_POSITION_KEY = -1;
    /**
     * Default for map ID lookups in mMapIDSToTabPositions and for the "map_app_id" extra; stored
     * values are tab positions from 0 up, so a real hit never equals it.
     */
    private static final int INVALID_MAP_ID = -1;
    private static final String SINGLE_MAP_FRAGMENT_TAG = "SINGLE_MAP_FRAGMENT_TAG";
    private static final String DEFAULT_TAB_NAME = "MAPS";

    /**
     * Read from the "selectedFairID" preference with 0 as default; it must be set before getDays,
     * getMapInfo and handleStartingDay, which pass it as a query argument.
     */
    private Integer mCurrentFairID;
    private int mNumberOfMaps;
    /**
     * Maps each map app_id to its row index in the query, which is also its tab position; a
     * duplicate app_id keeps only the later row's position.
     */
    private SparseArray<Integer> mMapIDSToTabPositions;
    /**
     * Set to true only in handleMultiMaps; it stays false for zero or one map and decides whether
     * onPause saves a map and whether intents switch tabs.
     */
    private boolean mIsMultiMap;
    /**
     * Spinner labels, prefixed by mDayDisplayName and a space when that name is non-empty; for
     * example a display name "Day" and value "Fri" give "Day Fri".
     */
    private ArrayList<String> mDaysArrayList;

    /**
     * Holds the text "true" or "false" and is handed to the map fragments as a string;
     * handleStartingDay can reset it to "false".
     */
    private String mIsMultiDay;
    private boolean mShowFavorites = true;
    /**
     * Bare day value without the display-name prefix; handleStartingDay replaces this default with
     * the first day row's value, or "" when there is none.
     */
    private String mDay = "Day 1";
    private String mDayDisplayName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds the day toolbar, tabs, pager, frame layout, shadow and default image
        // that the rest of this class finds by ID.
        View rootView = inflater.inflate(R.layout.activity_fair_plan, container, false);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mCurrentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);

        // Days are used only when the day field is active and the fair is multi-day; otherwise the
        // list is empty, so label lookups such as isDayValid return false.
        if (FieldsAccessor.getInstance().fieldIsActive("day_attending")
                && ActiveFairAccessor.getInstance().getIsMultiDay())
        {
            mIsMultiDay = "true";
            mDaysArrayList = getDays();
        }
        else
        {
            mIsMultiDay = "false";
            mDaysArrayList = new ArrayList<>();
        }

        // With fewer than two days the toolbar is hidden, which also means onStart attaches no
        // listener and onPause saves no day.
        if (mIsMultiDay.equals("true") && mDaysArrayList.size() > 1)
        {
            // mDay takes the first active day's raw value, without the display-name prefix that
            // the spinner labels carry.
            mDay = handleStartingDay();
            Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
            dayToolbar.setVisibility(View.VISIBLE);
            setupDaySpinner();
        }
        else
        {
            Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
            dayToolbar.setVisibility(View.GONE);
        }

        // getMapInfo must run here because it fills mMapIDSToTabPositions, which handlePersistence
        // and the intent checks read in onResume.
        ArrayList<MapInfo> mapInfos = getMapInfo();
        mNumberOfMaps = mapInfos.size();

        handleMapCases(mNumberOfMaps, mapInfos);
    }

    @Override
    public void updateDrawablesColors()
    {
        // getView is null before the view exists or after it is destroyed, so colours are updated
        // only while a view is present.
        if(getView() != null)
        {
            updateTabLayoutColors();
            updateSpinnerColors();
        }
    }

    private void updateSpinnerColors()
    {
        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
        // Only the visible toolbar is recoloured, because the spinner is set up only when there
        // are several days.
        if (dayToolbar.getVisibility() == View.VISIBLE)
        {
            ColorOverrides colorOverrides = ColorOverrides.getInstance();

            int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
            dayToolbar.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));

            AppCompatSpinner daySpinner = (AppCompatSpinner) dayToolbar.findViewById(R.id.daySpinner);

            Drawable drawable = daySpinner.getBackground();
            // The background is wrapped and mutated before tinting so the tint stays on this
            // spinner's own drawable copy.
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, actionBarTextColor);

            daySpinner.setBackgroundDrawable(drawable);
            // The text colour is set through the support tint list and mode and again as a
            // SRC_ATOP colour filter on the current background.
            daySpinner.setSupportBackgroundTintList(ColorStateList.valueOf(actionBarTextColor));
            daySpinner.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            daySpinner.getBackground().setColorFilter(actionBarTextColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void setupDaySpinner()
    {
        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
        populateDaySpinner(dayToolbar);
    }

    private void populateDaySpinner(Toolbar dayToolbar)
    {
        // Set items
        Spinner daySpinner = (Spinner) dayToolbar.findViewById(R.id.daySpinner);
        // The adapter is backed by mDaysArrayList itself, so spinner positions equal list indices;
        // handlePersistence and intentCompanyHasValidDay rely on this when they call indexOf.
        ArrayAdapter<String> dayAdapter =
                new ArrayAdapter<>(getContext(),
                        R.layout.day_spinner_item,
                        mDaysArrayList);

        dayAdapter.setDropDownViewResource(R.layout.day_dropdown_item_1line);

        daySpinner.setAdapter(dayAdapter);

        // Each item view added to the spinner gets the action-bar text colour; the cast requires
        // day_spinner_item to inflate a TextView.
        daySpinner.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View view)
            {
                if (parent != null)
                {
                    ((TextView) view).setTextColor(ColorOverrides.getInstance().getColor(R.color.actionbar_text_color));
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
            }
        });
    }

    /**
     * Builds the spinner labels from the active day_attending filter rows of the current fair, in
     * the provider's order; as a side effect it resets mDayDisplayName, which later prefix
     * stripping depends on.
     */
    private ArrayList<String> getDays()
    {
        ArrayList<String> days = new ArrayList<>();
        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();

        mDayDisplayName = "";
        if (fieldsAccessor.fieldIsActive("day_attending"))
        {
            mDayDisplayName = fieldsAccessor.getFieldDisplayName("day_attending");
        }

        String[] daysProjection = new String[]{"_id", "field_name", "value"};
        String daysSelectionClause = "fair_id = ? AND field_name = ? AND is_active = ?";
        String[] daysSelectionArgs = new String[]{mCurrentFairID.toString(), "day_attending", "true"};
        Cursor daysCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI, daysProjection, daysSelectionClause, daysSelectionArgs, null);

        if (daysCursor != null)
        {
            int dayIndex = daysCursor.getColumnIndex("value");

            String dayString;

            // An empty cursor fails moveToFirst and leaves the list empty; otherwise the loop
            // reads exactly getCount rows.
            if (daysCursor.moveToFirst())
            {
                for (int i = 0; i < daysCursor.getCount(); i++) {
                    dayString = daysCursor.getString(dayIndex);

                    // Append Display Name if Exists
                    if (!TextUtils.isEmpty(mDayDisplayName))
                    {
                        // For example, "Day" and "Sat" become "Day Sat"; with an empty display
                        // name the bare value is kept.
                        dayString = mDayDisplayName + " " + dayString;
                    }

                    days.add(dayString);
                    daysCursor.moveToNext();
                }
            }

            daysCursor.close();
        }

        return days;
    }

    private void handleMapCases(int numberOfMaps, ArrayList<MapInfo> mapInfos)
    {
        ImageView defaultImage = (ImageView) getView().findViewById(R.id.fairPlanDefaultImageView);
        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);

        // Several maps get a tabbed pager, one map gets a single fragment, and zero maps get the
        // default image.
        if (numberOfMaps > 1)
        {
            handleMultiMaps(mapInfos, mDay);
        }
        else if (numberOfMaps == 1)
        {
            handleFragmentTransaction(mapInfos);
        }
        else if (numberOfMaps == 0)
        {
            // With no maps the day toolbar is hidden even when the fair has several days.
            defaultImage.setVisibility(View.VISIBLE);
            dayToolbar.setVisibility(View.GONE);
        }
    }

    private void handleFragmentTransaction(ArrayList<MapInfo> mapInfos) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        // Looks the fragment up by tag so one already held by the child fragment manager is reused
        // instead of added twice.
        MapFragment singleMap = (MapFragment) fragmentManager.findFragmentByTag(SINGLE_MAP_FRAGMENT_TAG);
        if (singleMap == null)
        {
            // Only the first map's ID is used, with the current day and multi-day flag.
            singleMap = MapFragment.newInstance(mapInfos.get(0).getmMapID(), false, mDay, mIsMultiDay);
            fragmentTransaction.add(R.id.fairPlanFrameLayout, singleMap, SINGLE_MAP_FRAGMENT_TAG);
        }
        else
        {
            fragmentTransaction.replace(R.id.fairPlanFrameLayout, singleMap, SINGLE_MAP_FRAGMENT_TAG);
        }

        fragmentTransaction.commit();
        // Running the pending transaction at once makes the fragment findable by tag in
        // onItemSelected without waiting for the asynchronous commit.
        fragmentManager.executePendingTransactions();
    }

    private void handleMultiMaps(ArrayList<MapInfo> mapInfos, String day)
    {
        final MapFragmentPagerAdapter mapFragmentPagerAdapter;
        // The adapter receives the starting day and multi-day flag for the pages it creates.
        mapFragmentPagerAdapter = new MapFragmentPagerAdapter(getChildFragmentManager(), mapInfos, day, mIsMultiDay);

        final MapViewPager viewPager = (MapViewPager) getView().findViewById(R.id.mapViewPager);
        viewPager.setAdapter(mapFragmentPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // When a page is shown, the current favourites flag and, for multi-day fairs, the
            // current day are pushed to its fragment, so a page created earlier catches up with a
            // day picked on another tab; nothing is pushed when the adapter returns null.
            @Override
            public void onPageSelected(int position) {
                MapViewPager.setIsSwipeEnabled(true);
                if (((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position) != null)
                {
                    ((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position).toggleFavorites(mShowFavorites);

                    if (mIsMultiDay.equals("true"))
                    {
                        ((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position).changeDay(mDay);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.mapTabs);
        tabLayout.setVisibility(View.VISIBLE);
        // setupWithViewPager creates one tab per pager page and keeps tab selection and paging in
        // step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        updateTabLayoutColors();

        mIsMultiMap = true;
    }

    /**
     * Needs a created view; the null check covers a layout without the tab layout.
     */
    public void updateTabLayoutColors()
    {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.mapTabs);
        if (tabLayout != null)
        {
            tabLayout.setBackgroundColor(actionBarBackgroundColor);
            // Selected and unselected tabs share one text colour, so only the indicator marks the
            // selection.
            tabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
            tabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
        }
    }

    /*
    Retrieves map names and app ID's from MAPS table in DB
     */
    protected ArrayList<MapInfo> getMapInfo()
    {
        ArrayList<MapInfo> mapInfosArrayList = new ArrayList<>();
        // The map is rebuilt on every call, so IDs from an earlier query do not remain.
        mMapIDSToTabPositions = new SparseArray<>();

        String[] projection = {"name", "app_id"};
        String selectionClause = "is_active = ? AND fair_id = ?";
        String[] selectionArgs = {"true", mCurrentFairID.toString()};
        Cursor mapCursor = getActivity().getContentResolver().query(Server.Maps.CONTENT_URI,
                projection, selectionClause, selectionArgs, null);

        if(mapCursor != null)
        {
            // The result of moveToFirst is not checked; the loop is bounded by getCount, so an
            // empty cursor reads no rows.
            mapCursor.moveToFirst();
            for (int i = 0; i < mapCursor.getCount(); i++) {
                int mapNameIndex = mapCursor.getColumnIndex("name");
                int mapIDIndex = mapCursor.getColumnIndex("app_id");
                String mapName = mapCursor.getString(mapNameIndex);
                int mapID = mapCursor.getInt(mapIDIndex);
                MapInfo mapInfo = new MapInfo(mapName, mapID);
                mapInfosArrayList.add(mapInfo);

                // For example, rows with app_ids 12 and 7 give {12→0, 7→1}.
                mMapIDSToTabPositions.put(mapID, i);
                mapCursor.moveToNext();
            }
            mapCursor.close();
        }

        return mapInfosArrayList;
    }

    /**
     * Reverse lookup from tab position to map ID; with {12→0, 7→1}, position 1 gives value index 1
     * and key 7, and an absent position returns -1.
     */
    private int getSparseKeyForTabPosition(SparseArray<Integer> sparseArray, int index)
    {
        int key = INVALID_TAB_POSITION_KEY;
        int indexOfValue = sparseArray.indexOfValue(index);

        if (indexOfValue != INVALID_TAB_POSITION_KEY)
            key = sparseArray.keyAt(indexOfValue);

        return key;
    }

    @Override
    public void onResume()
    {
        // The saved state is restored first, so a company location in the intent can then override
        // the saved map and day before the colours are applied.
        super.onResume();
        handlePersistence();
        handleStartingIntent();
        updateDrawablesColors();
    }

    @Override
    public void displayTips()
    {
        // The tip is shown only when there is at least one map, and the flag is written as false
        // before the dialog opens, so it appears once per preferences store.
        if(mNumberOfMaps >= 1) {
            SharedPreferences sharedPrefs =
                    getActivity().getSharedPreferences(DraraVan.getSP(),
                            Context.MODE_PRIVATE);

            Boolean firstTimeInScreen = sharedPrefs.getBoolean("firstTimeFloorPlan", true);

            if (firstTimeInScreen) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("firstTimeFloorPlan", false);
                editor.commit();
                FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog
                        = new FirstTimeScreenTipDialogFragment();
                String messageText;

                if (BuildConfig.EMPLOYER_APP)
                    messageText = getString(R.string.first_time_floor_plan_recon);
                else
                    messageText = getString(R.string.first_time_floor_plan);

                TitleOverrides titleOverrides = TitleOverrides.getInstance();
                String replacementTextEmployer = titleOverrides.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
                String replacementTextFloorPlan = titleOverrides.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();
                // The placeholders are replaced with the lowercased override titles for employer
                // and floor plan.
                messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer).replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);
                Bundle args = new Bundle();
                args.putString("messageText", messageText);
                args.putString("buttonText", "That's useful");

                firstTimeScreenTipDialog.setArguments(args);
                // The dialog goes to the activity's fragment manager, not to this fragment's child
                // manager.
                firstTimeScreenTipDialog.show(getActivity().getSupportFragmentManager(), "SCREEN_TIP_COMP_DETAILS");
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    private void handlePersistence()
    {
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(),
                Context.MODE_PRIVATE);

        MapViewPager viewPager = (MapViewPager) getView().findViewById(R.id.mapViewPager);
        // Defaults are map ID 0, an empty day and favourites shown.
        int selectedMap = sp.getInt("SP_MAP_SELECTED_MAP", 0);
        String selectedDay = sp.getString("SP_MAP_SELECTED_DAY", "");
        Boolean isFavorites = sp.getBoolean("SP_MAP_FAVORITE_STATUS", true);

        // The stored day and favourites flag are handed to MapViewPager's static state before any
        // validity check.
        MapViewPager.setCurrentDay(selectedDay);
        MapViewPager.setShowFavorites(isFavorites);

        // The saved day is applied only when it differs, neither value is empty and it is one of
        // this fair's labels; for example, mDay "Fri" with a saved "Sat" that is listed sets mDay
        // to "Sat" and moves the spinner.
        if (!mDay.equals(selectedDay) && !mDay.equals("") && !selectedDay.equals("") && isDayValid(selectedDay))
        {
            mDay = selectedDay;
            Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
            if (FieldsAccessor.getInstance().fieldIsActive("day_attending"))
            {
                // The label is rebuilt with the display-name prefix so it matches the entries
                // produced by getDays.
                daySpinner.setSelection(mDaysArrayList.indexOf(mDayDisplayName + " " + mDay));
            }
            else
            {
                daySpinner.setSelection(mDaysArrayList.indexOf(mDay));
            }
        }

        // The default lookup avoids unboxing a null for an ID that is not among this fair's maps;
        // only a known ID moves the pager.
        if (mMapIDSToTabPositions.get(selectedMap, INVALID_MAP_ID) != INVALID_MAP_ID) {
            int selectedTabIndex = mMapIDSToTabPositions.get(selectedMap);
            if (viewPager != null)
                viewPager.setCurrentItem(selectedTabIndex);
        }
    }

    /**
     * An intent with a "name" extra asks for a company's location; because of short-circuit
     * evaluation, the day check, which changes mDay and the spinner, runs only after the booth and
     * map checks pass.
     */
    private void handleStartingIntent() {
        Intent startingIntent = getActivity().getIntent();
        if (startingIntent.hasExtra("name"))
        {
            if (intentCompanyHasValidBooth(startingIntent) && intentCompanyHasValidMap(startingIntent) && intentCompanyHasValidDay(startingIntent))
            {
                int map_id = startingIntent.getIntExtra("map_app_id", INVALID_MAP_ID);
                // With a single map there is no tab to switch, so nothing more happens here.
                if (mIsMultiMap)
                {
                    handleMapSelection(startingIntent, map_id);
                    MapViewPager.setMapFromIntent(map_id);
                }
            }
            else
            {
                // On any failed check a toast is shown, MapViewPager's intent map is set to 0 and
                // the intent goes to Utils.clearIntent.
                displayEmployerTitleNotFoundToast();
                MapViewPager.setMapFromIntent(0);
                Utils.clearIntent(startingIntent);

            }
        }
    }

    /**
     * Returns the company day equal, ignoring case, to MapViewPager's current day, or else the
     * first one; for example, {"Fri","Sat"} with current "sat" gives "Sat".
     */
    private String checkIfCompanyIntentDayIsSaved(String[] companyDays)
    {
        String currentDay = MapViewPager.getCurrentDay();

        for(String s : companyDays)
        {
            if(currentDay.equalsIgnoreCase(s))
            {
                return s;
            }
        }
        // If it does not match return the first company day.
        return companyDays[0];
    }

    /**
     * A booth is valid when name, x1 and y1 are present and neither coordinate is the literal text
     * "null".
     */
    private boolean intentCompanyHasValidBooth(Intent startingIntent)
    {
        boolean isBoothValid = false;
        if (startingIntent.hasExtra("name") && startingIntent.hasExtra("x1")
                && startingIntent.hasExtra("y1")
                && !startingIntent.getStringExtra("x1").equals("null")
                && !startingIntent.getStringExtra("y1").equals("null"))
        {
            isBoothValid = true;
        }

        return isBoothValid;
    }

    /**
     * && binds tighter than ||: the map is valid if the intent carries a map ID other than -1, or
     * if this is not a multi-map view and at least one map was loaded.
     */
    private boolean intentCompanyHasValidMap(Intent startingIntent)
    {
        boolean isMapValid = false;

        if (startingIntent.hasExtra("map_app_id") && startingIntent.getIntExtra("map_app_id", INVALID_MAP_ID) != INVALID_MAP_ID
                || !mIsMultiMap && mMapIDSToTabPositions.size() != 0)
        {
            isMapValid = true;
        }

        return isMapValid;
    }

    /**
     * For multi-day fairs, the intent's comma-separated days are resolved to one spinner label
     * that must be in mDaysArrayList, and a match changes mDay and the spinner; a single-day fair
     * always passes.
     */
    private boolean intentCompanyHasValidDay(Intent startingIntent)
    {
        boolean isDayValid = false;

        if(mIsMultiDay.equals("true"))
        {
            if (startingIntent.hasExtra("day_attending") &&
                    !startingIntent.getStringExtra("day_attending").equals("")
                    && !mDay.equals(""))
            {
                String companyIntentDay;
                if (FieldsAccessor.getInstance().fieldIsActive("day_attending"))
                {
                    companyIntentDay = mDayDisplayName + " " + checkIfCompanyIntentDayIsSaved(startingIntent.getStringExtra("day_attending").split(","));
                }
                else
                {
                    companyIntentDay = checkIfCompanyIntentDayIsSaved(startingIntent.getStringExtra("day_attending").split(","));
                }

                if(mDaysArrayList.contains(companyIntentDay))
                {
                    // The prefix is stripped to get the bare day; for example, "Day Sat" becomes
                    // "Sat". replaceFirst reads its first argument as a regular expression.
                    mDay = companyIntentDay.replaceFirst(mDayDisplayName + " ", "");
                    MapViewPager.setCurrentDay(mDay);
                    Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
                    if (FieldsAccessor.getInstance().fieldIsActive("day_attending"))
                    {
                        daySpinner.setSelection(mDaysArrayList.indexOf(companyIntentDay));
                    }
                    else
                    {
                        daySpinner.setSelection(mDaysArrayList.indexOf(companyIntentDay));
                    }
                    isDayValid = true;
                }
            }
        }
        else if(mIsMultiDay.equals("false"))
        {
            // Records on the activity's intent that the selected fair is single-day.
            startingIntent.putExtra("selectedFairIsMultiDay", "false");
            isDayValid = true;
        }

        return isDayValid;
    }

    private void displayEmployerTitleNotFoundToast()
    {
        // The message uses the overridden title of the company list, followed by " location not
        // found."
        String employersTitle = TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name);
        String employersTitleNotFoundText = employersTitle + " location not found.";

            Toast newToast = Toast.makeText(getActivity(), employersTitleNotFoundText, Toast.LENGTH_SHORT);
            newToast.setGravity(Gravity.CENTER, 0, 0);
            newToast.show();
    }

    private void handleMapSelection(Intent startingIntent, int map_id)
    {
        final MapViewPager viewPager = (MapViewPager) getView().findViewById(R.id.mapViewPager);

        // The tab switches only for a map ID among this fair's maps, and only when the intent
        // names a day or the fair is single-day.
        if (mMapIDSToTabPositions.get(map_id, INVALID_MAP_ID) != INVALID_MAP_ID &&
                (!TextUtils.isEmpty(startingIntent.getStringExtra("day_attending"))
                        || mIsMultiDay.equals("false")))
        {
            viewPager.setCurrentItem(mMapIDSToTabPositions.get(map_id));
            MapViewPager.setMapFromIntent(map_id);
        }
    }

    /**
     * Returns the value of the first active day row for the current fair, or "" when there is
     * none.
     */
    private String handleStartingDay()
    {
        String startingDay = "";

        String[] daysProjection = new String[]{"_id", "field_name", "value"};
        String daysSelectionClause = "fair_id = ? AND field_name = ? AND is_active = \"true\" ";
        String[] daysSelectionArgs = new String[]{mCurrentFairID.toString(), "day_attending"};
        Cursor daysCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI, daysProjection, daysSelectionClause, daysSelectionArgs, null);

        if (daysCursor != null)
        {
            int dayIndex = daysCursor.getColumnIndex("value");

            // Zero rows mark the fair as single-day, which later intent checks and map fragments
            // see.
            if (daysCursor.getCount() == 0)
            {
                mIsMultiDay = "false";
            }

            if (daysCursor.moveToFirst())
            {
                startingDay = daysCursor.getString(dayIndex);
                daysCursor.close();
            }
            else
            {
                daysCursor.close();
            }
        }
        return startingDay;
    }

    /**
     * Builds the label the same way the spinner entries are built and checks membership; a null
     * list gives false.
     */
    public boolean isDayValid(String day)
    {
        String dayWithDisplayName;
        if (FieldsAccessor.getInstance().fieldIsActive("day_attending"))
        {
            dayWithDisplayName = mDayDisplayName + " " + day;
        }
        else
        {
            dayWithDisplayName = day;
        }

        return mDaysArrayList != null && mDaysArrayList.contains(dayWithDisplayName);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The action-bar shadow is raised above the map content, and the frame is invalidated so
        // it redraws.
        final View actionBarShadow = getView().findViewById(R.id.fairPlanActionBarShadow);
        actionBarShadow.bringToFront();
        FrameLayout fairPlanFrameLayout = (FrameLayout) getView().findViewById(R.id.fairPlanFrameLayout);
        fairPlanFrameLayout.invalidate();

        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
        // The listener is active only between onStart and onStop, and only when the day toolbar is
        // shown.
        if (dayToolbar.getVisibility() == View.VISIBLE)
        {
            Spinner daySpinner = (Spinner) dayToolbar.findViewById(R.id.daySpinner);
            daySpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);
        if (dayToolbar.getVisibility() == View.VISIBLE)
        {
            Spinner daySpinner = (Spinner) dayToolbar.findViewById(R.id.daySpinner);
            daySpinner.setOnItemSelectedListener(null);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MapViewPager viewPager = (MapViewPager) getView().findViewById(R.id.mapViewPager);
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(DraraVan.getSP(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Toolbar dayToolbar = (Toolbar) getView().findViewById(R.id.dayToolbar);

        if (mIsMultiMap)
        {
            // Saves the map ID of the current tab; for example, tab 1 with {12→0, 7→1} saves 7,
            // and an unmatched tab saves -1, which handlePersistence then ignores.
            editor.putInt("SP_MAP_SELECTED_MAP",
                    getSparseKeyForTabPosition(mMapIDSToTabPositions, viewPager.getCurrentItem()));
        }

        // The day is saved only while the day toolbar is visible; the favourites flag is not
        // written here.
        if (dayToolbar.getVisibility() == View.VISIBLE)
        {
            editor.putString("SP_MAP_SELECTED_DAY", mDay);
        }

        // commit writes synchronously, so the values are stored before the fragment resumes again.
        editor.commit();
    }

    @Override
    public void handleSelection()
    {
        /*
        Map selection does not require anything extra.
         */
    }

    @Override
    public Drawable getIcon() {
        // Below Lollipop the vector icon is loaded through VectorDrawableCompat; newer platforms
        // inflate vector drawables natively.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return VectorDrawableCompat.create(getResources(), R.drawable.ic_map_white_24dp, null);

        return getResources().getDrawable(R.drawable.ic_map_white_24dp);
    }

    @Override
    public String getTabName() {
        return DEFAULT_TAB_NAME;
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void updateTitleTextViews()
    {
    }

    @Override
    public void logLocalyticsEvents()
    {
        // Both analytics services log the screen under the same name, "Fair Map".
        CFPLocalytics.logLocalyticsScreenViewed("Fair Map", true);
        sendGoogleAnalytics();
    }

    private void sendGoogleAnalytics()
    {
        Tracker t = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
        t.setScreenName("Fair Map");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The spinner can report a null view, and then no day is changed.
        if(view != null)
        {
            TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.mapTabs);
            MapViewPager viewPager = (MapViewPager) getView().findViewById(R.id.mapViewPager);
            if (FieldsAccessor.getInstance().fieldIsActive("day_attending"))
            {
                // Strips the display-name prefix from the chosen label, so "Day Fri" becomes
                // "Fri".
                mDay = ((TextView) view).getText().toString().replaceFirst(mDayDisplayName + " ", "");
            }
            else
            {
                mDay = ((TextView) view).getText().toString();
            }

            if (mIsMultiMap)
            {
                // The fragment shown under the selected tab receives the day; if the adapter has
                // not registered one there, nothing is sent.
                if (((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(tabLayout.getSelectedTabPosition()) != null)
                {
                    ((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(tabLayout.getSelectedTabPosition()).changeDay(mDay);
                }
            }
            else
            {
                // The single map is found by tag; it is null when the fair has no maps.
                MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag(SINGLE_MAP_FRAGMENT_TAG);
                if (mapFragment != null)
                {
                    mapFragment.changeDay(mDay);
                }
            }

            // MapViewPager's static current day is updated so checkIfCompanyIntentDayIsSaved
            // compares against the chosen day.
            MapViewPager.setCurrentDay(mDay);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

}
