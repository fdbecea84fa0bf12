/*
 * Adapter for a flat list of car models with a single row type. Each bound row shows the model's
 * lookupName and image. Tapping a row returns the model's id and name to the hosting activity as a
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
import com.calrador.mobile.customer.data.ItemCarModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VehicleModelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<ItemCarModel> itemCarModels;
    Activity activity;

    public VehicleModelListAdapter(ArrayList<ItemCarModel> itemCarModels,Activity activity){
        this.itemCarModels = itemCarModels;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v;
        RecyclerView.ViewHolder ret;
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        // Every row reuses the manufacturer row layout, so viewType is ignored.
        v=inflater.inflate(R.layout.manufactrer_list_item,parent,false);
        ret = new ItemHolder(v);
        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemHolder) holder).setData(itemCarModels.get(position));
    }

    @Override
    public int getItemCount() {
        return itemCarModels.size();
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

        public void setData(ItemCarModel itemCarModel){
            nameTv.setText(itemCarModel.lookupName);
            // Tagging the view with the bound model lets the listener read the row's current model
            // after the holder is recycled.
            itemView.setTag(itemCarModel);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemCarModel itemCarModel = (ItemCarModel) v.getTag();
                    if(itemCarModel!=null) {
                        Intent i = new Intent();
                        // lookupId is a string parsed here into an int extra; a non-numeric value
                        // makes the click throw NumberFormatException.
                        i.putExtra("id", Integer.parseInt(itemCarModel.lookupId));
                        i.putExtra("name", itemCarModel.lookupName);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                }
            });

            // A missing image, either empty or the literal "null", hides the view with GONE, so
            // the row collapses instead of keeping blank space.
            if(!TextUtils.isEmpty(itemCarModel.image_path) && !itemCarModel.image_path.equals("null")) {
                iv.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(itemCarModel.image_path).noFade().into(iv);
            }else{
                iv.setVisibility(View.GONE);
            }
        }
    }

}
