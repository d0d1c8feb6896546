/*
 * Shows one tab of the company list as a ListView fed by cursor loaders over the companies
 * provider, joined by a MergeAdapter. On the All tab a sponsor loader gives the featured-sponsor
 * row and a companies loader gives the rest without it; the other tabs run only the companies
 * loader, narrowed to favourites, companies with notes, or the selected filters. Every query is
 * also narrowed to the selected fair, to active companies and to names containing mQueryText,
 * which restartLoadersWithQueryText changes before it restarts the loaders. A featured-sponsor
 * event, and on the Filtered tab a change to the filters table, restart the loaders too. Tapping a
 * row logs it and opens the company details over the dashboard.
 */
package com.draravan.cfpapp.activities.company;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.draravan.cfpapp.CompanyPresenter;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.eventbusevents.UpdateFeaturedSponsorCompanyListEvent;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One tab of the company list: the selected fair's active companies by name, narrowed to the tab
 * (All, Favorites, Notes, Filtered) and to the search text. The All tab shows the featured
 * sponsor first.
 */
public class CompanyListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "COMPANY_LIST_FRAGMENT";

    // Tab positions, in the order of R.array.filter_options
    public static final int ALL = 0;
    public static final int FAVORITES = 1;
    public static final int NOTES = 2;
    public static final int FILTERED = 3;

    /**
     * Loader ids; onLoadFinished and onLoaderReset use them to send each cursor to its own
     * adapter.
     */
    private static final int SPONSOR_LOADER = 1;
    private static final int COMPANIES_LOADER = 2;

    /**
     * The tab, from ALL to FILTERED, read from the arguments in onCreate; it picks the loaders,
     * the extra selection and the tab name that is logged on a click.
     */
    private int mPosition;

    // Company names must contain this text
    private String mQueryText = "";

    private SimpleCursorAdapter mSponsorCursorAdapter;
    private SimpleCursorAdapter mCompaniesCursorAdapter;

    private MergeAdapter mCombinedCompanyListAdapter;

    // Reloads the Filtered tab when a filter is checked or unchecked
    private ContentObserver mFiltersObserver;

    /**
     * The _id column becomes each row's item id, which is passed to the details screen; is_sponsor
     * and show_banner_ad are read only for logging when a row is clicked.
     */
    private String[] mProjection = {
            "_id",
            "name",
            "booth_number",
            "is_sponsor",
            "show_banner_ad"
    };

    /**
     * Bound in order to the two view ids in mCompanyListItems; the view binder replaces the booth
     * value.
     */
    private String[] mColumns = {
            "name",
            "booth_number"
    };

    private int[] mCompanyListItems = {R.id.companyListName, R.id.companyListBooth};

    /**
     * The position travels in the arguments so that a recreated fragment finds its tab again.
     */
    public static CompanyListFragment newInstance(int position) {
        CompanyListFragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ALL when no position argument was given.
        mPosition = getArguments().getInt("position", ALL);

        // Both adapters start with no cursor; each gets its cursor from its own loader.
        mSponsorCursorAdapter = createCursorAdapter();
        mCompaniesCursorAdapter = createCursorAdapter();

        // The featured sponsor heads the All tab
        mCombinedCompanyListAdapter = new MergeAdapter();
        if (mPosition == ALL) {
            mCombinedCompanyListAdapter.addAdapter(mSponsorCursorAdapter);
        }
        mCombinedCompanyListAdapter.addAdapter(mCompaniesCursorAdapter);

        // Only the Filtered tab reads the filters table, so only it registers an observer;
        // onDestroy unregisters it only when one was made.
        if (mPosition == FILTERED) {
            // The Handler delivers onChange on the thread that made it, here the main thread,
            // where the loaders are restarted; the true flag also reports changes on URIs below
            // the filters URI.
            mFiltersObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    restartLoadersWithQueryText(mQueryText);
                }
            };
            getActivity().getContentResolver().registerContentObserver(Server.Filters.CONTENT_URI, true, mFiltersObserver);
        }

        // Registered from onCreate to onDestroy, so a tab without a view still receives the
        // sponsor event; its handler then skips it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (mFiltersObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFiltersObserver);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The merged adapter is set before the loaders start, so each cursor goes straight into
        // its part of the list.
        setListAdapter(mCombinedCompanyListAdapter);

        if (mPosition == ALL) {
            // initLoader reuses an existing loader with the same id, so a recreated view gets the
            // last cursor again instead of running a new query.
            getLoaderManager().initLoader(SPONSOR_LOADER, null, this);
        }
        getLoaderManager().initLoader(COMPANIES_LOADER, null, this);
    }

    private SimpleCursorAdapter createCursorAdapter() {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.company_list_item,
                null,
                mColumns,
                mCompanyListItems,
                0
        );

        // The booth row shows the booth field's display name with the number, or the
        // not-yet-assigned text
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false for the name view leaves it to the adapter's default text
                // binding.
                if (view.getId() == R.id.companyListBooth) {
                    ((TextView) view).setText(CompanyPresenter.getCombinedBoothDisplayName(cursor));
                    return true;
                }
                return false;
            }
        });

        return adapter;
    }

    /**
     * Narrows this tab to the companies whose names contain the text; "" shows them all.
     */
    public boolean restartLoadersWithQueryText(String queryText) {
        // Stored before the restart because onCreateLoader reads mQueryText when it builds the new
        // query.
        mQueryText = queryText;

        if (mPosition == ALL) {
            getLoaderManager().restartLoader(SPONSOR_LOADER, null, this);
        }
        getLoaderManager().restartLoader(COMPANIES_LOADER, null, this);

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFeaturedSponsorCompanyListEvent(UpdateFeaturedSponsorCompanyListEvent event) {
        // A list without a view yet reads the new sponsor when its loaders start
        if (mPosition == ALL && getView() != null) {
            // Restarts with the current search text, so the list keeps its narrowing and only the
            // sponsor row changes.
            restartLoadersWithQueryText(mQueryText);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Log.v(TAG, "Company clicked, row " + Long.toString(id));

        // Through the merged adapter the position resolves to the part that holds the row, and
        // that part's cursor is returned moved to that row.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String isSponsor = cursor.getString(cursor.getColumnIndex("is_sponsor"));
        String showBannerAd = cursor.getString(cursor.getColumnIndex("show_banner_ad"));
        // The id is the row's _id and is compared as text with the featured sponsor id; for
        // example, id 42 against "42" gives "true".
        String isFeatured = String.valueOf(Long.toString(id).equals(CompanyParentFragment.getFeaturedSponsorID()));
        // The tab label is looked up by position, so R.array.filter_options must keep the order of
        // ALL to FILTERED.
        String selectedTab = getResources().getStringArray(R.array.filter_options)[mPosition];
        CFPLocalytics.logLocalyticsCompanyDetailsViewed(name, isSponsor, showBannerAd, selectedTab, isFeatured, CFPLocalytics.COMPANY_LIST);

        CompanyDetailsFragment companyDetailsFragment = new CompanyDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(CompanyDashFragment.COMPANY_ID, id);
        args.putBoolean(CompanyDetailsFragment.SHOW_BOOTH_MARKER, true);
        companyDetailsFragment.setArguments(args);

        // The details replace the dashboard in CompanyParentFragment's container; back shows the
        // dashboard again
        Fragment companyDashFragment = getParentFragment();
        // The list's parent is the dashboard, and the dashboard's parent owns
        // companyFragmentContainer.
        FragmentManager fragmentManager = companyDashFragment.getParentFragment().getChildFragmentManager();
        // The class name serves both as the fragment tag and as the back-stack name.
        String backStackName = companyDetailsFragment.getClass().getName();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Hiding rather than replacing keeps the dashboard and its list state in place under the
        // details screen.
        fragmentTransaction.hide(companyDashFragment);
        fragmentTransaction.add(R.id.companyFragmentContainer, companyDetailsFragment, backStackName);
        fragmentTransaction.addToBackStack(backStackName);
        fragmentTransaction.commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Get the currently selected fair id
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // With no fair chosen the query asks for fair_id 0.
        Integer currentFairID = sp.getInt("selectedFairID", 0);

        // A null sponsor id becomes "0", so the sponsor loader asks for _id 0 and the All tab
        // leaves out only _id 0.
        String featuredSponsorID = CompanyParentFragment.getFeaturedSponsorID();
        if (featuredSponsorID == null) {
            featuredSponsorID = "0";
        }

        // All values go in as bound arguments; the search text is wrapped in % wildcards, so "ban"
        // becomes "%ban%" and "" matches every name.
        String selectionClause = "fair_id = ? AND is_active = ? AND name LIKE ?";
        List<String> selectionArgs = new ArrayList<>(Arrays.asList(
                currentFairID.toString(), "true", "%" + mQueryText + "%"));

        if (id == SPONSOR_LOADER) {
            selectionClause += " AND _id = ?";
            selectionArgs.add(featuredSponsorID);
        } else {
            // Only the companies loader gets the tab's extra condition; the sponsor loader's
            // condition is already complete.
            switch (mPosition) {
                case ALL:
                    // The sponsor row is shown by the sponsor loader
                    selectionClause += " AND _id != ?";
                    selectionArgs.add(featuredSponsorID);
                    break;
                case FAVORITES:
                    selectionClause += " AND is_favorite = ?";
                    selectionArgs.add("true");
                    break;
                case NOTES:
                    // Rows with empty notes are dropped; in SQL a NULL notes value also fails this
                    // comparison, so those rows are left out as well.
                    selectionClause += " AND notes != ?";
                    selectionArgs.add("");
                    break;
                case FILTERED:
                    // The helper appends one argument for each matching filter to selectionArgs,
                    // after the three base arguments, in the same order as its placeholders.
                    selectionClause += getSelectedFiltersClause(currentFairID, selectionArgs);
                    break;
                default:
                    break;
            }
        }

        return new CursorLoader(
                getActivity(),
                Server.Companies.CONTENT_URI,
                mProjection,
                selectionClause,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "name ASC");
    }

    /**
     * Companies whose column named by a selected filter's field_name contains that filter's
     * value, for any selected filter; none when no filter is selected.
     */
    private String getSelectedFiltersClause(Integer currentFairID, List<String> selectionArgs) {
        List<String> companyColumns;
        // Only the column names of this result are used; the rows do not matter.
        Cursor companiesCursor = getActivity().getContentResolver().query(Server.Companies.CONTENT_URI,
                null, "_id = ?", new String[]{"-1"}, null);
        companyColumns = Arrays.asList(companiesCursor.getColumnNames());
        companiesCursor.close();

        List<String> filterClauses = new ArrayList<>();
        Cursor filtersCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI,
                new String[]{"field_name", "value"},
                "fair_id = ? AND is_active = ? AND is_selected = ?",
                new String[]{currentFairID.toString(), "true", "true"}, null);

        while (filtersCursor.moveToNext()) {
            String fieldName = filtersCursor.getString(0);
            // Only a company column can be matched
            if (companyColumns.contains(fieldName)) {
                // The field name goes into the SQL text, limited by the check above to the
                // companies table's own columns, while the value is a bound argument wrapped in %
                // wildcards.
                filterClauses.add(fieldName + " LIKE ?");
                selectionArgs.add("%" + filtersCursor.getString(1) + "%");
            }
        }
        // Both cursors are closed here because this query runs outside a loader, which would
        // otherwise own them.
        filtersCursor.close();

        // With no usable filter, " AND 0" makes the whole condition false, so the Filtered tab is
        // empty instead of listing every company.
        if (filterClauses.isEmpty()) {
            return " AND 0";
        }
        // Selected filters widen each other with OR; for example, two matching filters on columns
        // f1 and f2 give " AND (f1 LIKE ? OR f2 LIKE ?)" and add two arguments.
        return " AND (" + TextUtils.join(" OR ", filterClauses) + ")";
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, since the loader owns and closes the cursors
        // it delivers.
        if (loader.getId() == SPONSOR_LOADER) {
            mSponsorCursorAdapter.swapCursor(cursor);
        } else {
            mCompaniesCursorAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading one that the loader is about to
        // close.
        if (loader.getId() == SPONSOR_LOADER) {
            mSponsorCursorAdapter.swapCursor(null);
        } else {
            mCompaniesCursorAdapter.swapCursor(null);
        }
    }
}
