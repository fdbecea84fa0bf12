package com.calrador.mobile.customer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows the subscription terms page in SubscriptionDetailsActivity; it adds
 * nothing to WebView.
 */
public class TCWebView extends WebView {

    public TCWebView(Context context) {
        super(context);
    }

    public TCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
