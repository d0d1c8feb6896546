package com.draravan.cfpapp.activities.fairlist;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.AppListParentDialog;
import com.draravan.cfpapp.activities.ListData;
import com.draravan.cfpapp.activities.MainNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import static com.draravan.cfpapp.activities.ListData.prefs;
import static com.draravan.cfpapp.activities.ListData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class FairListParentDialogTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    private MainNavigationActivity mActivity;

    @Before
    public void setUp() throws IOException {
        mServer = ListData.serve(mFolder.getRoot());
        prefs().edit().putBoolean("appSelected", true).putString("selectedAppShortName", "zeta")
                .putInt("selectedAppID", 7).putInt("selectedFairID", 32).commit();
        TestServer.sync(true);
        mActivity = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ListData.drain();
        mServer.stop();
    }

    /** Opens the fair-list dialog from the More tab, as a user does. */
    private FairListParentDialog openFairs() {
        TabLayout tabLayout = mActivity.findViewById(R.id.mainTabLayout);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3).performClick();
        mActivity.findViewById(R.id.moreFairsButton).performClick();
        idleMainLooper();
        return (FairListParentDialog) mActivity.getSupportFragmentManager().findFragmentByTag("FairListDialog");
    }

    /** Expands the search item of the dialog's toolbar; back collapses it and keeps the dialog. */
    private void searchThenBack(DialogFragment dialog, int toolbarId) {
        MenuItem search = ((Toolbar) dialog.getView().findViewById(toolbarId)).getMenu().findItem(0);
        search.expandActionView();
        assertTrue(search.isActionViewExpanded());
        dialog.getDialog().onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void neededUpgradeShowsTheUpdateDialogOncePerRun() {
        prefs().edit().putBoolean("appNeedsUpgrade", true).commit();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        Dialog fairs = openFairs().getDialog();
        AlertDialog update = (AlertDialog) ((DialogFragment) fragmentManager.findFragmentByTag("APPUPDATE_FAIRLIST")).getDialog();
        assertTrue(update.isShowing());
        assertEquals(mActivity.getString(R.string.app_update_message),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.draravan.smu_tx", store.getDataString());

        fairs.onBackPressed();
        idleMainLooper();
        assertNull(fragmentManager.findFragmentByTag("FairListDialog"));
        assertNull(fragmentManager.findFragmentByTag("APPUPDATE_FAIRLIST"));
        openFairs();
        assertNull(fragmentManager.findFragmentByTag("APPUPDATE_FAIRLIST"));
    }

    @Test
    public void changingTheOrganizationListsItsFairsAndAChoiceOpensTheMainScreen() {
        FairListParentDialog fairs = openFairs();
        ListView fairList = fairs.getView().findViewById(android.R.id.list);
        TestServer.waitFor(() -> fairList.getCount() == 2);
        assertEquals(Arrays.asList("Fall Fair", "Spring Fair"), rows(fairList, R.id.fairNameTextView));
        searchThenBack(fairs, R.id.fairListToolBar);

        // Shown as the fair list's change-organization button shows it (employer builds).
        AppListParentDialog apps = new AppListParentDialog();
        apps.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        apps.show(mActivity.getSupportFragmentManager(), "AppListDialog");
        idleMainLooper();
        ListView appList = apps.getView().findViewById(android.R.id.list);
        TestServer.waitFor(() -> appList.getCount() == 2);
        assertEquals(Arrays.asList("Alpha College", "Zeta University"), rows(appList, R.id.listText));
        searchThenBack(apps, R.id.appListToolBar);

        ListData.click(appList, 0);
        idleMainLooper();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("AppListDialog"));
        assertEquals(8, prefs().getInt("selectedAppID", 0));
        // UpdateFairListEvent reloads the list, and the sync brings the new organization's fairs.
        TestServer.waitFor(() -> rows(fairList, R.id.fairNameTextView).equals(Arrays.asList("Alpha Fair")));

        ListData.click(fairList, 0);
        idleMainLooper();
        assertEquals(41, prefs().getInt("selectedFairID", 0));
        assertEquals("false", prefs().getString("selectedFairIsMultiDay", null));
        Intent main = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("FairListDialog"));
    }
}
