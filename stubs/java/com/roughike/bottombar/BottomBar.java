/*
 * Stand-in for BottomBar (com.roughike:bottom-bar 2.x): a horizontal bar of BottomBarTab views read
 * from the XML resource named by app:bb_tabXmlResource (<tabs><tab id= icon= title=/></tabs>). The
 * first tab starts selected; a tap selects a tab (select listener) or taps the current one again
 * (reselect listener). Setting the select listener fires it for the current tab, as 2.x does.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrador.mobile.customer.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out plain equal-width tabs, with none of the real BottomBar's shifting mode, animations or
 * colour attributes.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private BottomBarTab mCurrentTab;
    private OnTabSelectListener mOnTabSelectListener;
    private OnTabReselectListener mOnTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int tabXmlResource = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();

        if (tabXmlResource != 0) {
            addTabsFromXml(tabXmlResource);
        }
        if (!mTabs.isEmpty()) {
            mCurrentTab = mTabs.get(0);
            mCurrentTab.setSelected(true);
        }
    }

    private void addTabsFromXml(int tabXmlResource) {
        XmlResourceParser parser = getContext().getResources().getXml(tabXmlResource);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = parser.getAttributeResourceValue(null, "id", 0);
                    int icon = parser.getAttributeResourceValue(null, "icon", 0);
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? getContext().getString(titleRes) : parser.getAttributeValue(null, "title");
                    addTab(id, icon, title);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the BottomBar tabs", e);
        } finally {
            parser.close();
        }
    }

    private void addTab(int id, int icon, String title) {
        final BottomBarTab tab = new BottomBarTab(getContext(), icon, title);
        tab.setId(id);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(tab);
            }
        });
        addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mTabs.add(tab);
    }

    private void onTabClicked(BottomBarTab tab) {
        if (tab == mCurrentTab) {
            if (mOnTabReselectListener != null) {
                mOnTabReselectListener.onTabReSelected(tab.getId());
            }
            return;
        }
        if (mCurrentTab != null) {
            mCurrentTab.setSelected(false);
        }
        mCurrentTab = tab;
        tab.setSelected(true);
        if (mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(tab.getId());
        }
    }

    public BottomBarTab getTabWithId(@IdRes int tabId) {
        for (BottomBarTab tab : mTabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mOnTabSelectListener = listener;
        if (listener != null && mCurrentTab != null) {
            listener.onTabSelected(mCurrentTab.getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        mOnTabReselectListener = listener;
    }
}
