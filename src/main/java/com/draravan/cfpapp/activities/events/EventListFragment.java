/*
 * Shows the selected fair's events in one list with two sections: events whose end date has not
 * passed, soonest start first, then past events under a header, latest start first. Loaders with
 * ids 1 and 2 each fill a SimpleCursorAdapter, and a MergeAdapter chains current adapter, header
 * view and past adapter into the single list. The header is switched on only when the past-events
 * cursor has rows. A tapped row becomes an EventDetailsFragment carrying the row id, which is
 * handed to the host activity through the OnMoreResourceSelectedListener it must implement.
 */
package com.draravan.cfpapp.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.activities.more.MoreDashFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.commonsware.cwac.merge.MergeAdapter;

public final class EventListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, LocalyticsSelectionInterface {

    /**
     * Assigned in onViewCreated before initLoader runs, because initLoader can call onCreateLoader
     * right away and that reads this field.
     */
    private Uri contentUri;

    // Current and past events adapters
    private SimpleCursorAdapter mCurrentEventsCursorAdapter;
    private SimpleCursorAdapter mPastEventsCursorAdapter;

    private MergeAdapter mCombinedEventListAdapter;

    private LinearLayout mPastEventsHeader;

    /**
     * CursorAdapter needs an _id column; it also supplies the id that onListItemClick receives.
     */
    private String[] mProjection = {
            "_id",
            "name",
            "formatted_time",
            "end_date"
            };

    /**
     * Paired by position with mEventListItems: name fills eventName and formatted_time fills
     * eventStartDate.
     */
    private String[] mColumns = {
            "name",
            "formatted_time"
    };

    protected int[] mEventListItems = {R.id.eventName, R.id.eventStartDate};

    private final String TAG = "EVENT_LIST_ACTIVITY";

    // Reference to callback interface to pass selection events to parent activity
    MoreDashFragment.OnMoreResourceSelectedListener moreResourceSelectedListener;

