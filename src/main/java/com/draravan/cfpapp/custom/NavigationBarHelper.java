/*
 * Styles the action bar and toolbars with two colors from the ColorOverrides singleton: one for
 * the background, one for the title text and back arrow. Three static entry points serve a plain
 * ActionBar, a Toolbar that an activity installs as its support action bar, and a Toolbar that a
 * fragment keeps to itself, whose up button is wired by hand to the activity's back press. Each
 * tints the white back icon with the text color using a MULTIPLY color filter.
 */
package com.draravan.cfpapp.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.provider.ColorOverrides;

public class NavigationBarHelper {

    /**
     * The title is set before setActionBarTextColor, which reads it back in order to color it.
     */
    public static void setupActionBar(Context context, ActionBar actionBar, String title) {
        actionBar.setDisplayShowHomeEnabled(true);

        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        // Zero elevation drops the shadow under the bar.
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(actionbarColor));
        actionBar.setTitle(title);
        setActionBarTextColor(actionBar, actionbarTextColor);

        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_back_white_24dp);
        // MULTIPLY scales each icon channel by the color's channel over 255. A white pixel
        // 0xFFFFFFFF with text color 0xFF3366CC becomes 0xFF3366CC, while a transparent pixel
        // keeps alpha 0.
        drawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        actionBar.setHomeAsUpIndicator(drawable);
    }

    public static void setActionBarTextColor(ActionBar actionBar, int actionbarTextColor) {
        // The bar must already hold a non-null title, since toString is called on it; the span
        // then covers the whole string, from 0 to its length.
        String title = actionBar.getTitle().toString();
        Spannable spannablerTitle = new SpannableString(title);
        spannablerTitle.setSpan(new ForegroundColorSpan(actionbarTextColor), 0, spannablerTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannablerTitle);
    }

    public static void setupToolBar(AppCompatActivity activity, Toolbar toolbar, String title,
                                    boolean upButtonNeeded) {

        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        // The toolbar is installed first, so the getSupportActionBar calls below return the bar
        // backed by it.
        activity.setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setTitleTextColor(actionbarTextColor);
        if (upButtonNeeded) {
            // Below API 21 the icon is loaded through VectorDrawableCompat; both branches tint it
            // the same way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources()
                        , R.drawable.ic_back_white_24dp, null);
                drawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
                activity.getSupportActionBar().setHomeAsUpIndicator(drawable);
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_back_white_24dp);
                drawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
                activity.getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
            // Without this, the indicator set above is not shown.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The title is set last, after setSupportActionBar, so this value is the one the toolbar
        // shows.
        toolbar.setTitle(title);
    }


    /**
     * The toolbar is not made the activity's action bar here, so the up button needs its own click
     * listener instead of going through the activity's menu handling.
     */
    public static void setupToolBarForFragment(final Fragment fragment, Toolbar toolbar, String title,
                                               boolean upButtonNeeded) {

        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(actionbarTextColor);
        if (upButtonNeeded) {
            toolbar.setNavigationIcon(R.drawable.ic_back_white_24dp);
            // Tinted only after setNavigationIcon, because getNavigationIcon returns the drawable
            // that was just set.
            toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity must be a MainNavigationActivity, or the cast fails. It is
                    // read first, as the back press detaches the fragment.
                    MainNavigationActivity activity = (MainNavigationActivity) fragment.getActivity();
                    activity.onBackPressed();
                    activity.resumeLocalytics();
                }
            });
        }
    }
}
