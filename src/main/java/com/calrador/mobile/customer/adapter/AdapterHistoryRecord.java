package com.calrador.mobile.customer.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.ItemHistory;

import java.util.ArrayList;

/**
 * One row per service record: car plate, price (the discounted price when a voucher was used)
 * and, for a current booking (status 0, 1 or 2), its date and time, otherwise its status text.
 * Taps are handled by the RecyclerView's ClickListener.RecyclerTouchListener.
 */
public class AdapterHistoryRecord extends RecyclerView.Adapter<AdapterHistoryRecord.ViewHolder> {

    private Context mContext;
    private Activity mActivity;
    private ArrayList<ItemHistory> mItems;

    public AdapterHistoryRecord(Context context, Activity activity, ArrayList<ItemHistory> items) {
        mContext = context;
        mActivity = activity;
        mItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemHistory item = mItems.get(position);

        holder.tvCarPlate.setText(item.clientCarPlate);
        if (!TextUtils.isEmpty(item.voucher))
            holder.tvPrice.setText("RM " + String.format("%.2f", item.discountedPrice));
        else
            holder.tvPrice.setText("RM " + String.format("%.2f", item.packagePrice));

        boolean isCurrentRecord = (item.bookingStatus == 0) || (item.bookingStatus == 1) || (item.bookingStatus == 2);
        if (isCurrentRecord) {
            holder.tvStatus.setText(item.bookingDateTimeStr);
            holder.tvPrice.setTextColor(ContextCompat.getColor(mContext, R.color.materialLightGreen));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.materialLightGreen));
        } else {
            holder.tvStatus.setText(item.bookingStatusStr);
            holder.tvPrice.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCarPlate;
        public TextView tvPrice;
        public TextView tvStatus;

        public ViewHolder(View view) {
            super(view);
            tvCarPlate = (TextView) view.findViewById(R.id.tvCarPlate);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        }
    }
}
