// Stand-in for com.roughike.bottombar 1.x (not served here): only the members this app calls.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBar extends LinearLayout {
    private static final String STATE_CURRENT_TAB = "BOTTOM_BAR_CURRENT_TAB";
    private Menu menu;
    private int currentTab;
    private OnMenuTabClickListener listener;
    private View userContentView;
    private int contentPaddingBottom;
    private int textAppearance;
    private Typeface typeface;

    public BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        ViewCompat.setElevation(this, dp(8));
    }

    /**
     * Only adds the bar to the bottom of the coordinator layout and pads the content view to make
     * room for it; unlike the library's shy bar, it never hides or reappears as the content
     * scrolls.
     */
    public static BottomBar attachShy(CoordinatorLayout coordinatorLayout, View userContentView, Bundle savedInstanceState) {
        BottomBar bottomBar = new BottomBar(coordinatorLayout.getContext());
        if (savedInstanceState != null) {
            bottomBar.currentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, 0);
        }
        if (userContentView != null) {
            bottomBar.userContentView = userContentView;
            bottomBar.contentPaddingBottom = userContentView.getPaddingBottom();
        }
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        coordinatorLayout.addView(bottomBar, params);
        return bottomBar;
    }

    /**
     * Empty body: in the library this keeps tabs fixed-width with titles even when there are more
     * than three, while these tabs are always equal-width with titles.
     */
    public void useFixedMode() {
    }

    /**
     * Empty body: in the library this stops the bar from moving to the side on tablets, and this
     * bar never moves there.
     */
    public void noTabletGoodness() {
    }

    public void setItems(int menuRes) {
        PopupMenu popupMenu = new PopupMenu(getContext(), this);
        popupMenu.inflate(menuRes);
        menu = popupMenu.getMenu();
        removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(menu.getItem(i).getTitle());
            tab.setCompoundDrawablesWithIntrinsicBounds(null, menu.getItem(i).getIcon(), null, null);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(8), 0, dp(8));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(index);
                }
            });
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        applyTabStyle();
    }

    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        this.listener = listener;
        if (menu != null && currentTab < menu.size()) {
            listener.onMenuTabSelected(menu.getItem(currentTab).getItemId());
        }
    }

    public void setTextAppearance(int styleRes) {
        textAppearance = styleRes;
        applyTabStyle();
    }

    public void setTypeFace(String typeFacePath) {
        typeface = Typeface.createFromAsset(getContext().getAssets(), typeFacePath);
        applyTabStyle();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_TAB, currentTab);
    }

    private void onTabClick(int index) {
        int menuItemId = menu.getItem(index).getItemId();
        if (index == currentTab) {
            if (listener != null) {
                listener.onMenuTabReSelected(menuItemId);
            }
            return;
        }
        currentTab = index;
        applyTabStyle();
        if (listener != null) {
            listener.onMenuTabSelected(menuItemId);
        }
    }

    private void applyTabStyle() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            if (textAppearance != 0) {
                TextViewCompat.setTextAppearance(tab, textAppearance);
            }
            if (typeface != null) {
                tab.setTypeface(typeface);
            }
            tab.setSelected(i == currentTab);
            tab.setAlpha(i == currentTab ? 1f : 0.6f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (userContentView != null) {
            userContentView.setPadding(userContentView.getPaddingLeft(), userContentView.getPaddingTop(),
                    userContentView.getPaddingRight(), contentPaddingBottom + h);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
