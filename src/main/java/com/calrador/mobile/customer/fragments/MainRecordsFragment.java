/*
 * Loads the booking history through TaskGetHistory, sorts it into current and past lists, and
 * shows them on two tabs of a ViewPager. onCreateView starts the request, and the response
 * callback fills the two static lists and only then builds the pager adapter, so the pager has no
 * pages until data arrives. Each tab fragment reports back through a listener callback, and a
 * successful report restarts the same request, which rebuilds both lists and the adapter. A
 * running request is cancelled before a new one starts and when the fragment is destroyed.
 */
package com.calrador.mobile.customer.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.task.TaskGetHistory;
import com.calrador.mobile.customer.utilities.FirebaseLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class MainRecordsFragment extends Fragment implements TaskGetHistory.OnTaskResponseListener,
        RecordCurrentFragment.OnFragmentInteractionListener,
        RecordPastFragment.OnFragmentInteractionListener {


    /**
     * Static, so the lists are shared by every instance and outlive this one; they are reassigned,
     * not cleared, on each view creation and each response.
     */
    protected static ArrayList<ItemHistory> currentRecordItems=new ArrayList<>();
    protected static ArrayList<ItemHistory> pastRecordItems=new ArrayList<>();
    /**
     * One page is kept alive on each side of the visible one, so both tabs of this two-page pager
     * stay alive while switching.
     */
    private final Integer PAGE_LIMIT=1;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    TaskGetHistory mTaskGetHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



            // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_main_records, container, false);

        FirebaseLog firebaseLog=new FirebaseLog(getContext(), getActivity(),"FirebaseAnalytics_007", "RecordListScreen");

        currentRecordItems = new ArrayList<>();
        pastRecordItems = new ArrayList<>();

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        viewPager.setOffscreenPageLimit(PAGE_LIMIT);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Posted to the tab layout's message queue, so the link to the pager is made after
        // onCreateView returns rather than during inflation; the adapter itself is attached later,
        // in setupViewPager.
        tabLayout.post(new Runnable() {
           @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position){

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Stops a request left over from an earlier view before starting a new one, so
        // mTaskGetHistory holds only the latest request.
        if (mTaskGetHistory != null) {
            mTaskGetHistory.cancel(true);
        }
        mTaskGetHistory = new TaskGetHistory(this, getContext(), getActivity(), false);
        mTaskGetHistory.execute();

        return view;
    }



    /**
     * Builds a fresh adapter with new tab fragments each time it runs, current first and past
     * second; any exception, such as failing to read resources when the fragment is no longer
     * attached, is printed and leaves the pager's previous adapter in place.
     */
    private void setupViewPager(ViewPager viewPager){
        try{
            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
            adapter.addFragment(new RecordCurrentFragment(), getResources().getString(R.string.hisCurrent));
            adapter.addFragment(new RecordPastFragment(), getResources().getString(R.string.hisPast));
            adapter.notifyDataSetChanged();

            viewPager.setAdapter(adapter);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    @Override
    public void OnTaskGetHistoryResponseListener(ArrayList<ItemHistory> itemHistories) {
        // New list objects replace the old ones, so code still holding an earlier list keeps its
        // old contents.
        currentRecordItems =new ArrayList<>();
        pastRecordItems =new ArrayList<>();
        // An empty result leaves both lists empty, but the pager is still set up below.
        if(itemHistories.size()>0){
            for(int i = 0; i<itemHistories.size(); i++){
                ItemHistory itemHistory = itemHistories.get(i);

                // Statuses 0, 1 and 2 count as current; any other value, for example 3 or -1, goes
                // to the past list.
                if(itemHistory.bookingStatus == 0
                        || itemHistory.bookingStatus == 1
                        || itemHistory.bookingStatus == 2){
                    currentRecordItems.add(itemHistory);
                }else{
                    pastRecordItems.add(itemHistory);
                }
            }
        }
        setupViewPager(viewPager);
    }


    /**
     * A successful action in either tab reloads the whole history; a false result changes nothing.
     */
    @Override
    public void OnRecordCurrentFragmentInteractionListener(boolean isSucceed) {

        if(isSucceed){


            // Skips the reload when the fragment is not attached, since the new task is given
            // getContext() and getActivity().
            if(!isAdded())return;

            if (mTaskGetHistory != null) {
                mTaskGetHistory.cancel(true);
            }
            mTaskGetHistory = new TaskGetHistory(this, getContext(), getActivity(), false);
            mTaskGetHistory.execute();

        }
    }

    @Override
    public void OnRecordPastFragmentInteractionListener(boolean isSucceed) {

        if(isSucceed){

            if(!isAdded())return;

            if(mTaskGetHistory!=null){
                mTaskGetHistory.cancel(true);
            }

            mTaskGetHistory = new TaskGetHistory(this, getContext(), getActivity(), false);
            mTaskGetHistory.execute();
        }
    }

    @Override
    public void onDestroy() {

        if (mTaskGetHistory != null) {
            mTaskGetHistory.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Keeps pages and titles in two parallel lists, where index i of each describes the same tab.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together, which keeps each title aligned with its page for
         * getPageTitle.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            Log.e("AF","Fragment added");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        // POSITION_NONE makes the pager recreate its pages on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
