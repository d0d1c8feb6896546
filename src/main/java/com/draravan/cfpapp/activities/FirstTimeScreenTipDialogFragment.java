/*
 * Builds a one-button alert dialog whose message and button label both come from the fragment's
 * arguments, so the caller must set both strings before it is shown.
 */
package com.draravan.cfpapp.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A one-time tip: shows the argument messageText with one button, labelled buttonText, that
 * closes it.
 */
public class FirstTimeScreenTipDialogFragment extends DialogFragment {

    public FirstTimeScreenTipDialogFragment() {}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments survive recreation of the fragment; a fragment shown without arguments gets
        // null here and fails on the next line.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("messageText"))
                .setPositiveButton(args.getString("buttonText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
