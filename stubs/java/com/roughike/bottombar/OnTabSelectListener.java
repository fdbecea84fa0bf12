/*
 * Stand-in for BottomBar's OnTabSelectListener (com.roughike:bottom-bar 2.x).
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
