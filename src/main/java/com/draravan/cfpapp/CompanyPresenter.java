package com.draravan.cfpapp;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.TitleOverrides;

import java.util.Arrays;

/**
 * Builds the display strings for a company's booth and attendance day from cursor values and
 * configured field settings.
 */
public class CompanyPresenter {

    public static final String TAG = "COMPANY_PRESENTER";

    /**
     * This method should be used to obtain a combined display name consisting of booth field
     * display name and company's booth number.
     *
     * @param companyCursor  cursor containing company with booth number field
     * @return String
     */
    public static String getCombinedBoothDisplayName(Cursor companyCursor) {

        // A missing booth_number column leaves the number empty, so the result falls back to the
        // not-yet-assigned text. The literal string "null" counts as no value.
        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        String combinedBoothField = "Booth ";
        String boothNumber = "";

        if (Arrays.asList(companyCursor.getColumnNames()).contains("booth_number")) {
            boothNumber = companyCursor.getString(companyCursor.getColumnIndex("booth_number"));
        } else {
            Log.e(TAG, "Company cursor in getCombinedBoothDisplayName does not contain Server.Companies.BOOTH_NUMBER column");
        }

        // The prefix stays "Booth " when the field is inactive or its display name is the text
        // "null". An empty display name drops the prefix entirely.
        if(fieldsAccessor.fieldIsActive("booth_number") && !fieldsAccessor.getFieldDisplayName("booth_number").equals("null")) {

            if(fieldsAccessor.getFieldDisplayName("booth_number").isEmpty()) {
                combinedBoothField = "";
            } else {
                combinedBoothField = fieldsAccessor.getFieldDisplayName("booth_number") + " ";
            }

        }
        // With display name "Table" and number "12" this gives "Table 12".
        if(fieldsAccessor.fieldIsActive("booth_number")) {

            if(!TextUtils.isEmpty(boothNumber) && !boothNumber.equals("null")) {
                combinedBoothField += boothNumber;
            } else { //Booth number is empty
                combinedBoothField += titleOverrides.getTitle(R.string.company_booth_not_yet_assigned);
            }
        } else { //Booth number field is inactive
            combinedBoothField += titleOverrides.getTitle(R.string.company_booth_not_yet_assigned);
        }

        return combinedBoothField;
    }

    /**
     * This method should be used to obtain a combined display name consisting of day attending field
     * display name, company's day attending and loaded application's day_attending flag value.
     *
     * @param companyCursor cursor containing company with day attending field
     * @param daysAttending The value of flag indicating application's support for displaying company's days of attendance.
     * @return String
     */
    public static String getCombinedDayAttendingDisplayName(Cursor companyCursor, String daysAttending) {

        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();

        String combinedDayField = "";
        String dayAttending = "";

        if(Arrays.asList(companyCursor.getColumnNames()).contains("day_attending")) {
            dayAttending = companyCursor.getString(companyCursor.getColumnIndex("day_attending"));
        }
        else {
            Log.e(TAG, "Company cursor in getCombinedDayAttendingDisplayName method does not contain Server.Companies.DAY_ATTENDING column");
        }
        // Returns "" unless the flag is set, the field is active and the value is non-empty and
        // not "null".
        if(daysAttending.equals("true") && fieldsAccessor.fieldIsActive("day_attending") && dayAttending != null && !dayAttending.equals("null") && !dayAttending.equals("")) {
                // With display name "Day" and value "Friday" this gives "Day Friday". A blank or
                // "null" name yields just "Friday".
                if(!TextUtils.isEmpty(fieldsAccessor.getFieldDisplayName("day_attending")) && !fieldsAccessor.getFieldDisplayName("day_attending").equals("null")) {
                    combinedDayField = fieldsAccessor.getFieldDisplayName("day_attending") + " " + dayAttending;
                }
                else { // field_display_name null or empty
                    combinedDayField = dayAttending;
                }
        }
        return combinedDayField;
    }
}
