package com.draravan.cfpapp.activities.company;

import android.graphics.drawable.Drawable;

import com.draravan.cfpapp.activities.NavTabFragment;

/**
 * The filter screen: the fair's filters by field. Written under the companies issue.
 */
public class FiltersFragment extends NavTabFragment {

    public static final String BACKSTACK_NAME = FiltersFragment.class.getName();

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
