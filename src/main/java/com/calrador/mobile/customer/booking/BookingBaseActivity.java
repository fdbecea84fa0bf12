/*
 * Supplies the shared frame for booking screens: one layout with a scroll view, a content frame, a
 * step indicator, previous, next and confirm buttons and a toolbar. The views are exposed as
 * public fields for subclasses to fill and wire. The request-code constants are for activity
 * results that subclasses request and handle in onActivityResult. The step bar is drawn once in
 * onCreate from three fixed labels and currentStep.
 */
package com.calrador.mobile.customer.booking;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.MapsInitializer;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.ui.StepsView;

public abstract class BookingBaseActivity extends AppCompatActivity {

    /**
     * Every code is distinct, so onActivityResult can tell which request a result answers; the
     * Integer values unbox when passed as int request codes.
     */
    public static final Integer REQUEST_ADD_VEHICLE = 202;
    public static final Integer REQUEST_SELECT_VEHICLE = 303;
    public static final Integer REQUEST_PICK_LOCATION = 404;
    public static final Integer REQUEST_SELECT_PACKAGE = 505;
    public static final Integer REQUEST_SELECT_ADDONS = 605;

    public boolean isMaxxHeroBooking;

    public FrameLayout mContentLayout;
    public NestedScrollView booking_scrollview;
    public StepsView mStepsView;
    public ImageButton mNextStepBtn, mPreviousBtn;
    public AppCompatButton mConfirmBtn;
    public Toolbar mToolbar;

    public final String[] steps = new String[] { "Services", "Details", "Confirm" };
    /**
     * Package-private and never assigned in this class, so it is 0 when onCreate draws the step
     * bar.
     */
    int currentStep;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_base);

        // Initialises the Maps SDK before any subclass content builds map objects such as markers
        // or camera updates.
        MapsInitializer.initialize(this);

        mStepsView = (StepsView) findViewById(R.id.booking_step_view);
        mContentLayout = (FrameLayout) findViewById(R.id.booking_service_content_layout);
        booking_scrollview = (NestedScrollView) findViewById(R.id.booking_scrollview);
        mNextStepBtn = (ImageButton) findViewById(R.id.next_step_ib);
        mPreviousBtn = (ImageButton) findViewById(R.id.prev_step_ib);
        mConfirmBtn = (AppCompatButton) findViewById(R.id.booking_confirm_btn);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Safe to call without a null check only because setSupportActionBar ran just before; both
        // flags off means the toolbar shows no up or home icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The modulo keeps the position within 0 to 2 for the three labels; with currentStep at 0
        // the position passed is that of "Services".
        mStepsView.setCompletedPosition(currentStep%steps.length).setLabels(steps)
                .setBarColorIndicator(getResources().getColor(R.color.step_indicator_color))
                .setProgressColorIndicator(getResources().getColor(R.color.step_green))
                .setLabelColorIndicator(getResources().getColor(R.color.step_green))
                .drawView();
    }

    /**
     * Only forwards to the superclass, which keeps results flowing to fragments; subclasses
     * override this to handle the REQUEST_ codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
