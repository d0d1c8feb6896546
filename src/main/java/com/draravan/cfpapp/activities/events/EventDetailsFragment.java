package com.draravan.cfpapp.activities.events;

import android.graphics.drawable.Drawable;

import com.draravan.cfpapp.activities.NavTabFragment;

/**
 * One event's details. Written under the events issue.
 */
public class EventDetailsFragment extends NavTabFragment {

    public static final String BACKSTACK_NAME = EventDetailsFragment.class.getName();

    @Override
    public void handleSelection() {}

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTabName() {
        return null;
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void updateDrawablesColors() {}

    @Override
    public void updateTitleTextViews() {}

    @Override
    public void logLocalyticsEvents() {}
}
