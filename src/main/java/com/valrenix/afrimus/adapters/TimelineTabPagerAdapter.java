/*
 * Supplies the main pager's fragments by position. As a state pager adapter it destroys fragments
 * that leave the kept range and saves only their state, calling getItem for new instances when
 * they come back.
 */
package com.valrenix.afrimus.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valrenix.afrimus.fragments.MeFragment;
import com.valrenix.afrimus.fragments.SponsorsFragments;
import com.valrenix.afrimus.fragments.TimelineAllFragment;

/**
 * Pager adapter for the main screen: home timeline, sponsors and me, in the bottom bar's order.
 */
public class TimelineTabPagerAdapter extends FragmentStatePagerAdapter {

    public TimelineTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 gives the me page, so the cases and getCount must change
        // together.
        switch (position) {
            case 0:
                return TimelineAllFragment.newInstance();
            case 1:
                return SponsorsFragments.newInstance();
            default:
                return MeFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // The pager therefore asks only for positions 0 to 2.
        return 3;
    }
}
