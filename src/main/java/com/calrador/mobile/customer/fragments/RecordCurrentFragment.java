/*
 * Shows the bookings still in progress in a RecyclerView and opens the booking detail screen on
 * tap. On creation it displays MainRecordsFragment.currentRecordItems, a static list filled
 * elsewhere, without a request of its own. When TaskGetHistory delivers a full history, only
 * entries with bookingStatus 0, 1 or 2 are shown. If the detail screen returns RESULT_OK, the
 * parent fragment is asked to reload through OnFragmentInteractionListener, which it must
 * implement.
 */
package com.calrador.mobile.customer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.adapter.AdapterHistoryRecord;
import com.calrador.mobile.customer.adapter.ClickListener;
import com.calrador.mobile.customer.adapter.DividerItemDecoration;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.task.TaskGetHistory;
import com.calrador.mobile.customer.utilities.FirebaseLog;

import java.util.ArrayList;

public class RecordCurrentFragment extends Fragment implements TaskGetHistory.OnTaskResponseListener {

    RecyclerView rvCurrentRecord;

    Context mContext;
    Activity mActivity;

    TaskGetHistory mTaskGetHistory;

    public static boolean historyUpdated = false;

    private OnFragmentInteractionListener mInteractionListener;

    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private final Integer REQUEST_BOOKING_CONFIRMED = 101;

    SwipeRefreshLayout swipeRefreshLayout;

    public RecordCurrentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BOOKING_CONFIRMED) {

            Activity activity = getActivity();

            // mInteractionListener is the parent fragment captured in onAttach; true asks that
            // parent to reload the records.
            if (resultCode == Activity.RESULT_OK) {

                mInteractionListener.OnRecordCurrentFragmentInteractionListener(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_current, container, false);

        FirebaseLog firebaseLog = new FirebaseLog(getContext(), getActivity(), "FirebaseAnalytics_007", "RecordListScreen");

        mContext = getContext();
        mActivity = getActivity();

        rvCurrentRecord = (RecyclerView) view.findViewById(R.id.rvCurrentRecord);

        // The list comes from the parent's static field, so its content depends on the parent
        // having filled it before this view is built.
        populateAdapter(MainRecordsFragment.currentRecordItems);

        Log.e("Record", "Current");

        return view;
    }

    /**
     * Builds a new adapter and layout manager for the given list. The click handler reads from the
     * same inItems, so a tapped position maps to the row shown.
     */
    private void populateAdapter(final ArrayList<ItemHistory> inItems) {
        AdapterHistoryRecord adapterRecord = new AdapterHistoryRecord(mContext, mActivity, inItems);

        adapterRecord.notifyDataSetChanged();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        rvCurrentRecord.setLayoutManager(mLayoutManager);

        rvCurrentRecord.setItemAnimator(new DefaultItemAnimator());
        rvCurrentRecord.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));

        rvCurrentRecord.addOnItemTouchListener(new ClickListener.RecyclerTouchListener(mContext, rvCurrentRecord, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                ItemHistory itemHistory = inItems.get(position);

                Intent i = new Intent(mContext, SubBookingConfirmed.class);

                i.putExtra("bookingId", itemHistory.bookingId);
                i.putExtra("exBookingStatus", itemHistory.bookingStatusStr);

                // The activity is started from the fragment, so its result returns to this
                // fragment's onActivityResult.
                startActivityForResult(i, REQUEST_BOOKING_CONFIRMED);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        rvCurrentRecord.setAdapter(adapterRecord);

    }

    @Override
    public void OnTaskGetHistoryResponseListener(ArrayList<ItemHistory> mItems) {

        // An empty history leaves the current list on screen unchanged.
        if(mItems.size() > 0) {

            ArrayList<ItemHistory> inItemCurrent = new ArrayList<ItemHistory>();
            ArrayList<ItemHistory> inItemPast = new ArrayList<ItemHistory>();

            for (int i = 0; i < mItems.size(); i++) {
                ItemHistory itemHistory = mItems.get(i);

                // Status 0, 1 or 2 counts as current. For example, statuses [0, 3, 2] put the
                // first and last entries here and the middle one in inItemPast, which this
                // fragment does not display.
                if ((itemHistory.bookingStatus == 0) || (itemHistory.bookingStatus == 1) || (itemHistory.bookingStatus == 2)) {
                    inItemCurrent.add(itemHistory);
                } else {
                    inItemPast.add(itemHistory);
                }
            }

            populateAdapter(inItemCurrent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment, not the activity. A wrong parent type is
            // rethrown as ClassCastException with a readable message.
            mInteractionListener = (OnFragmentInteractionListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so this fragment stops calling into its former parent.
        mInteractionListener = null;
    }

    /**
     * Implemented by the parent fragment; needReload true asks it to reload the booking history.
     */
    public interface OnFragmentInteractionListener {
        void OnRecordCurrentFragmentInteractionListener(boolean needReload);
    }

}
