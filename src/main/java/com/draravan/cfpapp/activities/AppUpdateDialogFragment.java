/*
 * Builds an alert dialog that asks the user to update the app. Its positive button sends a view
 * intent for the app's store page, built from the application id, and its negative button only
 * closes the dialog.
 */
package com.draravan.cfpapp.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.R;

/**
 * Tells that a newer version of the app is needed: one button opens the app's store page, the
 * other closes the dialog.
 */
public class AppUpdateDialogFragment extends DialogFragment {

    private final String TAG = "APP_UPDATE_DIALOG";

    /**
     * The framework recreates a dialog fragment through its public no-argument constructor, so
     * this one has to stay.
     */
    public AppUpdateDialogFragment() {}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_update_title);
        builder.setMessage(R.string.app_update_message);
        builder.setPositiveButton(R.string.app_update_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The market: link needs an installed app to handle it; without one, startActivity
                // throws ActivityNotFoundException, which is caught and logged so the click does
                // not crash the app.
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
                try {
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No store app found");
                }
            }
        });
        // A null listener still closes the dialog when the button is pressed.
        builder.setNegativeButton(R.string.app_update_close, null);
        return builder.create();
    }
}
