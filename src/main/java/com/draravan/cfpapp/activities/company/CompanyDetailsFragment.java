/*
 * Shows one company's record from the content provider: its name, logo, day attending, banner,
 * website, booth, favorite toggle, note and the fair's extra fields. onActivityCreated reads the
 * current fair and the company id, then starts two loaders, one for fields (id 1) and one for the
 * company (id 2). onLoadFinished stores each cursor, and on the first delivery in which both are
 * present it fills mCompanyDetails, builds the views with createDetailsLayout, adds
 * keyboard-hiding touch listeners and may show a one-time tip. The booth row passes an Intent to
 * the host activity, which onAttach requires to implement OnMapBoothSelectedListener. The favorite
 * row keeps its state in view tags and writes changes back through the ContentResolver.
 */
package com.draravan.cfpapp.activities.company;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.CompanyPresenter;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.custom.CompanyNotesField;
import com.draravan.cfpapp.custom.FadedEdgeDraweeView;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * Fragment showing details of a company
 */
public class CompanyDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
    OverrideListenerInterface, LocalyticsSelectionInterface {

  // The default tag for this class
  private static final String TAG = "CompanyDetailsFragment";
  /**
   * Argument key read in onCreate, defaulting to true; when false, the booth row is hidden and the
   * first-time tip is skipped.
   */
  public static final String SHOW_BOOTH_MARKER = "SHOW_BOOTH_MARKER";

  // Object for callback when booth on the map is selected
  private OnMapBoothSelectedListener mOnMapBoothSelectedCallback;
  /**
   * Each cursor is set by onLoadFinished and stays null until its loader delivers;
   * createDetailsLayout reads both, so it only runs once neither is null.
   */
  private Cursor mCompanyCursor, mFieldsCursor;

  /**
   * Guards against rebuilding the views: after the first build, later deliveries only replace the
   * cursor fields and add no more rows to the layout.
   */
  boolean firstLoad = true;

  /**
   * Read from the "COMPANY_ID" argument and appended to the companies URI by the company loader;
   * getLong gives 0 when the argument is absent.
   */
  private Long companyID;
  // To track if the company has a note already
  private boolean mCompanyHasNote = false;

  /**
   * Selected fair from shared preferences, 0 if none was stored; it becomes the first selection
   * argument of the fields query.
   */
  private Integer mCurrentFairID = 0;

  /**
   * Kept as the stored string ("false" by default) and passed unchanged to CompanyPresenter when
   * building the day-attending text.
   */
  private String isMultiDay;

  /**
   * Copy of the SHOW_BOOTH_MARKER argument, controlling the booth row and the tip.
   */
  private boolean showBoothMarker = true;

  /**
   * Handle of the logo fetch, kept only so onDestroy can close it; it stays null when no logo is
   * requested.
   */
  private DataSource<CloseableReference<CloseableImage>> mLogoDataSource;

  /**
   * Set in onActivityCreated; used for the screen hits that carry the company name as custom
   * dimension 3 and for favorite events.
   */
  private Tracker mTracker;

  /**
   * Becomes true only in createDetailsLayout, when the banner image is already cached, so
   * logLocalyticsEvents logs a banner impression only on calls made after the layout is built.
   */
  private boolean mIsBannerCompany = false;

  // Part of company details
  private class CompanyDetails {
    /**
     * Booth coordinates are kept as strings and passed unchanged as Intent extras when the booth
     * row is tapped.
     */
    public String boothX1;
    public String boothY1;
    public String name;
    public String url;
    /**
     * Read with getInt, so a null map_app_id column gives 0.
     */
    public int mapID;
    public String dayAttending;
  }

  // Container Activity must implement this interface
  public interface OnMapBoothSelectedListener {
    /**
     * Receives an Intent aimed at MainNavigationActivity, carrying the booth coordinates, name,
     * map id and day; the host decides how to act on it.
     */
    public void onMapBoothSelected(Intent intent);
  }

  /**
   * Created in onActivityCreated before the loaders start, filled once in onLoadFinished, and read
   * later by the click handlers for the website, banner and booth.
   */
  private CompanyDetails mCompanyDetails;

  // Fields query info
  private String[] mFieldsProjection = {"field_name", "display_name", "is_active"};
  /**
   * The two placeholders are the fair id and the active flag, filled in onCreateLoader; name,
   * booth_number and day_attending are left out because the header and booth rows already show
   * them.
   */
  private String mFieldsSelectionClause =
      "fair_id = ? AND " +
          "is_active = ? AND " +
          "field_name != \"name\" AND " +
          "field_name != \"booth_number\" AND " +
          "field_name != \"day_attending\"";
  /**
   * Filled in onCreateLoader just before the fields CursorLoader is built.
   */
  private String[] mFieldsSelectionArgs = new String[2];
  /**
   * This order decides the order in which the extra fields are added to the holder layout.
   */
  private String mFieldsSortOrder = "sort_order ASC";

  // Company details query info
  String[] mCompanyProjection = {
      "_id",
      "name", "description", "booth_number",
      "website", "industries", "majors",
      "jobs", "is_favorite", "is_visited",
      "logo_path", "x1", "y1",
      "degree_levels", "work_authorizations", "position_types",
      "day_attending", "map_app_id", "notes",
      "field_1", "field_2", "field_3",
      "field_4", "field_5", "banner_ad_background_color",
      "banner_ad_image_url", "show_banner_ad", "is_sponsor"
  };

  /**
   * Log Localytics events
   */
  @Override
  public void logLocalyticsEvents() {
    // The screen view is logged on every call; the banner impression also needs the banner flag
    // and the details object.
    CFPLocalytics.logLocalyticsScreenViewed("Company Details", true);
    if (mIsBannerCompany && mCompanyDetails != null) {
      CFPLocalytics.logLocalyticsBannerAdImpression("Company Details", mCompanyDetails.name);
    }
    // Also sends a screen view named "Company Details" through the analytics tracker.
    sendGoogleAnalytics();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // to use callback
    try {
      // The host activity must implement the listener, because the booth row calls it; otherwise
      // attaching fails with a ClassCastException.
      mOnMapBoothSelectedCallback = (OnMapBoothSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnCompanySelectedListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped on detach so the fragment holds no reference to an activity it has left.
    mOnMapBoothSelectedCallback = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The fragment must be created with an arguments bundle: getArguments() is dereferenced here
    // and again for COMPANY_ID.
    showBoothMarker = getArguments().getBoolean(SHOW_BOOTH_MARKER, true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Closing the data source releases the pipeline's result and stops further delivery to the
    // subscriber. Because the layout is built only once, the fetch runs on through a pause.
    if (mLogoDataSource != null) {
      mLogoDataSource.close();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Show the menu
    setHasOptionsMenu(true);

    // Inflated without attaching, as onCreateView requires; the fragment manager adds the view to
    // the container.
    View v = inflater.inflate(R.layout.fragment_company_details, container, false);

    return v;
  }

  @Override
  public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    Toolbar toolBar = (Toolbar) v.findViewById(R.id.companyDetailsToolbar);

    // The toolbar title is left empty because the company name is shown in the header below it.
    NavigationBarHelper.setupToolBarForFragment(this, toolBar, "", true);
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);

    // Get the default tracker
    mTracker = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();

    // Preferences file named by DraraVan.getSP(); it holds the selected fair id and multi-day
    // flag, and the tip flag that displayTips reads.
    SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(),
        Context.MODE_PRIVATE);

    mCurrentFairID = sp.getInt("selectedFairID", 0);
    isMultiDay = sp.getString("selectedFairIsMultiDay", "false");
    // Read here rather than in onCreate, but before the loaders start, because the company loader
    // needs it to build its URI.
    companyID = getArguments().getLong("COMPANY_ID");

    // Must exist before any loader delivers, because onLoadFinished writes into it without a null
    // check.
    mCompanyDetails = new CompanyDetails();

    // Start loaders
    getLoaderManager().initLoader(1, null, this);
    // Ids 1 and 2 match the cases in onCreateLoader; the two cursors may arrive in either order,
    // so onLoadFinished waits for both.
    getLoaderManager().initLoader(2, null, this);

    // Log (Localytics)
    logLocalyticsEvents();
  }

  @Override
  public void updateDrawablesColors() {
    // Reapplies the override colors to the toolbar, header, company name and day text; it needs a
    // created view and a toolbar that already has a navigation icon.
    ColorOverrides colorOverrides = ColorOverrides.getInstance();

    int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
    int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

    Toolbar toolBar = (Toolbar) getView().findViewById(R.id.companyDetailsToolbar);

    toolBar.setBackgroundColor(actionBarBackgroundColor);
    // MULTIPLY tints the navigation icon with the action-bar text color so the back arrow matches
    // the header text.
    toolBar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);

    LinearLayout companyDetailsHeader = (LinearLayout) getView().findViewById(R.id.companyDetailsHeader);
    companyDetailsHeader.setBackgroundColor(actionBarBackgroundColor);

    TextView companyNameTextView = (TextView) getView().findViewById(R.id.companyDetailsCompanyNameData);
    companyNameTextView.setTextColor(actionbarTextColor);

    TextView companyDayTextView = (TextView) getView().findViewById(R.id.companyDetailsDayAttendingData);
    companyDayTextView.setTextColor(actionbarTextColor);
  }

  /**
   * Nothing on this screen takes an override title, so this is left empty.
   */
  @Override
  public void updateTitleTextViews() {

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean toRet;

    // The toolbar home button acts like the system back button; other items go to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().onBackPressed();
        toRet = true;
        break;
      default:
        toRet = super.onOptionsItemSelected(item);
        break;
    }

    return toRet;
  }

  /**
   * Populate the UI with the details of the company
   */
  private void createDetailsLayout() {
    // Runs only from onLoadFinished, once both cursors are present and mCompanyDetails is filled,
    // and only on the first such delivery.
    ColorOverrides colorOverrides = ColorOverrides.getInstance();
    final FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();

    int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

    LinearLayout header = (LinearLayout) getView().findViewById(R.id.companyDetailsHeader);
    header.setBackgroundColor(actionBarBackgroundColor);

    // Move to the company row
    mCompanyCursor.moveToFirst();

    // Company Name
    TextView companyNameTextView = (TextView) getView().findViewById(R.id.companyDetailsCompanyNameData);
    int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
    companyNameTextView.setTextColor(actionBarTextColor);

    final int col = mCompanyCursor.getColumnIndex("name");
    final String name = mCompanyCursor.getString(col);
    companyNameTextView.setText(name);
    // Sends a screen hit tagged with the company name as custom dimension 3, so analytics can
    // break down views by company.
    mTracker.send(new HitBuilders.ScreenViewBuilder()
        .setCustomDimension(3, name)
        .build());

    // Company logo (if we're displaying logos)
    final ImageView logoImageView = (ImageView) getView().findViewById(R.id.companyDetailsCompanyLogo);
    int logoPathColumn = mCompanyCursor.getColumnIndex("logo_path");
    // A null logo_path means the company has no logo, which hides the logo view in the else branch
    // below.
    String logo_path = mCompanyCursor.getString(logoPathColumn);

    // Get the setting if we're showing the logo, and whether the company has one
    if (ActiveFairAccessor.getInstance().showLogosInList() && logo_path != null) {
      // Load image
      Uri imageUri = Uri.parse(logo_path);

      // Progressive rendering lets the pipeline decode partial images while the download is still
      // running.
      ImageRequest imageRequest =
          ImageRequestBuilder
              .newBuilderWithSource(imageUri)
              .setProgressiveRenderingEnabled(true)
              .build();
      ImagePipeline imagePipeline = Fresco.getImagePipeline();

      // The fragment is passed as the caller context of the request; the returned data source is
      // stored so onDestroy can close it.
      mLogoDataSource = imagePipeline.fetchDecodedImage(imageRequest, this);

      // Until a bitmap arrives, the default image is tinted with the header text color; the tint
      // is removed at 346 so the real logo keeps its own colors.
      logoImageView.setColorFilter(actionBarTextColor, PorterDuff.Mode.MULTIPLY);

      // The UI-thread executor runs the callbacks on the main thread, so they can change the
      // ImageView directly.
      mLogoDataSource.subscribe(new BaseBitmapDataSubscriber() {
        @Override
        public void onNewResultImpl(@Nullable Bitmap bitmap) {
          // A null bitmap leaves the tinted default image in place.
          if (bitmap != null) {
            logoImageView.setImageBitmap(bitmap);
            logoImageView.setColorFilter(null);
            // The new bitmap can have a different size from the default image, so the layout is
            // measured again.
            logoImageView.requestLayout();
          }
        }

        // On failure nothing changes, and the tinted default image stays visible.
        @Override
        public void onFailureImpl(DataSource dataSource) {

        }
      }, UiThreadImmediateExecutorService.getInstance());
    } else {
      // Not showing logos, or no logo to show, so hide the logo field
      logoImageView.setVisibility(View.GONE);
    }

    // Day Attending
    TextView dayAttending = (TextView) getView().findViewById(R.id.companyDetailsDayAttendingData);

    // CompanyPresenter combines the cursor's day columns with the multi-day flag; an empty result
    // hides the day line.
    String combinedDayField =
        CompanyPresenter.getCombinedDayAttendingDisplayName(mCompanyCursor, isMultiDay);

    if (!TextUtils.isEmpty(combinedDayField)) {
      dayAttending.setText(combinedDayField);
      dayAttending.setTextColor(actionBarTextColor);
      dayAttending.setVisibility(View.VISIBLE);
    } else {
      dayAttending.setVisibility(View.GONE);
    }

    // Banner Ad
    final FrameLayout companyBannerFrameLayout = (FrameLayout) getView().findViewById(R.id.companyBannerContainer);
    final FadedEdgeDraweeView companyBannerDraweeView = (FadedEdgeDraweeView) getView().findViewById(R.id.companyBannerDraweeView);
    int bannerAdBackgroundColorPathColumn = mCompanyCursor.getColumnIndex("banner_ad_background_color");
    int bannerAdImagePathColumn = mCompanyCursor.getColumnIndex("banner_ad_image_url");
    final int showBannerColumn = mCompanyCursor.getColumnIndex("show_banner_ad");
    String shouldShowBannerAd = mCompanyCursor.getString(showBannerColumn);
    // The banner needs two things: the fair's banner setting, and a show_banner_ad column equal to
    // the exact string "true" (so "TRUE" or null hide it).
    if (ActiveFairAccessor.getInstance().showBannerAdsInList() &&
        shouldShowBannerAd != null && shouldShowBannerAd.equals("true")) {
      // Load the background color
      String bannerAdBackgroundColor = mCompanyCursor.getString(bannerAdBackgroundColorPathColumn);
      if (!TextUtils.isEmpty(bannerAdBackgroundColor)) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        companyBannerFrameLayout.setBackgroundColor(Color.parseColor(bannerAdBackgroundColor));
      }

      // Load the image if applicable
      String bannerAdImagePath = mCompanyCursor.getString(bannerAdImagePathColumn);
      // The banner is shown only when its image is already in the Fresco cache; otherwise the
      // frame stays hidden even though its background color may have been set.
      if (bannerAdImagePath != null && Utils.isUriInFrescoCache(Uri.parse(bannerAdImagePath))) {
        mIsBannerCompany = true;
        companyBannerFrameLayout.setVisibility(View.VISIBLE);
        // A banner tap opens the website only if it passes the same checks as the website row; it
        // passes false to didSelectWebsite so the tap is logged as a banner tap, not also as a
        // website view.
        companyBannerFrameLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (fieldsAccessor.fieldIsActive("website")
                && URLUtil.isValidUrl(mCompanyDetails.url)
                && Patterns.WEB_URL.matcher(mCompanyDetails.url).matches()) {
              CFPLocalytics.logLocalyticsBannerAdTap("Company Details", name);
              // Then visit the website
              didSelectWebsite(name, false);
            }
          }
        });

        companyBannerDraweeView.setImageURI(Uri.parse(bannerAdImagePath));
      } else {
        companyBannerFrameLayout.setVisibility(View.GONE);
      }

      // The fade-in animation is attached to the banner image view whether or not the frame is
      // visible.
      Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_animation);
      companyBannerDraweeView.setAnimation(fadeInAnimation);
    } else {
      companyBannerFrameLayout.setVisibility(View.GONE);
    }

    // Website
    RelativeLayout websiteMenuItemLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsWebsiteLayout);
    final TextView websiteTextView = (TextView) getView().findViewById(R.id.companyDetailsWebsiteText);

    // A null url fails URLUtil.isValidUrl first, so the pattern matcher never sees null; a bare
    // host such as "example.com" has no scheme and also fails isValidUrl, which hides the row.
    if (fieldsAccessor.fieldIsActive("website") && URLUtil.isValidUrl(mCompanyDetails.url)
        && Patterns.WEB_URL.matcher(mCompanyDetails.url).matches()) {
      websiteMenuItemLayout.setVisibility(View.VISIBLE);
      websiteMenuItemLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
        @Override
        public void onClick(View view) {
          didSelectWebsite(name, true);
        }
      });
      // The row label is the fair's display name for the website field, not a fixed string.
      String websiteDisplayName = fieldsAccessor.getFieldDisplayName("website");
      websiteTextView.setText(websiteDisplayName);
    } else {
      websiteMenuItemLayout.setVisibility(View.GONE);
    }

    // Booth
    RelativeLayout boothLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsBoothLayout);

    if (showBoothMarker) {
      // CompanyPresenter builds the booth text from the company cursor, which is still on its
      // first row.
      String combinedBoothField = CompanyPresenter.getCombinedBoothDisplayName(mCompanyCursor);

      final TextView boothData = (TextView) getView().findViewById(R.id.companyDetailsBoothData);
      boothData.setText(combinedBoothField);

      // The Intent is built from mCompanyDetails, filled in onLoadFinished, and handed to the host
      // through the callback set in onAttach.
      boothLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
        @Override
        public void onClick(View view) {
          CFPLocalytics.logLocalyticsCompanyDetailsBoothTapped(name);
          // onMapBoothSelected - our Activity handles the rest
          Intent mapIntent = new Intent(CompanyDetailsFragment.this.getActivity(), MainNavigationActivity.class);
          mapIntent.putExtra("x1", mCompanyDetails.boothX1);
          mapIntent.putExtra("y1", mCompanyDetails.boothY1);
          mapIntent.putExtra("name", mCompanyDetails.name);
          mapIntent.putExtra("map_app_id", mCompanyDetails.mapID);
          mapIntent.putExtra("day_attending", mCompanyDetails.dayAttending);

          mOnMapBoothSelectedCallback.onMapBoothSelected(mapIntent);
        }
      });
    } else {
      // Don't show the booth marker
      boothLayout.setVisibility(View.GONE);
    }

    // Favorites
    final TextView favoriteText = (TextView) getView().findViewById(R.id.companyDetailsFavoriteText);
    final ImageView favoriteIcon = (ImageView) getView().findViewById(R.id.companyDetailsFavoriteIcon);
    int favoriteCol = mCompanyCursor.getColumnIndex("is_favorite");
    int visitedCol = mCompanyCursor.getColumnIndex("is_visited");

    // Boolean.valueOf(String) is true only for "true" in any letter case; null or any other text,
    // such as "1", gives false.
    boolean favorite = Boolean.valueOf(mCompanyCursor.getString(favoriteCol));
    boolean visited = Boolean.valueOf(mCompanyCursor.getString(visitedCol));

    if (favorite) {
      favoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_star_filled));
      favoriteText.setText(R.string.favorited_text);
    } else {
      favoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_star_outline_24dp));
      favoriteText.setText(R.string.comany_details_menu_favorite);
    }

    RelativeLayout favoriteLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsFavoriteLayout);
    // The favorite state lives in view tags, so the shared click listener can read and flip it
    // without touching the cursor.
    favoriteLayout.setTag(R.id.ID_TAG, mCompanyCursor.getLong(mCompanyCursor.getColumnIndex("_id")));
    favoriteLayout.setTag(R.id.FAVORITE_TAG, Boolean.valueOf(favorite));
    favoriteLayout.setTag(R.id.VISITED_TAG, Boolean.valueOf(visited));
    favoriteLayout.setTag(R.id.NAME_TAG, name);

    // One listener object is shared; everything it needs comes from this view's tags and child
    // views.
    favoriteLayout.setOnClickListener(mOnFavoriteClickListener);

    // Notes
    EditText notesText = ((CompanyNotesField) getView().findViewById(R.id.companyDetailsNotesData)).getEdit_text();
    // Tags the note editor with the same company id that the favorite row carries.
    notesText.setTag(R.id.ID_TAG, mCompanyCursor.getLong(mCompanyCursor.getColumnIndex("_id")));
    String companyNoteText = mCompanyCursor.getString(mCompanyCursor.getColumnIndex("notes"));
    // mCompanyHasNote records whether a note already existed, so "note added" is logged at most
    // once per screen.
    if (companyNoteText != null && companyNoteText.length() > 0) {
      notesText.setText(mCompanyCursor.getString(mCompanyCursor.getColumnIndex("notes")));
      mCompanyHasNote = true;
    } else {
      mCompanyHasNote = false;
    }

    notesText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // The event fires when focus leaves a non-empty editor and no note was there before;
        // clearing the text later does not reset the flag.
        if (view instanceof EditText && !hasFocus) {
          if (((EditText) view).getText() != null
              && ((EditText) view).getText().length() > 0
              && !mCompanyHasNote) {
            // Log has taken note (Localytics)
            CFPLocalytics.logLocalyticsNoteAddedToCompany(name);
            mCompanyHasNote = true;
          }
        }
      }
    });

    // Custom fields
    int i;

    // Get the holder element
    LinearLayout fieldHolder = (LinearLayout) getView().findViewById(R.id.companyDetailsFieldsHolder);
    // Reset fields to first field
    mFieldsCursor.moveToFirst();

    // Column indexes are looked up once, before the loop moves through the rows.
    int displayCol = mFieldsCursor.getColumnIndex("display_name");
    int fieldCol = mFieldsCursor.getColumnIndex("field_name");

    // Loop through cursor
    for (i = 0; i < mFieldsCursor.getCount(); i++) {
      String displayName = mFieldsCursor.getString(displayCol);
      String fieldName = mFieldsCursor.getString(fieldCol);

      // getColumnIndex returns -1 when the field name is not in mCompanyProjection, which sends
      // the row to the warning branch.
      final int companyCursorFieldCol = mCompanyCursor.getColumnIndex(fieldName);

      // Create view and add to the layout
      if (companyCursorFieldCol >= 0) {
        String fieldValue = mCompanyCursor.getString(companyCursorFieldCol);

        // Create inflater
        LayoutInflater inflater = (LayoutInflater) getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create display name textview and value textview
        TextView tvDisplayName = (TextView) inflater.inflate(R.layout.textview_details_display_name, null);
        // Inflated with a null root, so the layout params in the inflated file are ignored and the
        // holder's defaults apply.
        TextView tvFieldValue = (TextView) inflater.inflate(R.layout.textview_details_value, null);

        // A null value, or one that is blank after trimming, adds neither the label nor the value.
        if (fieldValue != null && !fieldValue.trim().equals("")) {
          // An empty display name adds only the value, with no label above it.
          if (!displayName.equals("")) {
            tvDisplayName.setText(displayName);
            fieldHolder.addView(tvDisplayName);
          }

          // A website given as an extra field is handled by the click listener (links and focus
          // turned off) and shown in lowercase.
          if (fieldName.equals("website")) {
            tvFieldValue.setLinksClickable(false);
            tvFieldValue.setFocusable(false);
            tvFieldValue.setOnClickListener(new TextView.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Passes true, so a successful launch from this view is logged as a website view.
                didSelectWebsite(name, true);
              }
            });
            fieldValue = fieldValue.toLowerCase();
          }

          tvFieldValue.setText(fieldValue);
          fieldHolder.addView(tvFieldValue);

        }
      } else {
        // Logged only; the loop goes on to the next field.
        Log.w(TAG, "-createDetailsLayout: Field not present in company details");
      }

      // Go to next row
      mFieldsCursor.moveToNext();
    }
  }

  /**
   * Did select website
   */
  private void didSelectWebsite(String companyName, boolean shouldLogWebsiteViewed) {
    // Checks the pattern again; a url that does not match does nothing.
    if (Patterns.WEB_URL.matcher(mCompanyDetails.url).matches()) {
      // Intent ACTION_VIEW = open a web page
      Intent webIntent = new Intent(Intent.ACTION_VIEW);
      webIntent.setData(Uri.parse(mCompanyDetails.url));

      // Resolve the intent
      try {
        // resolveActivity returns null when no installed app can open the URL, in which case
        // nothing is launched or logged.
        if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
          getActivity().startActivity(webIntent);
          // The website view is logged only after startActivity returns without an exception.
          if (shouldLogWebsiteViewed) {
            CFPLocalytics.logLocalyticsCompanyWebsiteViewed(companyName);
          }
        }
      } catch (Exception ex) {
        // Any launch exception is logged and then swallowed, so the screen stays open.
        Log.e(TAG, "Website launch failure:" + ex.getMessage());
      }
    }
  }

  /**
   * Set image for the image view using the local image path
   */
  private boolean setImage(ImageView imageView, String localPath) {
    // Resolves localPath inside the app's private files directory via getFileStreamPath; the
    // result only says a non-empty path was given, because the file is not checked.
    boolean success = false;

    if (localPath != null && localPath.length() > 0) {
      // Fetch the file
      File file = getActivity().getBaseContext().getFileStreamPath(localPath);

      // Set the image
      String uriString = file.getPath();
      Uri uri = Uri.parse(uriString);
      imageView.setImageURI(uri);
      success = true;
    }

    return success;
  }

  /**
   * Setup hiding keyboard by tapping outside of a text field
   */
  public void setupUI(View view) {

    // Set up touch listener for non-text box views to hide keyboard
    if (!(view instanceof EditText)) {
      // Returning false lets the touch go on to the view's own handling, so taps and clicks still
      // work after the keyboard hides.
      view.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          hideSoftKeyboard();
          return false;
        }

      });
    }

    // If a layout container, iterate over children
    if (view instanceof ViewGroup) {
      // Recursing through every child gives each non-EditText view in the tree the same listener.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View innerView = ((ViewGroup) view).getChildAt(i);

        setupUI(innerView);
      }
    }
  }

  /**
   * Hide the soft keyboard
   */
  public void hideSoftKeyboard() {
    // Get manager
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    // Hide
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }

  /**
   * Launches a new loader
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Stays null for any id other than 1 or 2.
    CursorLoader cursorLoader = null;

    switch(id) {
      case 1:
        // Fields loader
        mFieldsSelectionArgs[0] = mCurrentFairID.toString();
        // Active flags are stored as text, so the second argument is "true"; for fair 12 the
        // arguments are {"12", "true"}.
        mFieldsSelectionArgs[1] = "true";

        cursorLoader = new CursorLoader(
            getActivity(),
            Server.Fields.CONTENT_URI,
            mFieldsProjection,
            mFieldsSelectionClause,
            mFieldsSelectionArgs,
            mFieldsSortOrder);

        break;
      case 2:
        // Company loader
        cursorLoader = new CursorLoader(
            getActivity(),
            ContentUris.withAppendedId(Server.Companies.CONTENT_URI, companyID),
            mCompanyProjection,
            null,
            null,
            null);
        // The company query uses only the id in the URI, with no selection or sort order.
        break;
      default:
        break;
    }

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The loader id tells which cursor this delivery carries.
    int id = loader.getId();

    if (id == 1) {
      mFieldsCursor = data;
    } else if (id == 2) {
      mCompanyCursor = data;
    }

    // Wait until both loaders have delivered their cursors
    if (mFieldsCursor != null && mCompanyCursor != null) {
      // Only the first delivery of both cursors builds the screen; later ones just replace the
      // stored cursor.
      if (firstLoad) {
        firstLoad = false;

        int boothX1Column = mCompanyCursor.getColumnIndex("x1");
        int boothY1Column = mCompanyCursor.getColumnIndex("y1");
        int mapColumn = mCompanyCursor.getColumnIndex("map_app_id");
        int dayColumn = mCompanyCursor.getColumnIndex("day_attending");
        // The company row must exist: every read below uses the first row.
        mCompanyCursor.moveToFirst();
        mCompanyDetails.boothX1 = mCompanyCursor.getString(boothX1Column);
        mCompanyDetails.boothY1 = mCompanyCursor.getString(boothY1Column);
        mCompanyDetails.name = mCompanyCursor.getString(mCompanyCursor.getColumnIndex("name"));
        // This url feeds the website row, the banner click and didSelectWebsite, so it must be set
        // here before createDetailsLayout runs. The stored website is lowercased before it goes
        // through Utils.fixWWWUrlString; a company with no website keeps a null url.
        String website = mCompanyCursor.getString(mCompanyCursor.getColumnIndex("website"));
        mCompanyDetails.url = website == null ? null : Utils.fixWWWUrlString(website.toLowerCase());
        mCompanyDetails.mapID = mCompanyCursor.getInt(mapColumn);
        mCompanyDetails.dayAttending = mCompanyCursor.getString(dayColumn);

        createDetailsLayout();
        // Asks for a new layout pass after the header and field rows were added.
        getView().requestLayout();

        // Setup UI for keyboard listener
        setupUI(getView().findViewById(R.id.companyDetailsBaseLayout));

        // Start tip (One time)
        if (showBoothMarker) {
          // The tip mentions the floor plan, so it is shown only when the booth row is visible.
          displayTips();
        }
      }
    }
  }

  /**
   * Nothing is released here; the cursor fields keep their last values.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Google analytics
   */
  private void sendGoogleAnalytics() {

    // Get the default tracker
    Tracker t = ((DraraVan)DraraVan.getAppContext()).getDefaultTracker();

    // Set screen name
    t.setScreenName("Company Details");

    // Send a screen view
    t.send(new HitBuilders.ScreenViewBuilder().build());
  }

  // Listener for favoriting a company
  private View.OnClickListener mOnFavoriteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // These tags were set in createDetailsLayout; the casts unbox them back to primitives.
      long id = (long)v.getTag(R.id.ID_TAG);
      boolean favorite = (boolean)v.getTag(R.id.FAVORITE_TAG);
      boolean visited = (boolean)v.getTag(R.id.VISITED_TAG);
      // The text and icon are looked up under the tapped row, so the listener does not need a
      // reference to the fragment's views.
      TextView favoriteText = (TextView)v.findViewById(R.id.companyDetailsFavoriteText);
      ImageView favoriteIcon = (ImageView)v.findViewById(R.id.companyDetailsFavoriteIcon);
      String name = (String)v.getTag(R.id.NAME_TAG);

      // Debug log
      Log.v(TAG, "Title clicked, row %d" + Long.toString(id));

      // Put the updated "favorite" column into the entry
      ContentValues values = new ContentValues();

      // Repeats the screen hit carrying the company name before the favorite or unfavorite event
      // is sent.
      mTracker.send(new HitBuilders.ScreenViewBuilder()
          .setCustomDimension(3, name)
          .build());

      // Toggle favorite
      if (favorite == true) {

        // Log unfavorite (Localytics)
        CFPLocalytics.logLocalyticsCompanyUnfavorited(name);
        // Unset favorite and visited
        values.put("is_favorite", "false");
        // Unfavoriting clears both the favorite and visited columns in the same update.
        values.put("is_visited", "false");
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("ui_action")
            .setAction("Unfavorite")
            .setLabel(name)
            .setValue(1)
            .build());
        // The tags flip so the next tap sees the new state without waiting for the cursor to
        // reload.
        v.setTag(R.id.FAVORITE_TAG, !favorite);
        v.setTag(R.id.VISITED_TAG, !visited);
        favoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_star_outline_24dp));
        favoriteText.setText(R.string.comany_details_menu_favorite);
      } else {
        // Log favorite (Localytics)
        CFPLocalytics.logLocalyticsCompanyFavorited(name);
        // Set favorite
        values.put("is_favorite", "true");
        // Favoriting changes only is_favorite; is_visited is not part of this update.
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("ui_action")
            .setAction("Favorite")
            .setLabel(name)
            .setValue(1)
            .build());
        v.setTag(R.id.FAVORITE_TAG, !favorite);
        favoriteIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_star_filled));
        favoriteText.setText(R.string.favorited_text);
      }

      // Update the record
      String idString = "_id = \"" + Long.toString(id) + "\"";
      // The views are updated before this write, so the UI changes even if the update matches no
      // row; for id 42 the selection is _id = "42".
      v.getContext().getContentResolver().update(Server.Companies.CONTENT_URI, values, idString, null);
    }
  };

  /******************
   * Display tips
   ******************/
  protected void displayTips(){
    SharedPreferences pref = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
    // Defaults to true, so the tip appears on the first visit to this screen with the booth row
    // shown.
    Boolean firstTime = pref.getBoolean("firstTimeCompanyDetails", true);

    if(firstTime){

      // Update shared preference
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean("firstTimeCompanyDetails", false);
      // The flag is cleared and committed synchronously before the dialog shows, so the tip
      // appears at most once even if the dialog is never dismissed.
      editor.commit();

      // Show the dialog
      FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog = new FirstTimeScreenTipDialogFragment();

      String messageText;
      // Employer builds use a different tip message.
      if (BuildConfig.EMPLOYER_APP) {
        messageText = getString(R.string.first_time_comp_details_recon);
      } else {
        messageText = getString(R.string.first_time_comp_details);
      }

      TitleOverrides titleOverrides = TitleOverrides.getInstance();
      String replacementTextEmployer = titleOverrides.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
      String replacementTextFloorPlan = titleOverrides.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();

      // The placeholders are replaced with lowercased override titles, for example
      // {REPLACE_EMPLOYER} becomes "employer" if that is the override title.
      messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer).replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);

      Bundle args = new Bundle();
      args.putString("messageText", messageText);
      args.putString("buttonText", "Very Nice!");
      firstTimeScreenTipDialog.setArguments(args);
      // Shown through the child fragment manager, so the dialog is tied to this fragment.
      firstTimeScreenTipDialog.show(getChildFragmentManager(), "SCREEN_TIP_COMP_DETAILS");
    }
  }
}
