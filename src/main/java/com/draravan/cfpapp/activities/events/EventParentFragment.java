/*
 * Hosts the events tab: the layout holds a toolbar and a container, the toolbar title comes from
 * TitleOverrides, and one EventListFragment is added as a child unless one with its class-name tag
 * already exists. Once the activity is created it logs a Localytics screen view and may show a
 * one-time tip dialog, and every resume sends a Google Analytics screen view. updateTitleTextViews
 * and updateDrawablesColors reapply title and colors to the toolbar in the current view, so they
 * need the view to exist.
 */
package com.draravan.cfpapp.activities.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.DisplayTipsInterface;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EventParentFragment extends NavTabFragment implements DisplayTipsInterface {

    private static final String TAG = "EVENT_PARENT_FRAGMENT";

    private static final String DEFAULT_TAB_NAME = "EVENTS";

    /**
     * Fully qualified class name, returned by getBackstackName as this tab's back stack key.
     */
    private static  final String BACKSTACK_NAME = EventParentFragment.class.getName();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists, so displayTips can use the activity and the child fragment
        // manager.
        logLocalyticsEvents();

        displayTips();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main_events, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        String title = TitleOverrides.getInstance().getTitle(R.string.event_list_activity_name);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.eventListToolBar);

        // Set up the toolbar with its title
        setupToolBar(toolBar, title);

        // Add an event list fragment to the events Fragment Container in the parent Fragment
        EventListFragment eventListFragment = new EventListFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        // Skipping the add when a child with this tag is already registered keeps the container at
        // one list after the view is rebuilt; the new instance is then only used for its class
        // name.
        if ((fragmentManager.findFragmentByTag(eventListFragment.getClass().getName())) == null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.eventsFragmentContainer, eventListFragment, eventListFragment.getClass().getName());
            fragmentTransaction.commit();
            // Unlike the company tab, the add is not put on the back stack, and executing it at
            // once registers the child immediately.
            fragmentManager.executePendingTransactions();

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        DraraVan application = (DraraVan)DraraVan.getAppContext();
        Tracker gaTracker = application.getDefaultTracker();

        // Screen
        gaTracker.setScreenName("Event List");
        // The screen view is sent on each resume, not only on first display.
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void logLocalyticsEvents() {

        CFPLocalytics.logLocalyticsScreenViewed("Event List", true);

    }

    @Override
    public void updateTitleTextViews() {

        String title = TitleOverrides.getInstance().getTitle(R.string.event_list_activity_name);

        // getView is non-null only between onCreateView and onDestroyView, so this must be called
        // while the view exists.
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventListToolBar);
        toolBar.setTitle(title);
    }

    @Override
    public void updateDrawablesColors() {

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventListToolBar);

        updateToolBarColors(toolBar);

    }

    @Override
    public void handleSelection() {

    }

    @Override
    public Drawable getIcon() {

        Drawable icon;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_event_white_24dp, null);
        } else {
            icon = getResources().getDrawable(R.drawable.ic_event_white_24dp);
        }

        return icon;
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
    public void displayTips() {

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Defaults to true, so the tip shows on the first visit after install.
        Boolean firstTimeInScreen = sharedPrefs.getBoolean("firstTimeEvents", true);

        if (firstTimeInScreen) {

            // Update the shared preferences so this tip doesn't appear again
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("firstTimeEvents", false);
            // The flag is written before the dialog is shown, so the tip does not come back
            // however the dialog is dismissed; commit writes synchronously.
            editor.commit();

            FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog = new FirstTimeScreenTipDialogFragment();

            String messageText;

            // Message text for employer app only
            if (BuildConfig.EMPLOYER_APP) {

                // Employer builds get their own tip text; other builds use the general text.
                messageText = getString(R.string.first_time_event_list_recon);

            } else {

                messageText = getString(R.string.first_time_event_list);

            }

            // Replace placeholders with the overridden titles
            TitleOverrides titleOverrides = TitleOverrides.getInstance();
            // Overridden titles are lowercased before they replace the placeholders, so a title of
            // "Employers" appears as "employers".
            String replacementTextEmployer = titleOverrides.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
            String replacementTextFloorPlan = titleOverrides.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();

            messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer);
            messageText = messageText.replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);

            Bundle args = new Bundle();
            args.putString("messageText", messageText);
            args.putString("buttonText", "Ok...");

            firstTimeScreenTipDialog.setArguments(args);

            // The dialog is shown through the child fragment manager, tied to this fragment, under
            // its own tag.
            firstTimeScreenTipDialog.show(getChildFragmentManager(), "SCREEN_TIP_COMP_DETAILS");
        }

    }
}
