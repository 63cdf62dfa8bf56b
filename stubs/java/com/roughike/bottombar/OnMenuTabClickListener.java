// Stand-in for com.roughike.bottombar 1.x (not served here): only the members this app calls.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {
    void onMenuTabSelected(int menuItemId);

    void onMenuTabReSelected(int menuItemId);
}
