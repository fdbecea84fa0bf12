/*
 * Hosts the three-step booking flow: vehicle, package, add-ons and promo code (step 1), location,
 * date and notes (step 2), then review and confirm (step 3). onCreate reads the booking type from
 * the intent, sets the title and MaxxHero flag, builds all three steps and wires the buttons.
 * setupContentView swaps the shown step and keeps currentStep, the step indicator and the buttons in
 * line. onActivityResult forwards picker results to the step that asked for them. The steps reach
 * back through getInstance, so mInstance is set before they are created.
 */
package com.calrador.mobile.customer.booking.flow2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calrador.mobile.customer.booking.BookingBaseActivity;
import com.calrador.mobile.customer.booking.BookingType;
import com.calrador.mobile.customer.booking.WorkaroundMapFragment;
import com.calrador.mobile.customer.utilities.FirebaseLog;

public class ServiceBookingActivity2 extends BookingBaseActivity {

    private static ServiceBookingActivity2 mInstance;
    public int currentStep = 1;
    String title = "";
    public int bookingType;
    public BookingStep1New mBookingStep1New;
    public BookingStep2New mBookingStep2New;
    public BookingStep3New mBookingStep3New;

    public static ServiceBookingActivity2 getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookingType = bundle.getInt("booking_type");
            if (bookingType == BookingType.ROADSIDEASSISTANCE.getValue()) {
                isMaxxHeroBooking = true;
                title = "Roadside Assistance";
            } else if (bookingType == BookingType.BATTERIES.getValue()) {
                isMaxxHeroBooking = false;
                title = "Batteries";
            } else {
                isMaxxHeroBooking = false;
                title = "Car Service";
            }
            setTitle(title);
        }

        // All three are built here: step 1's voucher request reads step 2, and the map fragments
        // in the step 2 and 3 layouts register with the fragment manager as they are inflated.
        mBookingStep1New = new BookingStep1New(this);
        mBookingStep2New = new BookingStep2New(this);
        mBookingStep3New = new BookingStep3New(this);
        setupContentView(currentStep);

        mNextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On step 1 a typed but unapplied promo code makes validate return false; the
                // voucher request then moves on to step 2 itself.
                if (validate(currentStep)) {
                    setupContentView(currentStep + 1);
                }
            }
        });

        mPreviousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupContentView(currentStep - 1);
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStep == 3) {
                    new FirebaseLog(ServiceBookingActivity2.this, "booking_confirm", title, "booking_confirm");
                    mBookingStep3New.validate();
                }
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceBookingActivity2.this.finish();
            }
        });

        // A touch on the step 2 map stops the scroll view from taking the gesture, so the map can
        // be panned.
        mBookingStep2New.mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                booking_scrollview.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    private boolean validate(int step) {
        switch (step) {
            case 1:
                return mBookingStep1New.validate();
            case 2:
                return mBookingStep2New.validate();
        }
        return false;
    }

    public void setupContentView(int step) {
        mContentLayout.removeAllViews();
        switch (step) {
            case 2:
                mContentLayout.addView(mBookingStep2New.getView());
                break;
            case 3:
                mContentLayout.addView(mBookingStep3New.getView());
                mBookingStep3New.loadProducts();
                break;
            default:
                step = 1;
                mContentLayout.addView(mBookingStep1New.getView());
                break;
        }

        currentStep = step;
        mStepsView.setCompletedPosition((currentStep - 1) % steps.length).drawView();

        mPreviousBtn.setVisibility(step > 1 ? View.VISIBLE : View.GONE);
        mNextStepBtn.setVisibility(step < 3 ? View.VISIBLE : View.GONE);
        mConfirmBtn.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous step and leaves the activity only from step 1.
        if (currentStep > 1) {
            setupContentView(currentStep - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BookingBaseActivity.REQUEST_SELECT_VEHICLE
                || requestCode == BookingBaseActivity.REQUEST_SELECT_PACKAGE
                || requestCode == BookingBaseActivity.REQUEST_SELECT_ADDONS) {
            mBookingStep1New.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == BookingBaseActivity.REQUEST_PICK_LOCATION) {
            mBookingStep2New.onActivityResult(requestCode, resultCode, data);
        }
    }
}