    public EventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MoreDashFragment.OnMoreResourceSelectedListener so we can send events to the host
            moreResourceSelectedListener = (MoreDashFragment.OnMoreResourceSelectedListener) activity;

        } catch (ClassCastException e) {
            // The parent activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + "must implement OnEventListClickedListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Releases the activity reference so the detached fragment does not hold on to it.
        moreResourceSelectedListener = null;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Initialize content URI
        contentUri = Server.Events.CONTENT_URI;

        // Initialize Merge Adapter
        mCombinedEventListAdapter = new MergeAdapter();

        // Initialize Loader for current and past events
        getLoaderManager().initLoader(1, null,this);
        // Ids 1 and 2 are the same keys that onCreateLoader, onLoadFinished and onLoaderReset
        // switch on to tell the two sections apart.
        getLoaderManager().initLoader(2, null, this);

        // Initialize current and past event list cursor adapters
        mCurrentEventsCursorAdapter = new SimpleCursorAdapter (
                getActivity(),
                R.layout.event_list_item,
                null,
                mColumns,
                mEventListItems,
                0
        );

        mPastEventsCursorAdapter = new SimpleCursorAdapter (
                getActivity(),
                R.layout.event_list_item,
                null,
                mColumns,
                mEventListItems,
                0
        );

        setEmptyText(getString(R.string.events_empty_list));

        // Inflated with no parent so the MergeAdapter can place it as a standalone row between the
        // two adapters.
        mPastEventsHeader = (LinearLayout) View.inflate(getActivity(), R.layout.list_header_w_out_logo, null);

        // Set past events header title
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        TextView headerTextView = (TextView) mPastEventsHeader.findViewById(R.id.list_header_title);
        headerTextView.setText(titleOverrides.getTitle(R.string.event_list_segment_header));

        // Add both event list lists to the merge adapter. Do not make the
        // retained header visible until we have events we can show under it
        mCombinedEventListAdapter.addAdapter(mCurrentEventsCursorAdapter);
        // The false argument marks the header as not enabled, so tapping it does not count as an
        // item click.
        mCombinedEventListAdapter.addView(mPastEventsHeader, false);
        mCombinedEventListAdapter.addAdapter(mPastEventsCursorAdapter);

        // Prevents focus
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        setListAdapter(mCombinedEventListAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Log.v(TAG, "Event clicked, row %d" + Integer.toString(position));

        // Replace activity with event details fragment
        NavTabFragment eventDetailsFragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        // id is the row's _id from the section adapter that owns the clicked position, passed on
        // as eventId.
        args.putLong("eventId", id);
        eventDetailsFragment.setArguments(args);

        // Pass selection callback to the activity
        moreResourceSelectedListener.onMoreSubmenuResourceSelected(eventDetailsFragment);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        // Select which field to use as the visibility column depending on app
        String employerStudentVisible;

        // The build flag picks which visibility column filters events, so employer and student
        // builds show different subsets.
        if (BuildConfig.EMPLOYER_APP) {
            employerStudentVisible = "employer_visible";
        } else {
            employerStudentVisible = "student_visible";
        }


        // Get the currently selected fair id
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        Integer currentFairID = sp.getInt("selectedFairID", 0);

        // The two clauses differ only in the end_date test: the current section keeps end_date at
        // or after now and the past section keeps it before. For example, with now at 2000, an
        // event ending at 1500 goes under the past header.
        String currentEventsSelectionClause = "is_active" + " = ? " + " AND " +
                "fair_id" + " = ? AND " +
                "end_date" + " >= ? AND " +
                employerStudentVisible + " = ?";

        String pastEventsSelectionClause = "is_active" + " = ? " + " AND " +
                "fair_id" + " = ? AND " +
                "end_date" + " < ? AND " +
                employerStudentVisible + " = ?";

        // Both argument arrays bind in the same order: active flag, fair id, current time in
        // milliseconds, visibility flag.
        String[] currentEventsSelectionArgs = new String[4];
        String[] pastEventsSelectionArgs = new String[4];

        currentEventsSelectionArgs[0] = "true";
        pastEventsSelectionArgs[0] = "true";

        currentEventsSelectionArgs[1] = currentFairID.toString();
        pastEventsSelectionArgs[1] = currentFairID.toString();

        // Each array reads the clock separately, so the two cutoffs can differ by a few
        // milliseconds.
        currentEventsSelectionArgs[2] = String.valueOf(System.currentTimeMillis());
        pastEventsSelectionArgs[2] = String.valueOf(System.currentTimeMillis());

        currentEventsSelectionArgs[3] = "true";
        pastEventsSelectionArgs[3] = "true";

        String currentEventsSortOrder = "start_date" + " ASC, " + "name" + " ASC";
        // Past events run newest start first; in both sections, events with the same start are
        // ordered by name.
        String pastEventsSortOrder = "start_date" + " DESC, " + "name" + " ASC";

        // Both clauses are built on every call, but only the one for the requested id is passed to
        // the CursorLoader.
        switch (id) {
            case 1:
                // Current Events
                loader = new CursorLoader(
                        getActivity(),
                        contentUri,
                        mProjection,
                        currentEventsSelectionClause,
                        currentEventsSelectionArgs,
                        currentEventsSortOrder
                );
                return loader;

            case 2:
                // Past Events
                loader = new CursorLoader(
                        getActivity(),
                        contentUri,
                        mProjection,
                        pastEventsSelectionClause,
                        pastEventsSelectionArgs,
                        pastEventsSortOrder
                );
                return loader;
            default:
                // An id other than 1 or 2 gets no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        int id = loader.getId();

        switch (id) {
            case 1:
                // Current Events
                mCurrentEventsCursorAdapter.swapCursor(cursor);
                break;
            case 2:
                // Past Events
                // Swap the new cursor in.  (The framework will take care of closing the
                // old cursor once we return.)
                mPastEventsCursorAdapter.swapCursor(cursor);

                // We only want to see the "previous events" section (which includes the unique header)
                // if our list actually contains data.
                if (cursor.getCount() > 0) {
                    mCombinedEventListAdapter.setActive(mPastEventsHeader, true);
                } else {
                    mCombinedEventListAdapter.setActive(mPastEventsHeader, false);

                }
                // Notifying makes the merged list recompute its positions after the header was
                // switched on or off.
                mCombinedEventListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        int id = loader.getId();

        switch (id) {
            case 1:
                // Current Events
                mCurrentEventsCursorAdapter.swapCursor(null);
                break;
            case 2:
                // Past Events
                mPastEventsCursorAdapter.swapCursor(null);
        }

    }

    @Override
    public void logLocalyticsEvents() {

        CFPLocalytics.logLocalyticsScreenViewed("Event List", true);
    }
}
