/*
 * Hosts the bottom navigation bar and swaps one child fragment into the main container for each
 * tab: home, vehicle, enquiry chat and deals. Selecting or reselecting a tab runs the same steps:
 * set the activity's keyboard mode, create a new fragment for the tab, record the tab id in a
 * static field and commit a replace. Requests from HomeFragmentNew to change the parent fragment
 * are forwarded to the hosting context, which must implement onChangeFragmentListener.
 */
package com.calrador.mobile.customer.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

public class MainScreenFragmentNew extends Fragment implements HomeFragmentNew.onChangeParentFragmentListener {

    onChangeFragmentListener changeFragmentListener;
    public interface onChangeFragmentListener{
        void changeFragment();
    }
    /**
     * Holds the resource id of the last selected tab, not a tab index; 0 means no tab has been
     * chosen since the last onDestroy.
     */
    public static Integer selectedScreen = 0;
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // A context that does not implement the interface fails here at attach time with a
            // message naming it, instead of later on first use.
            changeFragmentListener = (onChangeFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onChangeFragmentListener");
        }
    }

    @Override
    public void changeParentFragment() {
        changeFragmentListener.changeFragment();
    }

    /**
     * Assigned in onCreateView; setBadgeNumberOfChatIcon finds the bar through it, so it must only
     * be called after the view exists.
     */
    public View rootView;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_screen_new, container, false);

        attachBottomBar(rootView, savedInstanceState);

        return rootView;
    }

    public void setBadgeNumberOfChatIcon(int chatCount){
        BottomBar bottomBar = (BottomBar) rootView.findViewById(R.id.bottomBar);

        BottomBarTab enquiryTab = bottomBar.getTabWithId(R.id.bb_menu_enquiry);

        // A count of 3 shows a badge of 3; zero or a negative count removes the badge instead.
        if(chatCount>0){
            enquiryTab.setBadgeCount(chatCount);
        }else{
            enquiryTab.removeBadge();
        }
    }

    public void attachBottomBar(View rootView, Bundle savedInstanceState) {
        BottomBar bottomBar = (BottomBar) rootView.findViewById(R.id.bottomBar);

        int sdkVersion = Build.VERSION.SDK_INT;

        // Reselecting the current tab rebuilds its fragment from scratch, the same as a first
        // selection.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {

                // The enquiry tab is left out here because its case below sets its own mode,
                // resizing the window for the keyboard instead of panning and hiding it.
                if(tabId != R.id.bb_menu_enquiry){
                    MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }

                // A tab id that matches no case leaves fragment as the one chosen last time, and
                // that instance is committed again.
                switch (tabId){
                    case R.id.bb_menu_home:
                        fragment = new HomeFragmentNew();
                        break;
                    case R.id.bb_menu_mycar:
                        fragment = new VehicleFragment();
                        break;
                    case R.id.bb_menu_enquiry:
                        fragment = new ChatFragment();
                        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        break;
                    case R.id.bb_menu_deals:
                        fragment = new PromotionFragment();
                        break;
                }
                selectedScreen = tabId;

                // fragment is null only if no case has matched since this fragment was created.
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    // replace removes whatever child is in mainContainer, so only one tab's
                    // fragment is shown at a time.
                    fragmentTransaction.replace(R.id.mainContainer, fragment);
                    fragmentTransaction.commit();
                }
            }
        });

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                if(tabId != R.id.bb_menu_enquiry){
                    MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }

                switch (tabId){
                    case R.id.bb_menu_home:
                        fragment = new HomeFragmentNew();
                        break;
                    case R.id.bb_menu_mycar:
                        fragment = new VehicleFragment();
                        break;
                    case R.id.bb_menu_enquiry:
                        fragment = new ChatFragment();
                        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        break;
                    case R.id.bb_menu_deals:
                        fragment = new PromotionFragment();
                        break;
                }
                selectedScreen = tabId;

                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.mainContainer, fragment);
                    fragmentTransaction.commit();
                }
            }
        });


    }

    /**
     * Shared by both listeners; holds the fragment chosen by the most recent tab event.
     */
    public Fragment fragment = null;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the static selection, so the next instance starts with no recorded tab.
        selectedScreen = 0;

    }
}
