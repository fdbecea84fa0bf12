/*
 * Loads a list of promotion/news entries from the server and opens a detail screen when one is
 * tapped. onCreateView wires pull-to-refresh and starts TaskPostGetPromotionList. That task posts
 * a page request on a worker thread and parses the "result" array into ItemPromotion objects. Back
 * on the UI thread it installs a fresh ItemAdapter, shows the no-result text, or shows an error or
 * session-expired alert. Every new load cancels the task held before it, and onDestroyView cancels
 * it too. The isRefresh flag chooses between a blocking progress dialog on the first load and the
 * swipe spinner on a refresh.
 */
package com.calrador.mobile.customer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemPromotion;
import com.calrador.mobile.customer.subscreen.SubPromotionDetails;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionFragment extends Fragment {

    ListView promotionList;

    TextView tvNoResult;

    SwipeRefreshLayout swipeRefreshLayout;

    private final String TAG = "Promotion Frag";
    private final Integer REQUEST_ADD_VEHICLE = 100;

    ItemAdapter adapter;

    /**
     * The one task reference shared by the first load, swipe refresh and onDestroyView, so each of
     * them can cancel whatever request is still in flight.
     */
    TaskPostGetPromotionList mTaskPostGetPromotionList = null;

    public PromotionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotion, container, false);

        setHasOptionsMenu(true);

        FirebaseLog firebaseLog = new FirebaseLog(getContext(), getActivity(), "FirebaseAnalytics_010", "PromotionScreen");

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                        // older request cannot overwrite the list after the newer one. Passing
                        // true skips the progress dialog because the swipe spinner already shows
                        // activity.
                        if(mTaskPostGetPromotionList != null){
                            mTaskPostGetPromotionList.cancel(true);
                        }
                        mTaskPostGetPromotionList = new TaskPostGetPromotionList(getContext(), true);
                        mTaskPostGetPromotionList.execute();

                    }
                }
        );

        promotionList = (ListView) rootView.findViewById(R.id.promotionList);

        tvNoResult = (TextView) rootView.findViewById(R.id.tvNoResult);

        // The same fragment instance can rebuild its view, so a task left from an earlier view is
        // cancelled before the first load starts.
        if(mTaskPostGetPromotionList != null){
            mTaskPostGetPromotionList.cancel(true);
        }
        mTaskPostGetPromotionList = new TaskPostGetPromotionList(getContext(), false);
        mTaskPostGetPromotionList.execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps onPostExecute from touching promotionList and tvNoResult after
        // their view is gone; onCancelled dismisses the dialog instead.
        if(mTaskPostGetPromotionList != null){
            mTaskPostGetPromotionList.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Runs one request for the first page of promotions. doInBackground parses the reply into
     * mItems and returns whether it succeeded. onPostExecute then updates the list or reports
     * errorMsg.
     */
    private class TaskPostGetPromotionList extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        /**
         * Starts as the generic unknown-error text and is replaced only by a server "Message" or
         * "msg". Exceptions and a missing "result" therefore surface with this default.
         * getResources() runs when the task is constructed, so the fragment must be attached at
         * that point.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private Dialog dialog;
        boolean isRefresh = false;

        /**
         * Each task gets its own list. It is filled on the worker thread and read only in
         * onPostExecute, after doInBackground has returned.
         */
        ArrayList<ItemPromotion> mItems = new ArrayList<>();

        public TaskPostGetPromotionList(Context context, boolean isRefresh) {
            this.context = context;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Only the first load shows a dialog; a refresh relies on the swipe spinner.
            if(!isRefresh) {
                dialog = ProgressDialogManager.build(context).show();
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                JSONObject json = new JSONObject();

                // Only the first page of 10 entries is requested; no later page is fetched in this
                // class.
                json.put("displaylength", 10);
                json.put("page", 1);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/news/list")
                        .post(body)
                        .addHeader("Content-Type",  "application/json")
                        .addHeader("Accept",  "application/json")
                        .addHeader("Token",  CommonHelper.pref.getApiToken())
                        .build();
                // The call is synchronous on the AsyncTask worker thread. Network, body or JSON
                // failures all fall to the catch below and yield false.
                Response response = client.newCall(request).execute();

                result = false;

                JSONObject jsonObject = new JSONObject(response.body().string());

                // A non-null ResponseStatus.Message counts as an error and returns before any item
                // is parsed. This is how texts such as the authorization error reach
                // onPostExecute.
                if(!jsonObject.isNull("ResponseStatus")) {
                    JSONObject obj = jsonObject.getJSONObject("ResponseStatus");
                    if(!obj.isNull("Message")) {
                        errorMsg = obj.getString("Message");
                        result = false;
                        return result;
                    }
                }

                // Items are parsed before "sts" is checked, so a reply with items but a non-"0" or
                // absent "sts" still returns false and the parsed items are never shown.
                if(!jsonObject.isNull("result")) {

                    JSONArray mData = jsonObject.getJSONArray("result");

                    for(int i = 0; i < mData.length(); i++) {
                        JSONObject object = mData.getJSONObject(i);

                        Integer newsId = CommonHelper.jsonNullCheckInteger(object, "newsid");
                        String newsTitle = CommonHelper.jsonNullCheck(object, "newstitle");
                        String newsContent = CommonHelper.jsonNullCheck(object, "newscontent");
                        Integer newsStatus = CommonHelper.jsonNullCheckInteger(object, "status");
                        String statusStr = CommonHelper.jsonNullCheck(object, "statusstr");
                        String createdDate = CommonHelper.jsonNullCheck(object, "created_date");
                        String publishedDate = CommonHelper.jsonNullCheck(object, "published_date");
                        String newsPhoto = CommonHelper.jsonNullCheck(object, "newsphoto");

                        String createdDateStr = CommonHelper.jsonNullCheck(object, "created_datestr");

                        // The displayed date comes from created_datestr, not from created_date.
                        String date = CommonHelper.formatIsoDate(createdDateStr);

                        ItemPromotion item = new ItemPromotion(newsId, newsTitle, newsContent, newsStatus, statusStr, createdDate, publishedDate, newsPhoto, date);

                        mItems.add(item);
                    }

                    if(!jsonObject.isNull("sts")) {
                        String responseStatus = jsonObject.getString("sts");

                        // "0" means success. For example, {"sts":"0","result":[...]} gives true,
                        // and {"sts":"1","msg":"X","result":[]} gives false with errorMsg "X". If
                        // "msg" is absent, getString throws and the catch returns false with the
                        // default message.
                        if(responseStatus.equals("0")) {
                            result = true;
                        }
                        else {
                            errorMsg = jsonObject.getString("msg");
                            result = false;
                        }
                    }
                }
                else {
                    result = false;
                }

            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A successful but empty reply only shows tvNoResult. Any adapter set by an earlier
            // load stays on the list.
            if (result) {
                if(mItems.size() > 0) {
                    // Every successful load builds a new adapter over this task's list rather than
                    // updating the old one.
                    adapter = new ItemAdapter(context, mItems);
                    adapter.notifyDataSetChanged();
                    promotionList.setAdapter(adapter);
                    tvNoResult.setVisibility(View.GONE);
                }
                else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }
            } else {

                // An error whose text equals the authorization message, ignoring case, goes to the
                // session-expired flow; any other error goes to a plain alert.
                if(errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, getActivity());
                }
                else {
                    CommonHelper.showAlert(context, getActivity(), errorMsg);
                }
                Log.e("Promotion Frag Error", errorMsg);
            }

            // Runs for both outcomes so the spinner from a swipe refresh stops.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // A dialog exists only for non-refresh loads, so only those dismiss one.
            if(!isRefresh) {
                if(dialog != null)
                    if(dialog.isShowing())
                        dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is skipped after cancel, so the progress dialog is closed here
            // instead.
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * A list adapter over a fixed ItemPromotion list; each item id is its position. Rows are
     * recycled through a ViewHolder stored in the row's tag.
     */
    private class ItemAdapter extends BaseAdapter {

        private Context _context;

        public ArrayList<ItemPromotion> mItems;

        public ItemAdapter(Context _context, ArrayList<ItemPromotion> mItems) {
            this._context = _context;
            this.mItems = mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is offered. Its TextViews are looked up
            // once and cached in the tag.
            if(view == null) {
                view = LayoutInflater.from(_context).inflate(R.layout.item_list_promotion, viewGroup, false);

                holder = new ViewHolder();

                holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                view.setTag(holder);

            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            final ItemPromotion item = mItems.get(position);

            holder.tvDate.setText(item.createdDateStr);
            holder.tvTitle.setText(item.newsTitle);

            // The listener is set on every bind because a recycled row still carries the previous
            // item's listener. It captures the final item for this position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen receives title, date, content and photo through extras and
                    // is started from the fragment.
                    Intent i = new Intent(_context, SubPromotionDetails.class);
                    i.putExtra("exTitle", item.newsTitle);
                    i.putExtra("exDate", item.createdDateStr);
                    i.putExtra("exContent", item.newsContent);
                    i.putExtra("exPhoto", item.newsPhoto);
                    startActivity(i);
                }
            });

            return view;
        }

        class ViewHolder {
            public TextView tvDate;
            public TextView tvTitle;
        }
    }
}
