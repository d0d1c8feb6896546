/*
 * Sends analytics to Localytics. String constants name screens, events, metadata keys and their
 * values. Each public log method builds a metadata map through a private builder and passes it
 * with an event name to Localytics.tagEvent, some first tagging a screen with tagScreen. Each
 * builder returns a new HashMap, so callers can add keys before sending, as the event and tip
 * screen methods do. One custom dimension, slot 0, is also set and mirrored in shared preferences,
 * so later calls can tell whether one was already saved.
 */
package com.draravan.cfpapp.localytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.DraraVan;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class CFPLocalytics {

    /******************
     * LOCALYTICS PUBLIC VARIABLES
     *****************/
    public static final int ADD_EVENT_REQUEST_CODE = 100;


    /******************
     * LOCALYTICS CONSTANTS
     *****************/
    public static final String SCREEN_VIEW_ACTION = "screen view";
    /**
     * The Category value for user interactions; the screen-view builder and the company details
     * event use SCREEN_VIEW_ACTION instead.
     */
    public static final String UI_ACTION = "ui_action";

    /**
     * Screen names, passed in as screenName and sent under the Screen Name key. EVENT_DETAILS is
     * fixed in logLocalyticsEventScreenViewed, and MORE_MENU also serves as the event name of both
     * More menu events.
     */
    public static final String CAREER_FAIR_TIPS = "Career Fair Tips";
    public static final String FAIR_TIP_DETAIL = "Fair Tip Detail";
    public static final String FAIR_LIST = "Fair List";
    public static final String FAIR_MAP = "Fair Map";
    public static final String ANNOUNCEMENTS_LIST = "Announcements List";
    public static final String MORE_MENU = "More Menu";
    public static final String FILTERS_LIST = "Filters List";
    public static final String COMPANY_DETAILS = "Company Details";
    public static final String FAIR_TIP_VIDEO = "Fair Tip Video";
    public static final String EVENT_LIST = "Event List";
    public static final String EVENT_DETAILS = "Event Details";
    public static final String SPLASH_SCREEN = "Splash Screen";

    // Event Metadata
    public static final String event_title = "event_title";

    // Event Type
    public static final String EVENT_ADDED = "Event Added";
    /**
     * Event names given to tagEvent; MORE_SUB_MENU_CLICKED and MORE_MENU_VIEWED instead go in as
     * Action values under the More Menu event.
     */
    public static final String EVENT_ADD_TAPPED = "Event Add Tapped";
    public static final String COMPANY_LIST = "Company List";
    public static final String SCREEN_VIEWED = "Screen Viewed";
    public static final String COMPANY_DETAILS_VIEWED = "Company Details Viewed";
    public static final String COMPANY_LIST_SPONSOR = "Company List Sponsor";
    public static final String EVENT_INFO = "Event Info";
    public static final String MORE_SUB_MENU_CLICKED = "More Sub Menu Clicked";
    public static final String MORE_MENU_VIEWED = "More Menu Viewed";
    public static final String FILTER_SELECTED = "Filter Selected";
    public static final String EVENT_INFO_GET_DIRECTIONS = "Event Info Get Directions";
    public static final String EVENT_INFO_ADD_TO_CALENDAR = "Event Info Add to Calendar";
    public static final String EVENT_INFO_CONTACT_ORGANIZER = "Event Info Contact Organizer";
    public static final String EVENT_INFO_TAKE_SURVEY = "Event Info Take Survey";
    public static final String COMPANY_DETAILS_BOOTH_TAPPED = "Company Details Booth Tapped";
    public static final String BANNER_AD_IMPRESSION = "Banner Ad Impression";
    public static final String BANNER_AD_TAP = "Banner Ad Tap";
    public static final String SPLASH_SCREEN_SPONSOR = "Splash Screen Sponsor";
    public static final String EVENT_LOCATION_TAPPED = "Event Location Tapped";
    public static final String COMPANY_LIST_SEARCH = "Company List Search";

    // Metadata Category
    public static final String CATEGORY = "Category";
    /**
     * Metadata keys. Category appears on most events, while the search and banner events carry
     * only their own keys.
     */
    public static final String SCREEN_NAME = "Screen Name";
    public static final String TIP_NAME = "Tip Name";
    public static final String COMPANY_NAME = "Company Name";
    public static final String COMPANY_IS_SPONSOR = "Is Sponsor";
    public static final String COMPANY_SELECTED_TAB = "Selected Tab";
    public static final String COMPANY_IS_FEATURED = "Is Featured";
    public static final String COMPANY_BANNER_SHOWN = "Banner Shown";
    public static final String ACTION = "Action";
    public static final String FILTER_NAME = "Filter Name";
    public static final String FILTER_TYPE = "Filter Type";
    public static final String LOCATION = "Location";
    public static final String EVENT_NAME = "Event Name";
    public static final String COMPANY_SEARCH_TEXT = "Search Text";

    /**
     * Visited, Website Click, Favorite, Unfavorite and Note Created serve as event names for the
     * company log methods below.
     */
    public static final String COMPANY_STATE_FILTERED = "Filtered";
    public static final String COMPANY_VISITED = "Visited";
    public static final String COMPANY_WEBSITE_CLICKED = "Website Click";
    public static final String COMPANY_FAVORITE = "Favorite";
    public static final String COMPANY_UNFAVORITE = "Unfavorite";
    public static final String COMPANY_NOTE_CREATED = "Note Created";
    public static final String COMPANY_STATE_ALL = "All";
    public static final String COMPANY_STATE_NOTES = "Notes";
    public static final String COMPANY_STATE_FAVORITES = "Favorites";
    /******************
     * LOCALYTICS PUBLIC METHODS
     *****************/

    // Sets the custom dimension when overwriting is requested or when none has been saved yet,
    // and saves the value in sharedPreference
    public static void setLocalyticsCustomDimension(String localyticsCustomDimensionValue,
                                                    Context context,
                                                    String tag,
                                                    boolean isDefault) {
        // The stored value lives under "localyticsCustomDimension" in the DraraVan.getSP()
        // preferences file.
        SharedPreferences sharedPref = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Null means no dimension has been saved yet.
        String currentCustomDimension = sharedPref.getString("localyticsCustomDimension", null);
        // Example: with "A" saved, a call with "B" and isDefault false changes nothing; with
        // isDefault true, both slot 0 and the saved value become "B".
        if (isDefault || currentCustomDimension == null) {
            // Slot 0 is the only custom dimension set in this class.
            Localytics.setCustomDimension(0, localyticsCustomDimensionValue);
            // The caller's tag is logged with the value, and only when the dimension is actually
            // set.
            Log.d("CFP_LOCALYTICS", tag + " Setting custom dimension: " + localyticsCustomDimensionValue);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("localyticsCustomDimension", localyticsCustomDimensionValue);
            // commit() writes synchronously on the calling thread, so the value is on disk when
            // this returns.
            editor.commit();
        }
    }

    /**
     * With enableTagScreen false, only the Screen Viewed event is sent. Example: (FAIR_LIST, true)
     * tags screen "Fair List" and sends "Screen Viewed" with Category "screen view" and Screen
     * Name "Fair List".
     */
    public static void logLocalyticsScreenViewed(String screenName, boolean enableTagScreen) {
        if (enableTagScreen)
            Localytics.tagScreen(screenName);
        Map<String, String> eventMetaData = getLocalyticsScreenViewedMetaData(screenName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetaData);
    }

    /**
     * Always reports EVENT_DETAILS as the screen, and adds the event's name to the shared
     * screen-view metadata.
     */
    public static void logLocalyticsEventScreenViewed(String eventName) {
        Localytics.tagScreen(EVENT_DETAILS);
        Map<String, String> eventMetaData = getLocalyticsScreenViewedMetaData(EVENT_DETAILS);
        eventMetaData.put(EVENT_NAME, eventName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetaData);
    }

    /**
     * Works like a screen view with tagging on, plus a Tip Name key.
     */
    public static void logLocalyticsTipsScreenViewed(String screenName, String tipName) {
        Localytics.tagScreen(screenName);
        Map<String, String> eventMetaData = getLocalyticsScreenViewedMetaData(screenName);
        eventMetaData.put(TIP_NAME, tipName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetaData);
    }

    /**
     * Company actions send Category ui_action and Company Name, under the event name each method
     * picks.
     */
    public static void logLocalyticsCompanyFavorited(String companyName) {
        Localytics.tagEvent(COMPANY_FAVORITE, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyUnfavorited(String companyName) {
        Localytics.tagEvent(COMPANY_UNFAVORITE, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyVisited(String companyName) {
        Localytics.tagEvent(COMPANY_VISITED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyWebsiteViewed(String name) {
        Localytics.tagEvent(COMPANY_WEBSITE_CLICKED, getLocalyticsCompanyEventMetadata(UI_ACTION, name));
    }

    public static void logLocalyticsNoteAddedToCompany(String companyName) {
        Localytics.tagEvent(COMPANY_NOTE_CREATED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }


    /**
     * Unlike the other company events, Category here is "screen view". The six values pass through
     * unchanged, except that an empty selected tab is left out.
     */
    public static void logLocalyticsCompanyDetailsViewed(String companyName,
                                                         String companyIsSponsor,
                                                         String bannerShown,
                                                         String selectedTab,
                                                         String isFeatured,
                                                         String location) {
        Localytics.tagEvent(COMPANY_DETAILS_VIEWED,
                getLocalyticsCompanyDetailsViewedMetadata(SCREEN_VIEW_ACTION,
                        companyName,
                        companyIsSponsor,
                        bannerShown,
                        selectedTab,
                        isFeatured,
                        location));
    }

    public static void logLocalyticsCompanyDetailsBoothTapped(String name) {
        Localytics.tagEvent(COMPANY_DETAILS_BOOTH_TAPPED, getLocalyticsCompanyEventMetadata(UI_ACTION, name));
    }

    public static void logLocalyticsCompanyListSponsor(String name) {
        Localytics.tagEvent(COMPANY_LIST_SPONSOR, getLocalyticsCompanyEventMetadata(UI_ACTION, name));
    }

    /**
     * Sends Category ui_action plus Filter Name and Filter Type.
     */
    public static void logLocalyticsFilterSelected(String name, String type) {
        Localytics.tagEvent(FILTER_SELECTED, getLocalyticsFilterSelectedMetadata(name, type));
    }

    /**
     * The four event-info actions send only Category ui_action.
     */
    public static void logLocalyticsAddToCalendar() {
        Localytics.tagEvent(EVENT_INFO_ADD_TO_CALENDAR, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsGetDirections() {
        Localytics.tagEvent(EVENT_INFO_GET_DIRECTIONS, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsContactOrganizer() {
        Localytics.tagEvent(EVENT_INFO_CONTACT_ORGANIZER, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsSurveyClicked() {
        Localytics.tagEvent(EVENT_INFO_TAKE_SURVEY, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsSplashScreenSponsorShown(String name) {
        Localytics.tagEvent(SPLASH_SCREEN_SPONSOR, getLocalyticsCompanyEventMetadata(UI_ACTION, name));
    }

    /**
     * Event add and location taps send Category ui_action and Event Name.
     */
    public static void logLocalyticsEventAdded(String eventName) {
        Localytics.tagEvent(EVENT_ADDED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    public static void logLocalyticsEventAddTapped(String eventName) {
        Localytics.tagEvent(EVENT_ADD_TAPPED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    public static void logLocalyticsEventLocationTapped(String eventName) {
        Localytics.tagEvent(EVENT_LOCATION_TAPPED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    /**
     * Both More menu methods send the More Menu event and differ only by their Action value.
     */
    public static void logLocalyticsMoreSubMenuClicked() {
        Localytics.tagEvent(MORE_MENU, getLocalyticsMoreEventMetadata(UI_ACTION, MORE_SUB_MENU_CLICKED));
    }

    public static void logLocalyticsMoreMenuViewed() {
        Localytics.tagEvent(MORE_MENU, getLocalyticsMoreEventMetadata(UI_ACTION, MORE_MENU_VIEWED));
    }

    /**
     * Banner events carry Location and Company Name but no Category key.
     */
    public static void logLocalyticsBannerAdImpression(String location, String companyName) {
        Localytics.tagEvent(BANNER_AD_IMPRESSION, getLocalyticsCompanyBannerEventMetadata(location, companyName));
    }

    public static void logLocalyticsBannerAdTap(String location, String companyName) {
        Localytics.tagEvent(BANNER_AD_TAP, getLocalyticsCompanyBannerEventMetadata(location, companyName));
    }

    /**
     * The search text is the only metadata.
     */
    public static void logLocalyticsCompanyListSearch(String searchText) {
        Localytics.tagEvent(COMPANY_LIST_SEARCH, getLocalyticsCompanySearchEventMetadata(searchText));
    }


    /******************
     * LOCALYTICS PRIVATE METHODS
     *****************/
    @NonNull
    private static Map<String, String> getLocalyticsScreenViewedMetaData(String screenName) {
        // A fresh mutable map on each call, so a caller that puts extra keys does not affect other
        // events.
        Map<String, String> eventMetaData = new HashMap<>();
        eventMetaData.put(CATEGORY, SCREEN_VIEW_ACTION);
        eventMetaData.put(SCREEN_NAME, screenName);
        return eventMetaData;
    }

    private static Map<String, String> getLocalyticsCompanySearchEventMetadata(String searchText) {
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(COMPANY_SEARCH_TEXT, searchText);
        return eventMetadata;
    }

    private static Map<String, String> getLocalyticsCompanyBannerEventMetadata(String location, String companyName) {
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(LOCATION, location);
        eventMetadata.put(COMPANY_NAME, companyName);
        return eventMetadata;
    }

    private static Map<String, String> getLocalyticsCompanyEventMetadata(String category, String companyName) {
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(COMPANY_NAME, companyName);
        return eventMetadata;
    }

    private static Map<String, String> getLocalyticsCompanyDetailsViewedMetadata(
     String category,
     String companyName,
     String companyIsSponsor,
     String companyBannerShown,
     String companySelectedTab,
     String companyIsFeatured,
     String companyLocation) {
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(COMPANY_NAME, companyName);
        eventMetadata.put(COMPANY_IS_SPONSOR, companyIsSponsor);
        eventMetadata.put(COMPANY_BANNER_SHOWN, companyBannerShown);
        // TextUtils.isEmpty is true for both null and "", so the Selected Tab key is left out in
        // either case; the other values are put as given, null included.
        if (!TextUtils.isEmpty(companySelectedTab)) {
            eventMetadata.put(COMPANY_SELECTED_TAB, companySelectedTab);
        }
        eventMetadata.put(COMPANY_IS_FEATURED, companyIsFeatured);
        eventMetadata.put(LOCATION, companyLocation);
        return eventMetadata;
    }


    private static Map<String, String> getLocalyticsFilterSelectedMetadata(String filterName, String filterType) {
        Map<String, String> eventMetaData = new HashMap<>();
        // Category is fixed to ui_action here rather than passed in.
        eventMetaData.put(CATEGORY, UI_ACTION);
        eventMetaData.put(FILTER_NAME, filterName);
        eventMetaData.put(FILTER_TYPE, filterType);
        return eventMetaData;
    }

    private static Map<String, String> getLocalyticsEventMetadata(String category) {
        Map<String, String> eventMetaData = new HashMap<>();
        eventMetaData.put(CATEGORY, category);
        return eventMetaData;
    }

    private static Map<String, String> getLocalyticsEventClickedMetadata(String category, String eventName) {
        Map<String, String> eventMetaData = new HashMap<>();
        eventMetaData.put(CATEGORY, category);
        eventMetaData.put(EVENT_NAME, eventName);
        return eventMetaData;
    }

    /**
     * Example: logLocalyticsMoreMenuViewed yields Category "ui_action" and Action "More Menu
     * Viewed".
     */
    private static Map<String, String> getLocalyticsMoreEventMetadata(String category, String action) {
        Map<String, String> eventMetaData = new HashMap<>();
        eventMetaData.put(CATEGORY, category);
        eventMetaData.put(ACTION, action);
        return eventMetaData;
    }
}
