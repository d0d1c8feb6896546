/*
 * Shows the app list as a dialog with a coloured toolbar and close icon, the app version, support
 * and update buttons, and an AppListFragment in its frame. onViewCreated styles the toolbar, wires
 * the buttons and tints the icons, then adds the list as a child fragment and runs that
 * transaction at once; the list puts its search item into this toolbar. A back press first
 * collapses an expanded search and closes the dialog only when no search is open. The buttons open
 * an email chooser or ask ServerContentProvider for a partial or full data fetch.
 */
package com.draravan.cfpapp.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.ServerContentProvider;

/**
 * This class displays a list of schools for a user to choose from
 */

public class AppListParentDialog extends DialogFragment {
    private final String TAG = "APP_LIST_DIALOG";

    public AppListParentDialog() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Color Overrides
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        // The toolbar takes its colours from ColorOverrides rather than from the theme.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.appListToolBar);
        toolbar.setTitle(getString(R.string.custom_app_list_text));
        toolbar.setTitleTextColor(actionbarTextColor);
        toolbar.setBackgroundColor(actionbarColor);

        // Set up toolbar with custom UX
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        // The close icon is tinted with the title colour so that it matches the text.
        toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        // Listener to perform an action when back button is tapped
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the whole dialog, child list included.
                AppListParentDialog.this.dismiss();
            }
        });

        setupVersionTextView();
        setupButtonHandlers();
        colorizeDrawables();

        FragmentManager fragmentManager = getChildFragmentManager();
        // A recreated dialog already holds the list its child fragment manager restored.
        if (fragmentManager.findFragmentByTag(AppListFragment.class.getName()) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AppListFragment fragment = new AppListFragment();
        String backStackName = fragment.getClass().getName();

        // The class name serves as the tag that the check above looks for.
        fragmentTransaction.add(R.id.appListFrameLayout, fragment, backStackName);
        fragmentTransaction.commit();
        // Runs the add immediately instead of waiting for a later pass of the main thread.
        fragmentManager.executePendingTransactions();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass is used so that the back key can be intercepted.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Without a view there is no toolbar to check, so back falls through to the
                // default close.
                if(getView() == null) {
                    super.onBackPressed();
                } else {
                    Toolbar toolbar = (Toolbar) getView().findViewById(R.id.appListToolBar);
                    // The search item is added without an id, so it has id 0
                    if (toolbar.getMenu().findItem(0).isActionViewExpanded()) {
                        // The first back press only collapses the search and keeps the dialog
                        // open; the next one closes it.
                        toolbar.collapseActionView();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        };
        // The toolbar takes the place of the window title, so the system title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Shows versionName in parentheses after a leading space; any exception is logged and leaves
     * the view unchanged.
     */
    private void setupVersionTextView() {
        try {

            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            String appVersion = pInfo.versionName;
            TextView mainVersionTextView = (TextView) getView().findViewById(R.id.mainVersionTextView);
            mainVersionTextView.setText(" (" + appVersion + ")");

        } catch (Exception e) {
            Log.e(TAG, "-setupVersionTextView() - No package name found");
        }
    }

    private void setupButtonHandlers() {
        View supportButton = getView().findViewById(R.id.appListButtonSupport);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectSupportButton();
            }
        });

        View updatesButton = getView().findViewById(R.id.appListButtonUpdates);
        updatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap asks for a partial update.
                didSelectGetUpdatesButton(true);
            }
        });
        // A long press asks for a full update; returning true consumes it, so the tap handler does
        // not also fire.
        updatesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                didSelectGetUpdatesButton(false);
                return true;
            }
        });
    }

    private void didSelectSupportButton() {
        Log.d(TAG, "didSelectSupportButton()");

        // Falls back to Unknown so that the message can still be composed when the version cannot
        // be read.
        String appVersion;
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            Log.d(TAG, "didSelectSupportButton() - No package name found");
            appVersion = "Unknown";
        }
        // The marked block puts the app label, version and Android release into the draft, above
        // the user's own text.
        String emailBody =	"-------- DO NOT DELETE --------\n" +
                "App: "+getString(R.string.app_label)+" (" + appVersion + ")\n" +
                "Platform: Android (" + android.os.Build.VERSION.RELEASE + ")\n" +
                "-------- DO NOT DELETE --------\n" +
                "<Please tell us how we can help you below.>\n\n";
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@helpdesk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Support for Android RC+ App ");
        i.putExtra(Intent.EXTRA_TEXT   , emailBody);
        try {
            // If starting the chooser throws ActivityNotFoundException, a toast is shown instead.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void didSelectGetUpdatesButton(boolean partialUpdate) {
        Log.d(TAG, "didSelectGetUpdatesButton()");

        // Give notification to user that we are checking for updates
        CharSequence text = getString(R.string.checking_for_updates);
        // The checking toast appears before the request is made, whatever the request's outcome.
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();

        // Update all data
        boolean taskRun = ServerContentProvider.getData(partialUpdate, null);
        // When getData returns false, no fetch was started, and a second toast's text depends on
        // whether a partial or a full update was asked for.
        if (taskRun == false) {
            String toastText;
            if (partialUpdate)
                toastText = getString(R.string.updates_in_progress);
            else
                toastText = getString(R.string.full_update_in_progress);

            Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
        }
    }

    private void colorizeDrawables() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        // One tinted drawable is shared by both button icons, so its tint applies to both.
        Drawable bottomDotDrawable = getResources().getDrawable(R.drawable.dashboard_bottom_button_dot);
        bottomDotDrawable.setColorFilter(colorOverrides.getColor(R.color.dashboard_icon_color), PorterDuff.Mode.MULTIPLY);
        ImageView supportButtonIconImageView = (ImageView) getView().findViewById(R.id.appListSupportButtonImageView);
        supportButtonIconImageView.setImageDrawable(bottomDotDrawable);

        ImageView updatesButtonIconImageView = (ImageView) getView().findViewById(R.id.appListUpdateButtonImageView);
        updatesButtonIconImageView.setImageDrawable(bottomDotDrawable);

        // The bottom bar's background is tinted with the action bar colour.
        Drawable supportedByBackgroundDrawable = getResources().getDrawable(R.drawable.custom_title_background);
        supportedByBackgroundDrawable.setColorFilter(colorOverrides.getColor(R.color.actionbar_background_color), PorterDuff.Mode.MULTIPLY);
        LinearLayout supportedByLinearLayout = (LinearLayout) getView().findViewById(R.id.appListBottomBar);
        supportedByLinearLayout.setBackgroundDrawable(supportedByBackgroundDrawable);
    }
}
