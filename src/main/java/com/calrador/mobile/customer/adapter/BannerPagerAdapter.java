package com.calrador.mobile.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.ItemPromotion;
import com.calrador.mobile.customer.subscreen.SubPromotionDetails;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The Home screen's banner carousel: one page per deal showing its picture; a tap opens the deal
 * in SubPromotionDetails with the same extras the deals list passes.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<ItemPromotion> mItems;

    public BannerPagerAdapter(Context context, List<ItemPromotion> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_banner, container, false);
        ImageView bannerIv = (ImageView) view.findViewById(R.id.banner_iv);

        final ItemPromotion item = mItems.get(position);
        if (!TextUtils.isEmpty(item.newsPhoto)) {
            Picasso.with(mContext).load(item.newsPhoto).into(bannerIv);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, SubPromotionDetails.class);
                i.putExtra("exTitle", item.newsTitle);
                i.putExtra("exDate", item.createdDateStr);
                i.putExtra("exContent", item.newsContent);
                i.putExtra("exPhoto", item.newsPhoto);
                mContext.startActivity(i);
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
