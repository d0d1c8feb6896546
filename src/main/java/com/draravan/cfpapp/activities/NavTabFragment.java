package com.draravan.cfpapp.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;

/**
 * A screen of the main navigation: a tab, or a screen shown over one.
 */
public abstract class NavTabFragment extends Fragment implements OverrideListenerInterface,
        LocalyticsSelectionInterface {

    /** Called when the screen's tab is selected. */
    public abstract void handleSelection();

    public abstract Drawable getIcon();

    public abstract String getTabName();

    /** The tag and back-stack name the screen is shown under. */
    public abstract String getBackstackName();

    public void setupToolBar(Toolbar toolbar, String title) {
        NavigationBarHelper.setupToolBarForFragment(this, toolbar, title, false);
    }

    /** Background, title and, on a screen with an up button, its icon, from ColorOverrides. */
    public void updateToolBarColors(Toolbar toolbar) {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        toolbar.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));
        toolbar.setTitleTextColor(actionbarTextColor);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
