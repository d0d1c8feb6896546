/*
 * Lists the active apps from the server content provider in a searchable list and records the one
 * the user picks. A CursorLoader queries the mobile-apps URI with a fixed filter, plus an optional
 * name filter taken from the search view. Each change to the search text restarts that loader, and
 * the finished cursor is swapped into a SimpleCursorAdapter. The search item goes into the parent
 * dialog's toolbar when the fragment sits inside a DialogFragment, and into the activity options
 * menu otherwise. A row click reads that row again, stores the choice in shared preferences,
 * starts a data fetch and reports analytics, then closes the dialog or opens the fair list.
 */
package com.draravan.cfpapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.activities.fairlist.UpdateFairListEvent;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own loader callback and search listener, so both the loader and the search view call
 * back into this instance.
 */
public final class AppListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Starts with no cursor; onLoadFinished and onLoaderReset swap the loader's cursor in and out.
     */
    private SimpleCursorAdapter mAppsCursorAdapter;

    /**
     * One id is shared by initLoader and restartLoader, so a new search replaces the running query
     * instead of adding a second loader.
     */
    private static final int sAppListCursorLoaderID = 1;

    /**
     * Set in onActivityCreated; both the loader and the row lookup in onListItemClick query this
     * URI.
     */
    private Uri contentUri;

    private MenuItem mSearchMenuItem;

    private CFPSearchView mSearchView;

    /**
     * Written with an empty string in onActivityCreated, with new text in onQueryTextChange, and
     * by onCreateLoader, which strips double quotes from it.
     */
    private String mCurFilter;

    /**
     * Both the list query and the row lookup use these columns; onListItemClick reads short_name,
     * app_id and name from the result by column name.
     */
    private String[] mProjection = {
            "_id",
            "name",
            "short_name",
            "is_active",
            "has_active_fairs",
            "employer_visible",
            "app_id",
            "fair_list_screen_title"
    };

    /**
     * Only the name column is shown, mapped position by position onto the view ids in
     * mAppsListItems.
     */
    private String[] mColumns = {"name"};

    protected int[] mAppsListItems = {R.id.listText};
    /**
     * Each flag is compared with the quoted string true, so a row is listed only when all three
     * match; onCreateLoader may append a name condition.
     */
    protected String mAppsSelectionClause = "is_active = \"true\" AND has_active_fairs = \"true\" AND employer_visible = \"true\"";
    protected String mAppsSortOrder = "name ASC";

    private final String TAG = "APP_LIST_FRAGMENT";

    public AppListFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Create empty adapter we will use to display the loaded data.
        // We pass null for the cursor, because it will be set using the loader
        contentUri = Server.Mobile_Apps.CONTENT_URI;
        // Joins or creates the loader with this fragment as its callbacks; its cursor reaches the
        // adapter through onLoadFinished.
        getLoaderManager().initLoader(sAppListCursorLoaderID, null, this);
        mAppsCursorAdapter = new SimpleCursorAdapter(
                getActivity(),                // context
                R.layout.single_line_list_item,    // ListView row layout
                null,                    // cursor (set to null)
                mColumns,        // Cursor column to display
                mAppsListItems,    // The View to display the column in
                0                        // flags
        );

        // Keep focus on the list rows instead of their child views
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        //Clear search filter
        mCurFilter = "";
        setListAdapter(mAppsCursorAdapter);

        // The search item is built here only inside a dialog, because onCreateView turns the
        // options menu off in that case.
        if (getParentFragment() instanceof DialogFragment) {
            this.setupToolbarMenuForAppListDialog();
        }
    }

    /**
     * Builds the search item in the parent dialog's toolbar, so the dialog's view must already
     * exist; the dialog adds this fragment from its own onViewCreated.
     */
    public void setupToolbarMenuForAppListDialog() {
        Toolbar toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.appListToolBar);
        toolbar.inflateMenu(R.menu.app_list_menu);
        Menu menu = toolbar.getMenu();

        // Color Overrides
        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);

        // Added with no id, so its id is 0; the dialog's back handling looks it up by that id to
        // collapse the search first.
        mSearchMenuItem = menu.add("Search");
        // Before Lollipop the platform cannot inflate vector drawables, so the support
        // VectorDrawableCompat loads the icon; on both paths the icon is tinted with the action
        // bar text colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconDrawable);
        }
        // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the search view;
        // onListItemClick collapses it again.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // To define the search field view
        mSearchView = new CFPSearchView(getActivity());

        mSearchView.setOnQueryTextListener(this);

        // To setup SearchView
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, getString(R.string.search_fairs));
        mSearchMenuItem.setActionView(mSearchView);
    }


    @Override
    public boolean onQueryTextChange(String newFilter) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.

        if (mCurFilter != null && newFilter != null && !mCurFilter.equals(newFilter)) {
            // The loader restarts only when the text really changes; for example, typing tech
            // makes onCreateLoader add name Like "%tech%" to the selection.
            mCurFilter = newFilter;
            getLoaderManager().restartLoader(sAppListCursorLoaderID, null, this);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Clearing the text reports an empty filter to onQueryTextChange, which restarts the
        // loader with only the base selection.
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }

    // Called to draw the View for the Fragment.
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inside a dialog the search item lives in the dialog's toolbar, not in the activity menu.
        setHasOptionsMenu(!(getParentFragment() instanceof DialogFragment));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus to hide the keyboard; the filtering has already happened on
        // each text change.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Builds the search item the same way as setupToolbarMenuForAppListDialog, but in the
        // activity menu, with the toolbar found in the activity and the organisations hint.
        mSearchMenuItem = menu.add("Search");

        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconDrawable);
        }
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.appListToolBar);

        // To define the search field view
        mSearchView = new CFPSearchView(getActivity());

        mSearchView.setOnQueryTextListener(this);

        // To setup SearchView
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, getString(R.string.search_organizations));

        mSearchMenuItem.setActionView(mSearchView);

    }

    // Called when a list item is clicked
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Reads the clicked row again from the provider by its _id, matched through a bound
        // argument.
        Cursor cursor = getActivity().getContentResolver().query(
                contentUri,
                mProjection,
                "_id = ?",
                new String[]{String.valueOf(id)},
                null
        );
        // Collapses the search before the dialog closes or the next screen opens.
        mSearchMenuItem.collapseActionView();

        // An empty result skips every step below, and the cursor is just closed.
        if (cursor.moveToFirst()) {
            int shortNameColumn = cursor.getColumnIndex("short_name");
            final String shortName = cursor.getString(shortNameColumn);
            int appIdColumn = cursor.getColumnIndex("app_id");
            int appId = cursor.getInt(appIdColumn);
            int fullNameColumn = cursor.getColumnIndex("name");
            String fullName = cursor.getString(fullNameColumn);
            // These keys record that an app is chosen and which one; commit writes them
            // synchronously before the data request starts.
            SharedPreferences spMain = v.getContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            SharedPreferences.Editor e = spMain.edit();
            e.putBoolean("appSelected", true);
            e.putString("selectedAppShortName", shortName);
            e.putString("selectedAppFullName", fullName);
            // The school sub-path is set from the short name ahead of the data request below.
            ServerPathGen.setSchoolSubPath(shortName);
            e.putInt("selectedAppID", appId);
            e.commit();
            DraraVan.setAppNeedsUpdateDisplayed(false);
            // Request any data that isnt already present
            ServerContentProvider.getData(true, null);

            // Tags this device for the chosen app's push messages; for example, app_id 42 gives
            // the tag MOBILE_APP_42.
            OneSignal.sendTag("MOBILE_APP_" + appId, "TRUE");

            // Get the tracker variable from Career Fair Plus
            Tracker tracker = ((DraraVan) getActivity().getApplication()).getDefaultTracker();

            // A new session is started first, then a screen view carries the full name as custom
            // dimension 1.
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, fullName).build());
            // No fair is chosen yet, so a short name abc gives the dimension abc : No Fair.
            String customDimension = shortName + " : No Fair";
            CFPLocalytics.setLocalyticsCustomDimension(customDimension, getContext(), TAG, true);
            // In a dialog the list is closed and an event tells subscribers to refresh the fair
            // list; otherwise FairListActivity starts with update set to true.
            if (getParentFragment() instanceof DialogFragment) {
                ((DialogFragment) getParentFragment()).dismiss();
                EventBus.getDefault().post(new UpdateFairListEvent());
            } else {
                Intent fairListActivityIntent = new Intent(v.getContext(), FairListActivity.class);
                fairListActivityIntent.putExtra("update", true);
                v.getContext().startActivity(fairListActivityIntent);
            }
        }
        // Closed on both paths, since this cursor comes from a direct query and no loader manages
        // it.
        cursor.close();
    }

    /**
     * A cancellable notice whose OK and cancel handlers do nothing, so either action only closes
     * it.
     */
    private void showEmptyListDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage("Data may still be downloading. Please try again in 30 seconds");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }
        );
        builder.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Double quotes are removed because the filter sits inside a double-quoted LIKE pattern;
        // for example, a"b becomes ab and the clause ends in name Like "%ab%".
        String finalSearchSelectionClause = null;
        if (mCurFilter != null && !mCurFilter.isEmpty()) {
            mCurFilter = mCurFilter.replaceAll("\"", "");
            finalSearchSelectionClause = mAppsSelectionClause + " AND name Like \"%" + mCurFilter + "%\"";
        } else {
            finalSearchSelectionClause = mAppsSelectionClause;
        }

        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),                    // context
                contentUri,                        // URI
                mProjection,                // projection fields
                finalSearchSelectionClause,    // the selection criteria
                null,                        // the selection args
                mAppsSortOrder                // the sort order
        );
        // No selection args are passed, so the filter text travels only inside the clause string.
        return cursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns the cursors it delivers and
        // closes them.
        mAppsCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the reference stops the adapter from using a cursor the loader is about to
        // close.
        mAppsCursorAdapter.swapCursor(null);
    }
}
