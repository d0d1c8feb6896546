/*
 * Lists announcements through a CursorLoader on the provider's announcements table, bound to the
 * list rows by a SimpleCursorAdapter, with an empty view while there are no rows. The loader
 * starts only after the adapter exists, so onLoadFinished always has an adapter to swap into.
 * Because the provider ties each cursor to its URI, a sync that changes the table makes the loader
 * reload the list. The toolbar title and colours follow the overrides through the NavTabFragment
 * callbacks.
 */
package com.draravan.cfpapp.activities.more;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * The selected fair's active announcements, newest first, shown over the More tab with an up
 * button. The table has no date column besides the display text formatted_date, so newest first
 * is taken as the highest _id first.
 */
public class AnnouncementsFragment extends NavTabFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Returned by getBackstackName, and taken from the class name so it differs from every other
     * screen's entry.
     */
    public static final String BACKSTACK_NAME = AnnouncementsFragment.class.getName();
    private static final String TAG = "ANNOUNCEMENTS_FRAGMENT";

    /**
     * Parallel to mAnnouncementListItems: the i-th column fills the i-th view, so title goes to
     * announcementTitle and formatted_date goes to announcementDate.
     */
    private String[] mColumns = {"title", "message", "formatted_date"};
    private int[] mAnnouncementListItems = {R.id.announcementTitle, R.id.announcementMessage, R.id.announcementDate};

    private SimpleCursorAdapter mAnnouncementsCursorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_announcements, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.announcementsToolBar);
        NavigationBarHelper.setupToolBarForFragment(this, toolBar, getTabName(), true);

        // Starts with no cursor. Flags 0 leaves reloading to the loader rather than to the
        // adapter.
        mAnnouncementsCursorAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.announcement_list_item, null, mColumns, mAnnouncementListItems, 0);

        ListView listView = (ListView) view.findViewById(R.id.announcementsListView);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // finishes.
        listView.setEmptyView(view.findViewById(R.id.announcementsEmptyTextView));
        listView.setAdapter(mAnnouncementsCursorAdapter);

        // Runs after the adapter is created because onLoadFinished swaps into it. Id 0 is this
        // fragment's only loader, and an existing loader is reused along with its last cursor.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, including a return from another screen.
        logLocalyticsEvents();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Read on each load, so a restarted loader picks up a newly selected fair. It is 0 when no
        // fair has been saved.
        Integer currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);

        // SimpleCursorAdapter requires the _id column, and _id is also the sort key.
        String[] projection = {"_id", "title", "message", "formatted_date"};
        String selectionClause = "fair_id = ? AND is_active = ?";
        // Every provider column except a few dates is TEXT, so both arguments match as strings:
        // fair 12 is passed as "12" and is_active as "true".
        String[] selectionArgs = {currentFairID.toString(), "true"};

        return new CursorLoader(getActivity(), Server.Announcements.CONTENT_URI, projection,
                selectionClause, selectionArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, because the loader owns the cursor and closes
        // it.
        mAnnouncementsCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAnnouncementsCursorAdapter.swapCursor(null);
    }

    @Override
    public void updateTitleTextViews() {
        // getView is used here, so this only works after onViewCreated has run.
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.announcementsToolBar);
        toolBar.setTitle(getTabName());
    }

    @Override
    public void updateDrawablesColors() {
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.announcementsToolBar);
        updateToolBarColors(toolBar);
    }

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.ANNOUNCEMENTS_LIST, true);
    }

    /**
     * Nothing to do when this screen is selected.
     */
    @Override
    public void handleSelection() {
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTabName() {
        return TitleOverrides.getInstance().getTitle(R.string.announcement_list_activity_name);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }
}
