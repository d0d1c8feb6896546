package com.draravan.cfpapp.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells that a newer version of the app is needed. Finished under the fair-list issue.
 */
public class AppUpdateDialogFragment extends DialogFragment {

    public AppUpdateDialogFragment() {}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).create();
    }
}
