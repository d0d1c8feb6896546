/*
 * Hosts the company list tab: a container layout gets a CompanyDashFragment child when this
 * fragment attaches, and each tab selection picks a random active sponsor of the selected fair as
 * the featured company. The chosen id lives in a static field, so every instance and any caller of
 * getFeaturedSponsorID share one value. After each pick an UpdateFeaturedSponsorCompanyListEvent
 * goes out on the default EventBus so subscribers can read the new id. Analytics and the
 * first-time tip are passed on to the dashboard child, which is looked up by its class-name tag.
 */
package com.draravan.cfpapp.activities.company;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.eventbusevents.UpdateFeaturedSponsorCompanyListEvent;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

import org.greenrobot.eventbus.EventBus;

public class CompanyParentFragment extends NavTabFragment{

    private static final String TAG = "COMPANY_PARENT_FRAG";
    private static final String DEFAULT_TAB_NAME = "EMPLOYERS";
    private static String mFeaturedSponsorID;

    /**
     * Fully qualified class name, returned by getBackstackName as this tab's back stack key.
     */
    public static final String BACKSTACK_NAME = CompanyParentFragment.class.getName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed and recreated when the activity is recreated for a
        // configuration change, so onCreate is not run again for it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_companies, container, false);

        return view;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Add a company list fragment to the company Fragment Container in the parent Fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child is tagged and back-stacked under its class name, the same tag that
        // logLocalyticsEvents and handleSelection look it up by.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CompanyDashFragment fragment = new CompanyDashFragment();
        String backStackName = fragment.getClass().getName();
        fragmentTransaction.add(R.id.companyFragmentContainer, fragment, backStackName);
        fragmentTransaction.addToBackStack(backStackName);
        fragmentTransaction.commit();
        // Executing at once registers the child in the child manager now, instead of on a later
        // frame, so a lookup right after attach can find it.
        fragmentManager.executePendingTransactions();

    }

    @Override
    public void updateDrawablesColors() {
    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void logLocalyticsEvents() {
        // The list's screen view is sent by the dashboard child, found as handleSelection finds it.
        CompanyDashFragment companyDashFragment = (CompanyDashFragment) getChildFragmentManager().findFragmentByTag(CompanyDashFragment.class.getName());
        if (companyDashFragment != null) {
            companyDashFragment.logLocalyticsEvents();
        }
    }

    @Override
    public void handleSelection() {

        // Select a new sponsor and make them the featured company.
        mFeaturedSponsorID = getRandomFeaturedSponsorID();

        // Posted only after the static id is assigned, so a subscriber that calls
        // getFeaturedSponsorID already sees the new pick.
        EventBus.getDefault().post(new UpdateFeaturedSponsorCompanyListEvent());

        // Clear search view focus and show the first-time tip
        CompanyDashFragment companyDashFragment = ((CompanyDashFragment)getChildFragmentManager().findFragmentByTag(CompanyDashFragment.class.getName()));
        // The lookup returns null if the dashboard child is not registered, and then the focus
        // clear and the tip are skipped.
        if (companyDashFragment != null){
            companyDashFragment.clearSearchViewFocus();
            companyDashFragment.displayTips();
        }
    }

    private String getRandomFeaturedSponsorID() {

        // Returned unchanged when the query yields no row, so "0" means no featured sponsor was
        // found.
        String id = "0";

        // Get the currently selected fair id
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Falls back to fair 0 when no fair has been stored yet.
        Integer currentFairID = sp.getInt("selectedFairID", 0);

        // Build a list of sponsors
        String[] sponsorsProjection = {
                "_id",
                "name"
        };

        // Only the fair id is bound through the placeholder; the active and sponsor flags are
        // compared inline to the string "true".
        String sponsorsSelectionClause = "fair_id" + " = ?" + " AND " + "is_active" + " = " + " \"true\" " + " AND " + "is_sponsor" + " = " + "\"true\"";

        String[] selectionArgs = {currentFairID.toString()};

        // The sort order string asks for random order limited to one row, so at most one sponsor
        // comes back and repeated calls can pick different ones.
        Cursor cursor = getActivity().getContentResolver().query(Server.Companies.CONTENT_URI, sponsorsProjection, sponsorsSelectionClause, selectionArgs, "RANDOM() LIMIT 1");

        // moveToFirst is false on an empty cursor, which skips both the id read and the analytics
        // log.
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
            String featuredSponsorName = cursor.getString(cursor.getColumnIndex("name"));
            CFPLocalytics.logLocalyticsCompanyListSponsor(featuredSponsorName);
        }

        cursor.close();

        return id;
    }

    @Override
    public Drawable getIcon() {

        Drawable icon;

        // Below API 21 the vector resource is loaded through VectorDrawableCompat; Lollipop and
        // later can inflate vector drawables natively.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_business_header_grey_24dp, null);
        } else {
            icon = getResources().getDrawable(R.drawable.ic_business_header_grey_24dp);
        }

        return icon;
    }

    @Override
    public String getTabName() {

        // The tab label is the companies dashboard string after TitleOverrides has applied any
        // override.
        return TitleOverrides.getInstance().getTitle(R.string.dashboard_companies_button_text);
    }

    @Override
    public String getBackstackName() {

        return BACKSTACK_NAME;
    }

    /**
     * Stays null until handleSelection or setFeaturedSponsorID first assigns it.
     */
    public static String getFeaturedSponsorID() {
        return mFeaturedSponsorID;
    }

    /**
     * Although this is an instance method, it writes the static field, so the value is seen by
     * every instance.
     */
    public void setFeaturedSponsorID(String featuredSponsorID) {

        mFeaturedSponsorID = featuredSponsorID;
    }
}
