/*
 * Shows a title and message in an alert dialog with one OK button. newIntance puts both strings
 * into the arguments, and onCreateDialog reads them back when it builds the dialog.
 */
package com.valrenix.afrimus.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenix.afrimus.R;

public class InformationDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";


    /**
     * Holds the latest dialog from newIntance; no code here reads it.
     */
    private static InformationDialog dialogFragment;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Needs the arguments from newIntance, since getArguments is read without a null check.
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //dismiss this dialog
                    }
                });

        return builder.create();
    }

    /**
     * Each call makes a new dialog, so a message can come while another is on screen.
     */
    public static InformationDialog newIntance(String title, String message){
        dialogFragment = new InformationDialog();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE,title);
        bundle.putString(MESSAGE,message);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }
}
