/*
 * Builds the filter screen each time the view is created, from the fair id stored under
 * "selectedFairID". It queries that fair's active, filterable fields in sort order, then runs one
 * query per field for its active filters, adding a heading and a check box per filter to the
 * holder. Each check box is tagged with its filter row id and the field's display name. One shared
 * listener reads those tags, writes is_selected back to the row and logs a Localytics event when a
 * filter is checked. The list is built once per view, so rows that change later show only when the
 * view is built again.
 */
package com.draravan.cfpapp.activities.company;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * The filter screen: the active filters of the selected fair's active, filterable fields, under
 * each field's display name. A checked filter is stored as selected and drives the Filtered tab.
 */
public class FiltersFragment extends NavTabFragment {

    private static final String TAG = "FILTERS_FRAGMENT";

    /**
     * Returned by getBackstackName; being the class's full name, it differs from the other
     * screens' back stack names.
     */
    public static final String BACKSTACK_NAME = FiltersFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filters, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.filtersToolBar);

        // The up button goes back to the company list
        NavigationBarHelper.setupToolBarForFragment(this, toolBar, getTabName(), true);

        // Every call appends views to the holder, so it runs once, on the freshly inflated layout.
        createFiltersLayout((LinearLayout) view.findViewById(R.id.filtersHolder));

        // Logged on each view creation, including a return from the back stack.
        logLocalyticsEvents();
    }

    /**
     * Adds each field's display name followed by a check box for each of its filters
     */
    private void createFiltersLayout(LinearLayout filtersHolder) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Get the currently selected fair id
        Integer currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);

        // Flags are stored as the text "true" or "false", so they are matched as strings; the fair
        // id is 0 when no fair was ever chosen.
        Cursor fieldsCursor = getActivity().getContentResolver().query(Server.Fields.CONTENT_URI,
                new String[]{"field_name", "display_name"},
                "fair_id = ? AND is_active = ? AND is_filterable = ?",
                new String[]{currentFairID.toString(), "true", "true"},
                "sort_order ASC");

        // One filters query runs per field row, so three fields cost four queries in all.
        while (fieldsCursor.moveToNext()) {
            String fieldName = fieldsCursor.getString(0);
            String displayName = fieldsCursor.getString(1);

            // Sorted by value as text, so "10" comes before "9".
            Cursor filtersCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI,
                    new String[]{"_id", "value", "is_selected"},
                    "fair_id = ? AND field_name = ? AND is_active = ?",
                    new String[]{currentFairID.toString(), fieldName, "true"},
                    "value ASC");

            // A field without filters gets no heading
            if (filtersCursor.getCount() > 0) {
                // Inflated with the holder for its layout params but not attached, so addView
                // below puts the heading before the field's check boxes.
                TextView tvDisplayName = (TextView) inflater.inflate(R.layout.textview_details_display_name, filtersHolder, false);
                tvDisplayName.setText(displayName);
                filtersHolder.addView(tvDisplayName);
            }

            while (filtersCursor.moveToNext()) {
                CheckBox filterCheckBox = (CheckBox) inflater.inflate(R.layout.filter_list_item, filtersHolder, false);
                filterCheckBox.setText(filtersCursor.getString(1));
                // Any value but "true", including null, leaves the box unchecked.
                filterCheckBox.setChecked("true".equals(filtersCursor.getString(2)));
                // Stored as a boxed Long; the listener casts it back to long.
                filterCheckBox.setTag(R.id.ID_TAG, filtersCursor.getLong(0));
                // The field's display name goes with the filter's text into the analytics event.
                filterCheckBox.setTag(R.id.NAME_TAG, displayName);
                // Set after the stored state, so only the user's taps are saved
                filterCheckBox.setOnCheckedChangeListener(mOnFilterCheckedListener);
                filtersHolder.addView(filterCheckBox);
            }

            // Closed per field, so only the fields cursor stays open across the loop.
            filtersCursor.close();
        }

        fieldsCursor.close();
    }

    // Listener for checking and unchecking a filter
    private CompoundButton.OnCheckedChangeListener mOnFilterCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Throws if a view without this tag reaches the listener; every box built here has
            // one.
            long id = (long) buttonView.getTag(R.id.ID_TAG);

            ContentValues values = new ContentValues();
            // Written as text to match the "true" comparison used when the boxes are built.
            values.put("is_selected", isChecked ? "true" : "false");

            // Only checking is logged; unchecking still updates the row.
            if (isChecked) {
                CFPLocalytics.logLocalyticsFilterSelected(buttonView.getText().toString(),
                        (String) buttonView.getTag(R.id.NAME_TAG));
            }

            // Updates exactly one row, chosen by _id, synchronously on the UI thread, on every
            // toggle.
            buttonView.getContext().getContentResolver().update(Server.Filters.CONTENT_URI, values,
                    "_id = ?", new String[]{Long.toString(id)});
        }
    };

    @Override
    public void handleSelection() {}

    @Override
    public Drawable getIcon() {
        // Not a tab of its own
        return null;
    }

    @Override
    public String getTabName() {
        // Also the toolbar title set in onViewCreated, so an override shows in both places.
        return TitleOverrides.getInstance().getTitle(R.string.filter_settings);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void updateDrawablesColors() {

        // Uses the same toolbar id as onViewCreated, so it needs the view to exist.
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.filtersToolBar);

        updateToolBarColors(toolBar);
    }

    @Override
    public void updateTitleTextViews() {

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.filtersToolBar);
        // Reads the title from the same source as getTabName so a changed override is applied.
        toolBar.setTitle(getTabName());
    }

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FILTERS_LIST, true);
    }
}
