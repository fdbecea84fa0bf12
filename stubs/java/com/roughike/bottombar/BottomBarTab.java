/*
 * Stand-in for BottomBar's BottomBarTab (com.roughike:bottom-bar 2.x): one tab of the bar, an icon
 * over a title, coloured by its selected state, with an optional badge count on the icon.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {
    private static final int COLOR_ACTIVE = Color.rgb(0x19, 0x76, 0xD2);
    private static final int COLOR_INACTIVE = Color.rgb(0x75, 0x75, 0x75);

    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mBadge;

    BottomBarTab(Context context, int iconResId, String title) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout iconHolder = new FrameLayout(context);
        mIcon = new ImageView(context);
        if (iconResId != 0) {
            mIcon.setImageResource(iconResId);
        }
        int iconSize = (int) (24 * density);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);
        iconParams.setMargins((int) (8 * density), (int) (4 * density), (int) (8 * density), 0);
        iconHolder.addView(mIcon, iconParams);

        mBadge = new TextView(context);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(10);
        mBadge.setGravity(Gravity.CENTER);
        mBadge.setMinWidth((int) (16 * density));
        mBadge.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        badgeBackground.setCornerRadius(8 * density);
        mBadge.setBackground(badgeBackground);
        mBadge.setVisibility(GONE);
        iconHolder.addView(mBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(iconHolder, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(12);
        mTitle.setGravity(Gravity.CENTER);
        addView(mTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int color = selected ? COLOR_ACTIVE : COLOR_INACTIVE;
        mIcon.setColorFilter(color);
        mTitle.setTextColor(color);
    }

    /**
     * Shows the badge for any count, unlike the real tab, which removes its badge when the count
     * is 0 or less.
     */
    public void setBadgeCount(int count) {
        mBadge.setText(String.valueOf(count));
        mBadge.setVisibility(VISIBLE);
    }

    public void removeBadge() {
        mBadge.setVisibility(GONE);
    }
}
