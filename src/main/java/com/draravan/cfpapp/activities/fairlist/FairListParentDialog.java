/*
 * Shows the fair list as a child fragment inside a full-screen dialog with a themed toolbar and,
 * in employer builds, a bottom bar with support, change-organization and update buttons.
 * onViewCreated styles the toolbar and may show the upgrade prompt. It then wires the bottom bar
 * and adds the list fragment unless a restored one already exists. Between onStart and onStop the
 * dialog is registered on the event bus, so an UpdateFairListEvent rebuilds the toolbar from
 * shared preferences. Closing through the toolbar icon or the back key first runs
 * resetSelectedOrg, which in employer builds writes the active app's names and id back to
 * preferences.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.AppListParentDialog;
import com.draravan.cfpapp.activities.AppUpdateDialogFragment;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FairListParentDialog extends DialogFragment {

    /**
     * Log tag, also passed to the Localytics custom-dimension call in resetSelectedOrg.
     */
    private final String TAG = "FAIR_LIST_DIALOG";

    /**
     * Read only in onResume; when true, the activity is replaced by the splash screen.
     */
    private boolean restartNeededFlag = false;
    public FairListParentDialog() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fairs_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Check for AppUpgrade
        final SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

        setupToolbar(view);

        // The prompt needs the stored upgrade flag and the DraraVan in-memory flag to be unset;
        // setting that flag right after showing keeps the prompt from reappearing while it stays
        // set.
        if (sp.getBoolean("appNeedsUpgrade", false) && !DraraVan.getAppNeedsUpdateDisplayed()) {
            AppUpdateDialogFragment appUpdateDialog = new AppUpdateDialogFragment();
            appUpdateDialog.show(getActivity().getSupportFragmentManager(), "APPUPDATE_FAIRLIST");
            DraraVan.setAppNeedsUpdateDisplayed(true);
        }

        // In non-employer builds the whole bottom bar is hidden, so none of its handlers or colors
        // are set up.
        if (BuildConfig.EMPLOYER_APP) {
            setupButtonHandlers();
            setupBottomBarTextViews();
            colorizeDrawables();
        }
        else {
            View bottomBarLayout = view.findViewById(R.id.fairListBottomLinearLayout);
            bottomBarLayout.setVisibility(View.GONE);
        }


        FragmentManager fragmentManager = getChildFragmentManager();
        // A recreated dialog already holds the list its child fragment manager restored.
        if (fragmentManager.findFragmentByTag(FairListFragment.class.getName()) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FairListFragment fragment = new FairListFragment();

        // Used as the fragment tag, not as a back-stack entry; it must equal the tag looked up
        // above or a recreated dialog would add a second list.
        String backStackName = fragment.getClass().getName();

        fragmentTransaction.add(R.id.fairListFrameLayout, fragment, backStackName);
        fragmentTransaction.commit();
        // Runs the add immediately so the list fragment is attached before onViewCreated returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Also called from onUpdateFairListEvent, so it must stay repeatable: it reapplies title,
     * colors, icon and listener each time.
     */
    private void setupToolbar(View view) {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fairListToolBar);

        String toolBarTitle = getToolBarTitle();
        toolbar.setTitle(toolBarTitle);
        toolbar.setTitleTextColor(actionbarTextColor);
        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

        // MULTIPLY blends the toolbar text color into the icon pixels, so the close icon matches
        // the title color.
        toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);

        // The host activity must be a MainNavigationActivity, or the cast in this listener throws
        // after the dialog is dismissed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSelectedOrg();
                dismiss();
                ((MainNavigationActivity) getActivity()).resumeLocalytics();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set dialog fullscreen
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Widening to MATCH_PARENT here, after the dialog window exists, turns the dialog
        // full-screen on every resume.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);

        // Re-reading the title each resume picks up a selectedAppFullName changed while the dialog
        // was hidden.
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.fairListToolBar);
        toolbar.setTitle(getToolBarTitle());

        logLocalyticsEvents();

        // When set, the splash screen is started and the current activity finished, so nothing
        // after this should rely on the activity staying alive.
        if(restartNeededFlag) {
            Intent splashScreenActivityIntent = new Intent(getActivity(), SplashScreenActivity.class);
            startActivity(splashScreenActivityIntent);
            getActivity().finish();
        }

        // Sends a Google Analytics screen-view hit on every resume, not just the first.
        Tracker tracker = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
        tracker.setScreenName("Fair List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop; events posted while the dialog is stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * MAIN thread mode is needed because the handler touches toolbar views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFairListEvent(UpdateFairListEvent fairListEvent) {
        // The event can arrive before the view is created or after it is destroyed; the toolbar is
        // rebuilt only when a view exists.
        if(getView() != null) {
            setupToolbar(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network (null info) it returns false.
     */
    public boolean isOnline() {
        boolean isOnline;

        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            isOnline = true;
        } else {
            isOnline = false;
        }

        return isOnline;
    }


    /**
     * Starts from the base string resource and, in employer builds, appends the stored
     * organization name in parentheses, e.g. base plus " (N/A)" when no name has been saved.
     */
    private String getToolBarTitle() {
        String title = getString(R.string.fair_dialog_toolbar_text);

        final SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        if(BuildConfig.EMPLOYER_APP) {
            String orgFullName = sp.getString("selectedAppFullName", "N/A");
            title = title + " (" + orgFullName + ")";
        }
        return title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclasses Dialog only to intercept the back key; resetSelectedOrg runs before every
        // real close.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // Collapse an expanded toolbar action view before closing the dialog
                if(getView() == null) {
                    resetSelectedOrg();
                    super.onBackPressed();
                }
                else {
                    Toolbar toolbar = (Toolbar) getView().findViewById(R.id.fairListToolBar);

                    // Looks up the toolbar menu item with id 0; if its action view is open, back
                    // only collapses it and the dialog stays open.
                    if(toolbar.getMenu().findItem(0).isActionViewExpanded()) {
                        toolbar.collapseActionView();
                    }
                    else {
                        resetSelectedOrg();
                        super.onBackPressed();
                    }
                }
            }
        };
        // The layout supplies its own Toolbar, so the window's default title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * In employer builds, re-reads the Mobile_Apps row whose app_id equals the active fair's
     * mobile app id and stores its short name, full name and id as the selected app. Only the
     * first matching row is used; with no match, preferences, server path and tags are left
     * untouched.
     */
    private void resetSelectedOrg() {
        if (BuildConfig.EMPLOYER_APP) {
            ActiveFairAccessor activeFairAccessor = ActiveFairAccessor.getInstance();

            String[] schoolsProjection = {"_id", "name", "short_name", "is_active", "has_active_fairs",
                    "employer_visible", "app_id", "fair_list_screen_title"};

            String where = "app_id = ?";
            String[] whereArgs = {String.valueOf(activeFairAccessor.getMobileAppId())};


            ContentResolver cr = DraraVan.getAppContext().getContentResolver();
            Uri uri = Server.Mobile_Apps.CONTENT_URI;
            Cursor schoolsCursor = cr.query(
                    uri,
                    schoolsProjection,
                    where,
                    whereArgs,
                    null);

            if (null != schoolsCursor && schoolsCursor.moveToFirst()) {
                int appNameIndex = schoolsCursor.getColumnIndex("short_name");
                String shortName = schoolsCursor.getString(appNameIndex);

                int mobile_appIDIndex = schoolsCursor.getColumnIndex("app_id");
                int mobile_app_ID = schoolsCursor.getInt(mobile_appIDIndex);

                int fullNameIndex = schoolsCursor.getColumnIndex("name");
                String fullName = schoolsCursor.getString(fullNameIndex);

                SharedPreferences spMain = DraraVan.getAppContext().getSharedPreferences(
                        DraraVan.getSP(), Context.MODE_PRIVATE);
                SharedPreferences.Editor e = spMain.edit();

                // Keys written here are read elsewhere in this class: selectedAppFullName feeds
                // the toolbar title and the support email body.
                e.putBoolean("appSelected", true);
                e.putString("selectedAppShortName", shortName);
                e.putString("selectedAppFullName", fullName);
                if (BuildConfig.EMPLOYER_APP) {
                    // Points server paths at this organization's short name so later requests
                    // target it.
                    ServerPathGen.setSchoolSubPath(shortName);
                }
                e.putInt("selectedAppID", mobile_app_ID);
                // commit writes synchronously, so reads that follow already see the restored
                // values.
                e.commit();

                // The dimension takes the form "<short name> : <app id>".
                String schoolDimensionValue = ServerPathGen.getShortName() + " : " + activeFairAccessor.getAppId();
                CFPLocalytics.setLocalyticsCustomDimension(schoolDimensionValue, getContext(), TAG, true);

                // employer app only
                OneSignal.sendTag("MOBILE_APP_" + mobile_app_ID, "TRUE");
            }
            // The cursor is closed whether or not it had a row.
            if (null != schoolsCursor) {
                schoolsCursor.close();
            }
        }
    }

    /**
     * Tints the bottom-bar icons, bar background and logo with the overridable theme colors. It
     * relies on getView(), so it must run after the view exists. The same dot drawable instance is
     * set on every button image.
     */
    private void colorizeDrawables() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int dashboardIconColor = colorOverrides.getColor(R.color.dashboard_icon_color);
        int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

        Drawable bottomDotDrawable = getResources().getDrawable(R.drawable.dashboard_bottom_button_dot);
        bottomDotDrawable.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);

        ImageView supportButtonIconImageView = (ImageView) getView().findViewById(R.id.fairListSupportButtonImageView);
        supportButtonIconImageView.setImageDrawable(bottomDotDrawable);
        ImageView updatesButtonIconImageView = (ImageView) getView().findViewById(R.id.fairListUpdateButtonImageView);
        updatesButtonIconImageView.setImageDrawable(bottomDotDrawable);

        if(BuildConfig.EMPLOYER_APP) {
            ImageView fairsButtonIconImageView = (ImageView) getView().findViewById(R.id.fairListOrgsButtonImageView);
            fairsButtonIconImageView.setImageDrawable(bottomDotDrawable);
        }
        else {
            // When this branch runs, the change-organization button is hidden instead of given an
            // icon.
            LinearLayout changeFairsButton = (LinearLayout) getView().findViewById(R.id.fairListButtonChangeFairs);
            changeFairsButton.setVisibility(View.GONE);
        }


        Drawable tmpDrawable;
        tmpDrawable = getActivity().getResources().getDrawable(R.drawable.custom_title_background);
        tmpDrawable.setColorFilter(actionBarBackgroundColor, PorterDuff.Mode.MULTIPLY);

        // The bottom bar background uses the action bar color so it matches the toolbar.
        LinearLayout supportedByLinearLayout = (LinearLayout) getView().findViewById(R.id.fairListBottomBar);
        supportedByLinearLayout.setBackgroundDrawable(tmpDrawable);

        tmpDrawable = getActivity().getResources().getDrawable(R.drawable.white_logo);
        tmpDrawable.setColorFilter(actionBarTextColor, PorterDuff.Mode.MULTIPLY);
        ImageView companyLogoImageView = (ImageView) getView().findViewById(R.id.companyLogoImageView);
        companyLogoImageView.setImageDrawable(tmpDrawable);
    }

    /**
     * Sets the version label, e.g. versionName "2.3" shows as " (2.3)", and colors both labels
     * with the toolbar text color. Any failure is only logged, leaving the labels as inflated.
     */
    private void setupBottomBarTextViews() {
        int actionBarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            String appVersion = pInfo.versionName;

            TextView poweredByTextView = (TextView) getView().findViewById(R.id.poweredByTextView);
            poweredByTextView.setTextColor(actionBarTextColor);

            TextView mainVersionTextView = (TextView) getView().findViewById(R.id.mainVersionTextView);
            mainVersionTextView.setText(" (" + appVersion + ")");
            mainVersionTextView.setTextColor(actionBarTextColor);

        }catch(Exception e){
            Log.e(TAG, "-setupBottomBarTextViews() - No package name found");
        }
    }

    /**
     * Tapping updates asks for a partial refresh and a long press asks for a full one. Returning
     * true from the long-press listener consumes it so no tap also fires.
     */
    private void setupButtonHandlers() {
        View supportButton = getView().findViewById(R.id.fairListButtonSupport);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectSupportButton();
            }
        });

        View orgListButton = getView().findViewById(R.id.fairListButtonChangeFairs);
        orgListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectOrgListButton();
            }
        });

        View updatesButton = getView().findViewById(R.id.fairListButtonUpdates);
        updatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didSelectGetUpdatesButton(true);
            }
        });

        updatesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                didSelectGetUpdatesButton(false);
                return true;
            }
        });
    }

    /**
     * A "checking" toast is always shown first. If ServerContentProvider.getData reports that no
     * job could start, a second toast says a partial or full update is already running, matching
     * the request.
     */
    private void didSelectGetUpdatesButton(boolean partialUpdate) {
        Log.d(TAG, "didSelectGetUpdatesButton()");
        CharSequence text = getString(R.string.checking_for_updates);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getContext(), text, duration);
        toast.show();

        // this returns true if a job can be started
        boolean taskRun = ServerContentProvider.getData(partialUpdate, null);
        if(!taskRun) {
            String toastText;
            if(partialUpdate) {
                toastText = getString(R.string.updates_in_progress);
            }
            else {
                toastText = getString(R.string.full_update_in_progress);
            }
            Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
        }
    }

    private void didSelectOrgListButton() {
        Log.d(TAG, "didSelectOrgListButton()");
        AppListParentDialog appListParentDialog = new AppListParentDialog();

        appListParentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        // Any existing "AppListDialog" is removed and the removal executed at once, so show()
        // never leaves two dialogs under the same tag.
        if (this.getActivity().getSupportFragmentManager().findFragmentByTag("AppListDialog") != null) {
            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this.getActivity().getSupportFragmentManager().findFragmentByTag("AppListDialog"));
            fragmentTransaction.commit();
            this.getActivity().getSupportFragmentManager().executePendingTransactions();
        }
        appListParentDialog.show(this.getActivity().getSupportFragmentManager(), "AppListDialog");

    }

    /**
     * Opens an email chooser with a prefilled subject and a body listing app label, version,
     * organization and Android release. The version falls back to "Unknown" if package info fails,
     * and a toast reports when no app can handle the intent.
     */
    private void didSelectSupportButton() {
        Log.d(TAG, "didSelectSupportButton()");
        String appVersion;
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            appVersion = pInfo.versionName;
        }catch(Exception e){
            Log.d(TAG, "didSelectSupportButton() - No package name found");
            appVersion = "Unknown";
        }

        String emailBody = "-------- DO NOT DELETE --------"
                + "\nApp: " + getString(R.string.app_label) + " (" + appVersion + ")"
                + "\nOrg: " + getSchoolName()
                + "\nPlatform: Android (" + Build.VERSION.RELEASE + ")"
                + "\n-------- DO NOT DELETE --------"
                + "\n<Please tell us how we can help you below.>\n\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  ,new String[]{"support@helpdesk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        i.putExtra(Intent.EXTRA_TEXT   , emailBody);

        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Employer builds read the stored organization name, defaulting to "N/A"; other builds use a
     * fixed string resource.
     */
    private String getSchoolName() {
        String schoolName;
        if (BuildConfig.EMPLOYER_APP) {
            SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            schoolName = sp.getString("selectedAppFullName", "N/A");
        }
        else {
            schoolName = getString(R.string.school_name);
        }
        return schoolName;
    }

    /**
     * The subject differs only by the EMPLOYER_APP build flag.
     */
    private String getEmailSubject() {
        String subjectLine;
        if (BuildConfig.EMPLOYER_APP) {
            subjectLine = "Support for Android RC+ App";
        }
        else {
            subjectLine = "Support for Android CF+ App";
        }
        return subjectLine;
    }

    /**
     * Called from onResume, so a screen view is logged on every resume.
     */
    private void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed("Fair List", true);
    }
}
