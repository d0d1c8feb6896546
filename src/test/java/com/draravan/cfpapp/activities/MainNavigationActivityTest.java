package com.draravan.cfpapp.activities;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.company.CompanyParentFragment;
import com.draravan.cfpapp.activities.events.EventParentFragment;
import com.draravan.cfpapp.activities.maps.MapDashFragment;
import com.draravan.cfpapp.activities.more.MoreParentFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationActivityTest {

    private ActivityController<MainNavigationActivity> mController;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putBoolean("appSelected", true).putString("selectedAppShortName", "smu")
                .putInt("selectedAppID", 1).putInt("selectedFairID", 3).commit();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void tapTab(MainNavigationActivity activity, int position) {
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.mainTabLayout);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).performClick();
    }

    @Test
    public void fourTabsAndATapSwitchesTheContent() {
        mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        MainNavigationActivity activity = mController.get();
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.mainTabLayout);
        assertEquals(4, tabLayout.getTabCount());
        String[] names = {"Employers", "MAPS", "EVENTS", "More"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], tabLayout.getTabAt(i).getText());
            assertNotNull(tabLayout.getTabAt(i).getIcon());
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CompanyParentFragment.BACKSTACK_NAME).isVisible());
        tapTab(activity, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(EventParentFragment.class.getName()).isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(CompanyParentFragment.BACKSTACK_NAME).isVisible());
        tapTab(activity, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MapDashFragment.BACKSTACK_NAME).isVisible());
        tapTab(activity, 3);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MoreParentFragment.BACKSTACK_NAME).isVisible());
        assertTrue(activity.findViewById(R.id.moreAnnouncementsButton).isShown());
    }
}
