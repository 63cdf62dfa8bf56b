/*
 * Supplies the two steps of the PIN reset flow to a view pager: position 0 is the confirmation
 * step and position 1 is the new-PIN step. Both steps are built with the phone number given to the
 * constructor.
 */
package com.valrenix.afrimus.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valrenix.afrimus.fragments.ResetConfirmFragment;
import com.valrenix.afrimus.fragments.ResetNewPinFragment;

/**
 * Pager adapter for the reset pin steps
 */

public class ResetPinAdapter extends FragmentStatePagerAdapter {



    String phoneNumber;

    public ResetPinAdapter(FragmentManager fm, String phoneNumber) {
        super(fm);
        this.phoneNumber = phoneNumber;


    }

    @Override
    public Fragment getItem(int position) {


        switch (position) {
            case 0:
                return ResetConfirmFragment.newInstance(phoneNumber);
            case 1:
                return ResetNewPinFragment.newInstance(phoneNumber);
            default:
                return null;
        }


    }

    @Override
    public int getCount() {
        // Only positions 0 and 1 exist, matching the two cases in getItem.
        return 2;
    }

}
