package com.draravan.cfpapp.activities.events;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * One event's details: name, time, location and description of the event whose _id is the
 * argument "eventId". Shown over the events tab, with an up button back to the list.
 */
public class EventDetailsFragment extends NavTabFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String BACKSTACK_NAME = EventDetailsFragment.class.getName();

    private static final String TAG = "EVENT_DETAILS_FRAGMENT";

    private String[] mProjection = {
            "_id",
            "name",
            "formatted_time",
            "location",
            "description"
    };

    private long mEventId;

    // Set once the event row has arrived
    private String mEventName;

    public EventDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_event_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        String title = TitleOverrides.getInstance().getTitle(R.string.event_details_activity_name);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.eventDetailsToolbar);

        NavigationBarHelper.setupToolBarForFragment(this, toolBar, title, true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mEventId = getArguments().getLong("eventId");

        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(
                getActivity(),
                ContentUris.withAppendedId(Server.Events.CONTENT_URI, mEventId),
                mProjection,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (!cursor.moveToFirst()) {
            return;
        }

        boolean firstLoad = mEventName == null;

        mEventName = cursor.getString(cursor.getColumnIndex("name"));

        showText(R.id.eventDetailsName, mEventName);
        showText(R.id.eventDetailsTime, cursor.getString(cursor.getColumnIndex("formatted_time")));
        showText(R.id.eventDetailsLocation, cursor.getString(cursor.getColumnIndex("location")));
        showText(R.id.eventDetailsDescription, cursor.getString(cursor.getColumnIndex("description")));

        // The screen view carries the event name, so it is logged once the row is in
        if (firstLoad) {
            logLocalyticsEvents();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Shows the text in the view, or hides the view when the server gave no value ("null").
     */
    private void showText(int viewId, String text) {

        TextView textView = (TextView) getView().findViewById(viewId);

        if (TextUtils.isEmpty(text) || text.equals("null")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public Drawable getIcon() {

        // Not a tab, so it has no icon
        return null;
    }

    @Override
    public String getTabName() {

        // Not a tab, so it has no tab name
        return null;
    }

    @Override
    public String getBackstackName() {

        return BACKSTACK_NAME;
    }

    @Override
    public void updateDrawablesColors() {

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventDetailsToolbar);

        updateToolBarColors(toolBar);
    }

    @Override
    public void updateTitleTextViews() {

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventDetailsToolbar);
        toolBar.setTitle(TitleOverrides.getInstance().getTitle(R.string.event_details_activity_name));
    }

    @Override
    public void logLocalyticsEvents() {

        // Nothing to log until the event's name is known
        if (mEventName != null) {
            CFPLocalytics.logLocalyticsEventScreenViewed(mEventName);
        }
    }
}
