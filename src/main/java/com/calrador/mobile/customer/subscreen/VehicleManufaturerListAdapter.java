/*
 * Adapter for a sectioned list of car manufacturers where header rows and selectable manufacturer
 * rows share one list. getItemViewType maps each entry's isHeader flag to SECTION or ITEM,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder of that
 * kind. Tapping a manufacturer row hands its id and name back to the hosting activity as a
 * RESULT_OK result and finishes it.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.ItemCarManufacturer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VehicleManufaturerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder gives any type other than
     * SECTION the item layout.
     */
    private final static int SECTION=0;
    private final static int ITEM=1;

    /**
     * Held by reference, so changes to this list need a RecyclerView notify call to refresh the
     * rows.
     */
    ArrayList<ManufacturersListItem> manufacturersListItems;
    Activity activity;
    public VehicleManufaturerListAdapter(Activity activity,ArrayList<ManufacturersListItem> manufacturersListItems){
        this.manufacturersListItems = manufacturersListItems;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v;
        RecyclerView.ViewHolder ret;
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());

        if(viewType==SECTION){
            v = inflater.inflate(R.layout.item_vehicle_list_header,parent,false);
            ret = new SectionHolder(v);
        }else{
            v=inflater.inflate(R.layout.manufactrer_list_item,parent,false);
            ret=new ItemHolder(v);
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's kind follows getItemViewType for the same position, so headers get a
        // SectionHolder and other entries an ItemHolder; the instanceof checks guard the casts.
        ManufacturersListItem manufacturersListItem = manufacturersListItems.get(position);
        if(manufacturersListItem.isHeader){
            if(holder instanceof SectionHolder){
                ((SectionHolder) holder).titleTv.setText(manufacturersListItem.getHeader());
            }
        }else{
            if(holder instanceof  ItemHolder){
                ((ItemHolder) holder).setData(manufacturersListItem);
            }
        }

    }

    @Override
    public int getItemCount() {
        return manufacturersListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        ManufacturersListItem manufacturersListItem = manufacturersListItems.get(position);
        if (manufacturersListItem.isHeader) {
            return SECTION;
        } else {
            return ITEM;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder{
        TextView nameTv;
        ShapedImageView iv;
        View itemView;
        public ItemHolder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            iv = (ShapedImageView)itemView.findViewById(R.id.car_img);
            nameTv = (TextView)itemView.findViewById(R.id.car_manu_name_tv);
        }

        public void setData(ManufacturersListItem manufacturersListItem){
            nameTv.setText(manufacturersListItem.getItemCarManufacturer().name);
            // The entry is stored as the view tag so the click listener reads the entry currently
            // bound, which matters because holders are reused across positions.
            itemView.setTag(manufacturersListItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManufacturersListItem mListItem = (ManufacturersListItem)v.getTag();
                    if(mListItem!=null) {
                        ItemCarManufacturer itemCarManufacturer = mListItem.getItemCarManufacturer();
                        // The result intent carries the manufacturer id and name under "id" and
                        // "name" for the activity that started the host.
                        Intent i = new Intent();
                        i.putExtra("id", itemCarManufacturer.id);
                        i.putExtra("name", itemCarManufacturer.name);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                }
            });

            // An image is loaded only when imagePath is non-empty and not the literal text "null";
            // otherwise the image is made INVISIBLE, which keeps its space so the names stay
            // aligned.
            if(!TextUtils.isEmpty(manufacturersListItem.getItemCarManufacturer().imagePath) && !manufacturersListItem.getItemCarManufacturer().imagePath.equals("null")) {
                iv.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(manufacturersListItem.getItemCarManufacturer().imagePath).noFade().into(iv);
            }else{
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holder for header rows; only titleTv is used, and onBindViewHolder sets it directly.
     */
    public class SectionHolder extends RecyclerView.ViewHolder{
        TextView titleTv;
        public SectionHolder(View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.section_title_tv);
        }

        public void setData(ManufacturersListItem manufacturersListItem) {}
    }
}
