/*
 * A ListFragment fed by a CursorLoader over the fairs table, narrowed by the selectedAppID
 * preference, is_active "true" and, when typed, the search text. A change of search text and an
 * UpdateFairListEvent both restart the same loader, and the new cursor is swapped into a
 * SimpleCursorAdapter. The event is received only between onStart and onStop. A tap re-reads the
 * fair by _id, stores its app_id and is_multi_day in shared preferences, sets a Localytics custom
 * dimension, and then leaves this screen.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the chosen organization's active fairs (pref selectedAppID) and filters them by name as
 * the user types. When its parent is a DialogFragment it puts its search item in the parent's
 * toolbar and closes the dialog on a selection; otherwise it uses the options menu and finishes
 * FairListActivity. A selection opens MainNavigationActivity as a fresh task.
 */
public class FairListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    /**
     * Created with no cursor in onActivityCreated; the loader supplies and replaces its cursor.
     */
    private SimpleCursorAdapter mFairsCursorAdapter;

    /**
     * One id shared by initLoader and every restartLoader, so all calls address the same loader.
     */
    private static final int sFairListCursorLoaderID = 1;

    /**
     * Set when the search item is added, in the options menu or the dialog's toolbar, and
     * collapsed in onListItemClick.
     */
    private MenuItem mSearchMenuItem;

    private CFPSearchView mSearchView;

    /**
     * Starts empty so the first load is unfiltered; onQueryTextChange compares new text against
     * it.
     */
    private String mCurFilter = "";

    /**
     * app_id and is_multi_day are read on a tap; the adapter needs the _id column to give row ids.
     */
    private String[] mProjection = {
            "_id",
            "app_id",
            "name",
            "formatted_date",
            "is_multi_day"
    };

    /**
     * Paired by index with mFairListItems.
     */
    private String[] mColumns = {"name", "formatted_date"};

    /**
     * fairNameTextView shows name and fairDateTextView shows formatted_date.
     */
    private int[] mFairListItems = {R.id.fairNameTextView, R.id.fairDateTextView};
    /**
     * Fairs are listed by name, A to Z.
     */
    private String mFairsSortOrder = "name ASC";

    /**
     * Also passed to Localytics when the custom dimension is set.
     */
    private final String TAG = "FAIR_LIST_FRAGMENT";

    public FairListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a dialog the search item goes to the dialog's toolbar instead of the options menu.
        setHasOptionsMenu(!(getParentFragment() instanceof DialogFragment));
        // The default ListFragment view, with the list that setListAdapter fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Flags 0: the adapter does not watch the cursor itself, since the loader reloads on
        // changes.
        mFairsCursorAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.fair_list_item,
                null,
                mColumns,
                mFairListItems,
                0
        );
        setListAdapter(mFairsCursorAdapter);

        // initLoader reuses an existing loader with this id instead of querying again.
        getLoaderManager().initLoader(sFairListCursorLoaderID, null, this);

        // The parent's view must already hold a fairListToolBar for the search item to be added.
        if (getParentFragment() instanceof DialogFragment) {
            Toolbar toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.fairListToolBar);
            addSearchMenuItem(toolbar.getMenu(), toolbar);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop only, so an event posted while stopped is not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Another organization was chosen: its fairs are loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFairListEvent(UpdateFairListEvent event) {
        // Restarting calls onCreateLoader again, which reads selectedAppID anew.
        getLoaderManager().restartLoader(sFairListCursorLoaderID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Looked up in the activity's layout, so outside a dialog the host must have a
        // fairListToolBar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.fairListToolBar);
        addSearchMenuItem(menu, toolbar);
    }

    private void addSearchMenuItem(Menu menu, Toolbar toolbar) {
        // The action bar text colour tints the search icon so both match.
        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);

        // The item is added without an id, so its id is 0. FairListParentDialog's back handling
        // looks it up with findItem(0).
        mSearchMenuItem = menu.add("Search");
        Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
        // MULTIPLY scales the icon's own colours by the text colour.
        searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        mSearchMenuItem.setIcon(searchIconDrawable);
        // Always shown as an icon that expands into the search view and collapses again.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        mSearchView = new CFPSearchView(getActivity());
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, getString(R.string.search_fairs));
        mSearchMenuItem.setActionView(mSearchView);
    }

    @Override
    public boolean onQueryTextChange(String newFilter) {
        // Null text and unchanged text are ignored, so repeated callbacks with the same text do
        // not reload the list.
        if (newFilter != null && !mCurFilter.equals(newFilter)) {
            mCurFilter = newFilter;
            getLoaderManager().restartLoader(sFairListCursorLoaderID, null, this);
        }
        // Returning true marks the change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list already follows the typed text, so submitting only drops focus from the field.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The id is the row's _id from the adapter; the fair is read again synchronously for
        // columns the list does not show.
        Cursor cursor = getActivity().getContentResolver().query(
                Server.Fairs.CONTENT_URI,
                mProjection,
                "_id = ?",
                new String[]{String.valueOf(id)},
                null
        );
        // Collapsed before navigating, whether or not the fair is found.
        mSearchMenuItem.collapseActionView();

        // If no row has this _id, nothing is stored or opened.
        if (cursor.moveToFirst()) {
            // The fair's app_id is what is stored as selectedFairID, and other screens match it
            // against their fair_id columns.
            int fairId = cursor.getInt(cursor.getColumnIndex("app_id"));
            String isMultiDay = cursor.getString(cursor.getColumnIndex("is_multi_day"));

            SharedPreferences spMain = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            SharedPreferences.Editor e = spMain.edit();
            e.putInt("selectedFairID", fairId);
            e.putString("selectedFairIsMultiDay", isMultiDay);
            // commit writes synchronously, so the choice is stored before the next activity
            // starts.
            e.commit();

            // Example: short name "ABC" and fair 12 give "ABC : 12".
            String customDimension = ServerPathGen.getShortName() + " : " + fairId;
            CFPLocalytics.setLocalyticsCustomDimension(customDimension, getContext(), TAG, true);

            Intent mainNavigationIntent = new Intent(getActivity(), MainNavigationActivity.class);
            // NEW_TASK with CLEAR_TASK removes the task's existing activities, so back does not
            // return to the list.
            mainNavigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainNavigationIntent);

            // Inside a dialog only the dialog is closed; otherwise the host activity finishes.
            if (getParentFragment() instanceof DialogFragment) {
                ((DialogFragment) getParentFragment()).dismiss();
            } else {
                getActivity().finish();
            }
        }
        // Closed on both paths, found or not.
        cursor.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // selectedAppID defaults to 0 when no organization is stored.
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        String selection = "mobile_app_id = ? AND is_active = ?";
        String[] selectionArgs = {String.valueOf(sp.getInt("selectedAppID", 0)), "true"};
        // With no search text the query has two conditions and two arguments.
        if (!TextUtils.isEmpty(mCurFilter)) {
            selection += " AND name LIKE ?";
            // Typing "art" adds the argument "%art%", which matches any name containing "art".
            selectionArgs = new String[]{selectionArgs[0], selectionArgs[1], "%" + mCurFilter + "%"};
        }

        // The loader watches the fairs URI, so the list reloads when a sync brings fairs.
        return new CursorLoader(
                getActivity(),
                Server.Fairs.CONTENT_URI,
                mProjection,
                selection,
                selectionArgs,
                mFairsSortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns its cursors, so the old one is not closed here.
        mFairsCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mFairsCursorAdapter.swapCursor(null);
    }
}
