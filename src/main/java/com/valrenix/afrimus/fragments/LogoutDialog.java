/*
 * Shows a full-screen logout prompt with logout and cancel buttons. The host activity must
 * implement LogoutDialogListener, and onAttach checks that with a cast. Logout hands the dialog to
 * the host, and cancel closes it here. newIntance returns one shared instance.
 */
package com.valrenix.afrimus.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.custom_views.CustomButton;

public class LogoutDialog extends AppCompatDialogFragment implements ViewType {

    Context context;
    LogoutDialogListener mListener;
    LayoutInflater inflater;
    Dialog dialog;
    CustomButton logoutButton, cancelButton;
    /**
     * Shared by every newIntance call, so only one LogoutDialog instance exists.
     */
    private static LogoutDialog logoutDialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            this.context = context;
            // The cast throws at once if the host activity does not implement
            // LogoutDialogListener.
            mListener = (LogoutDialogListener)context;
            
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CommentBottomSheetListener");
        }

    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.logout_layout, null);
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        // Set after setContentView so that the window fills the screen in the primary color.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        logoutButton = (CustomButton) view.findViewById(R.id.btn_logout);
        cancelButton = (CustomButton) view.findViewById(R.id.btn_cancel);

        logoutButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not dismiss; the host gets the dialog and decides when to close it.
                mListener.onDialogLogout(dialog);
            }
        });

        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Creates the dialog on the first call and returns that same instance afterwards.
     */
    public static LogoutDialog newIntance(){
        if(logoutDialog == null){
            logoutDialog = new LogoutDialog();
        }

        return logoutDialog;
    }

    public interface LogoutDialogListener{
        void onDialogLogout(Dialog dialog);
        void onDialogLoginCancel(Dialog dialog);
    }
}
