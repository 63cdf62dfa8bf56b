/*
 * Shows a date picker in a dialog with select and cancel buttons, and hands the chosen date to the
 * host activity. The host must implement DateSetListener, and onAttach checks that with a cast.
 * newInstance puts the starting date into the arguments, and onCreateDialog sets the picker to it,
 * or to today if no arguments are set. setDate moves the picker only after the dialog has been
 * built.
 */
package com.valrenix.afrimus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.valrenix.afrimus.R;
import com.valrenix.afrimus.custom_views.CustomButton;

import java.util.Calendar;

public class DatePickerSpinnerFragment extends AppCompatDialogFragment {

    DateSetListener dateSetListener;
    Context context;
    LayoutInflater inflater;

    private DatePicker date_picker;

    /**
     * Holds the latest instance from newInstance; no code here reads it.
     */
    private static DatePickerSpinnerFragment instance;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws at once if the host does not implement DateSetListener, so the host
            // gets an error naming the missing interface.
            dateSetListener = (DateSetListener) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DateSetListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Month is zero-based here, as in Calendar and DatePicker, so January is 0.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Bundle bundle = getArguments();
        // With arguments, all three values are read from them, and a missing key would give 0.
        if(bundle != null){
            year = bundle.getInt("year");
            month = bundle.getInt("month");
            day = bundle.getInt("day");
        }

       final Dialog dialog = new Dialog(getActivity());
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.datepicker,null);
        date_picker = (DatePicker) view.findViewById(R.id.date_picker);
        CustomButton select_btn = (CustomButton) view.findViewById(R.id.select_date) ;
        CustomButton cancel_btn = (CustomButton) view.findViewById(R.id.cancel_date_picker) ;
        date_picker.updateDate(year,month,day);

        select_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the picker's values as they are, with the month still zero-based, then
                // closes the dialog.
                dateSetListener.onDateSet(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                dialog.dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        return dialog;
    }

    /**
     * Each call makes a new picker on the given date, so one still added or showing is never
     * reused.
     */
    public static DatePickerSpinnerFragment  newInstance(int year, int month, int day){

        instance = new DatePickerSpinnerFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("year",year);
        bundle.putInt("month",month);
        bundle.putInt("day",day);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Does nothing before onCreateDialog has found the picker.
     */
    public void setDate(int year, int month, int day){
        if(date_picker != null){
            date_picker.updateDate(year,month,day);
        }
    }


    public interface DateSetListener{
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

}
