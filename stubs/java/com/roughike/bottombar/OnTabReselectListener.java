/*
 * Stand-in for BottomBar's OnTabReselectListener (com.roughike:bottom-bar 2.x).
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    void onTabReSelected(@IdRes int tabId);
}
