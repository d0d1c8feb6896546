package com.draravan.cfpapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.company.CompanyDashFragment;
import com.draravan.cfpapp.activities.company.CompanyDetailsFragment;
import com.draravan.cfpapp.activities.company.CompanyParentFragment;
import com.draravan.cfpapp.activities.company.FiltersFragment;
import com.draravan.cfpapp.activities.events.EventParentFragment;
import com.draravan.cfpapp.activities.maps.MapDashFragment;
import com.draravan.cfpapp.activities.more.AnnouncementsFragment;
import com.draravan.cfpapp.activities.more.MoreDashFragment;
import com.draravan.cfpapp.activities.more.MoreParentFragment;
import com.draravan.cfpapp.eventbusevents.AppIsInBackgroundEvent;
import com.draravan.cfpapp.eventbusevents.NavigateToAnnouncementsEvent;
import com.draravan.cfpapp.eventbusevents.UpdateApplicationEvent;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.ServerContentProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The main screen: a tab bar over four NavTabFragments (companies, maps, events, more). A tab's
 * fragment is added once, detached until its tab is first selected, and then shown or hidden.
 * Screens picked inside a tab (filters, event details, announcements) are shown over the current
 * tab with a back-stack entry.
 */
public class MainNavigationActivity extends AppCompatActivity implements
        MoreDashFragment.OnMoreResourceSelectedListener,
        CompanyDashFragment.OnFiltersSelectedListener,
        CompanyDetailsFragment.OnMapBoothSelectedListener {

    private static final String TAG = "MAIN_NAVIGATION";
    private static final String CURRENT_TAB = "currentTab";

    public static final int COMPANIES_TAB = 0;
    public static final int MAPS_TAB = 1;
    public static final int EVENTS_TAB = 2;
    public static final int MORE_TAB = 3;

    private ArrayList<NavTabFragment> mTabFragments = new ArrayList<>();
    private TabLayout mTabLayout;
    private int mCurrentTab = COMPANIES_TAB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);

        // A recreated activity finds its tabs again under their tags.
        NavTabFragment[] tabs = {new CompanyParentFragment(), new MapDashFragment(),
                new EventParentFragment(), new MoreParentFragment()};
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (NavTabFragment tab : tabs) {
            NavTabFragment addedTab = (NavTabFragment) fragmentManager.findFragmentByTag(tab.getBackstackName());
            if (addedTab == null) {
                addedTab = tab;
                fragmentTransaction.add(R.id.mainFragmentContainer, addedTab, addedTab.getBackstackName());
                // A tab gets its view when it is first selected.
                fragmentTransaction.detach(addedTab);
            }
            mTabFragments.add(addedTab);
        }
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        // The tabs are attached to this activity now, so they can load their icons.
        mTabLayout = (TabLayout) findViewById(R.id.mainTabLayout);
        for (NavTabFragment tab : mTabFragments) {
            mTabLayout.addTab(mTabLayout.newTab().setIcon(tab.getIcon()).setText(tab.getTabName()));
        }
        updateTabLayoutColors();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });

        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(CURRENT_TAB, COMPANIES_TAB);
        }
        selectTab(mCurrentTab);

        if (savedInstanceState == null && getIntent().getBooleanExtra("update", false)) {
            requestUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_TAB, mCurrentTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().removeStickyEvent(AppIsInBackgroundEvent.class);
        // Registered between onStart and onStop; a sticky NavigateToAnnouncementsEvent is
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateOverrides();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Tells a tapped push notification to reopen this screen rather than start the app.
        EventBus.getDefault().postSticky(new AppIsInBackgroundEvent());
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateApplicationEvent(UpdateApplicationEvent event) {
        requestUpdate();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNavigateToAnnouncementsEvent(NavigateToAnnouncementsEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        selectTab(MORE_TAB);
        onMoreSubmenuResourceSelected(new AnnouncementsFragment());
    }

    /** Starts a partial update; the overrides are applied again when it ends. */
    private void requestUpdate() {
        ServerContentProvider.getData(true, new Runnable() {
            @Override
            public void run() {
                updateOverrides();
            }
        });
    }

    /**
     * Applies the overrides to the tab bar, the tabs and screens that have a view, and their child
     * screens (the companies tab's toolbar belongs to its child CompanyDashFragment).
     */
    private void updateOverrides() {
        for (int i = 0; i < mTabFragments.size(); i++) {
            mTabLayout.getTabAt(i).setText(mTabFragments.get(i).getTabName());
        }
        updateTabLayoutColors();

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) {
                updateOverrides(fragment);
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    updateOverrides(child);
                }
            }
        }
    }

    private static void updateOverrides(Fragment fragment) {
        if (fragment instanceof OverrideListenerInterface && fragment.getView() != null) {
            ((OverrideListenerInterface) fragment).updateTitleTextViews();
            ((OverrideListenerInterface) fragment).updateDrawablesColors();
        }
    }

    private void updateTabLayoutColors() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        mTabLayout.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));
        mTabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
        mTabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
    }

    /** Selects a tab as a tap on it does. */
    public void selectTab(int position) {
        mTabLayout.getTabAt(position).select();
    }

    /**
     * Closes the screens shown over the current tab, shows the tab at position and hides the
     * others.
     */
    private void showTab(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < mTabFragments.size(); i++) {
            NavTabFragment tab = mTabFragments.get(i);
            if (i == position) {
                if (tab.isDetached()) {
                    fragmentTransaction.attach(tab);
                }
                fragmentTransaction.show(tab);
            } else {
                fragmentTransaction.hide(tab);
            }
        }
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
        mCurrentTab = position;

        NavTabFragment selectedTab = mTabFragments.get(position);
        selectedTab.handleSelection();
        selectedTab.logLocalyticsEvents();
        if (selectedTab instanceof DisplayTipsInterface) {
            ((DisplayTipsInterface) selectedTab).displayTips();
        }
    }

    /** The shown screen on top, or null when the current tab shows. */
    private NavTabFragment getShownScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        String tag = fragmentManager.getBackStackEntryAt(count - 1).getName();
        return (NavTabFragment) fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void onMoreSubmenuResourceSelected(NavTabFragment fragment) {
        NavTabFragment shownScreen = getShownScreen();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(shownScreen != null ? shownScreen : mTabFragments.get(mCurrentTab));
        fragmentTransaction.add(R.id.mainFragmentContainer, fragment, fragment.getBackstackName());
        fragmentTransaction.addToBackStack(fragment.getBackstackName());
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onFiltersSelected() {
        onMoreSubmenuResourceSelected(new FiltersFragment());
    }

    @Override
    public void onMapBoothSelected(Intent intent) {
        // MapDashFragment reads the activity's intent on resume: detached here, it is attached
        // again, with a new view, and resumed when its tab is selected.
        setIntent(intent);
        NavTabFragment mapDashFragment = mTabFragments.get(MAPS_TAB);
        if (!mapDashFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().detach(mapDashFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        selectTab(MAPS_TAB);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager tabFragmentManager = mTabFragments.get(mCurrentTab).getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        } else if (tabFragmentManager.getBackStackEntryCount() > 1) {
            // The tab's first child is on its back stack too and stays.
            tabFragmentManager.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /** Logs the screen that is visible again, after a screen or dialog over it has closed. */
    public void resumeLocalytics() {
        NavTabFragment shownScreen = getShownScreen();
        if (shownScreen != null) {
            shownScreen.logLocalyticsEvents();
        } else {
            mTabFragments.get(mCurrentTab).logLocalyticsEvents();
        }
    }
}
