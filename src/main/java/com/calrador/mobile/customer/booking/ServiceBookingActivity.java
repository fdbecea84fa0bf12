/*
 * Hosts a three-step booking flow: vehicle and location, package and voucher, then confirmation.
 * onCreate reads the booking type from the intent, sets the title and MaxxHero flag, builds all
 * three step views and wires the buttons. setupContentView swaps the shown step and keeps
 * currentStep, the step indicator and button visibility in line. onActivityResult forwards picker
 * results only to the step currently on screen. Step objects reach back through getInstance, so
 * mInstance is set before they are created.
 */
package com.calrador.mobile.customer.booking;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calrador.mobile.customer.utilities.FirebaseLog;

public class ServiceBookingActivity extends BookingBaseActivity {
    /**
     * Set in onCreate; PackagesStepView and its voucher task use it to read the location step and
     * to call setupContentView.
     */
    private static ServiceBookingActivity mInstance;
    public int currentStep = 1;
    String title = "";
    public LocationStepView mLocationStepView;
    PackagesStepView mPackagesStepView;
    ConfirmStepView mConfirmStepView;
    public int bookingType;
    public static ServiceBookingActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the step views are built because their click handlers and tasks call
        // getInstance.
        mInstance = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras none of this runs, leaving title empty and bookingType 0. Only
            // roadside assistance sets the MaxxHero flag, and any unknown type falls to "Car
            // Service".
            bookingType = bundle.getInt("booking_type");
            if (bookingType == BookingType.ROADSIDEASSISTANCE.getValue()) {
                isMaxxHeroBooking = true;
                title= "Roadside Assistance";
                setTitle("Roadside Assistance");
            }else if (bookingType == BookingType.BATTERIES.getValue()) {
                isMaxxHeroBooking = false;
                title = "Batteries";
                setTitle("Batteries");
            } else {
                isMaxxHeroBooking = false;
                title = "Car Service";
                setTitle("Car Service");
            }
        }

        mLocationStepView = new LocationStepView(this);
        mPackagesStepView = new PackagesStepView(this);
        mConfirmStepView = new ConfirmStepView(this);
        setupContentView(currentStep);


        mNextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances only when the current step validates; on step 2 with a voucher this
                // returns false and the voucher task advances later.
                if (validateFileds(currentStep)) {
                    currentStep++;
                    setupContentView(currentStep);
                }
            }
        });

        mPreviousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentStep--;
                setupContentView(currentStep);
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only on step 3: logs a booking_confirm event titled with the booking type,
                // then hands over to ConfirmStepView.validate.
                if(currentStep == 3) {
                    new FirebaseLog(ServiceBookingActivity.this,"booking_confirm", title, "booking_confirm");
                    mConfirmStepView.validate();
                }
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceBookingActivity.this.finish();
            }
        });
        // A touch on the map stops the booking scroll view from intercepting the gesture, so the
        // map can be panned inside it.
        mLocationStepView.mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                booking_scrollview.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    /**
     * Step 3 and any other value return false. Step 2 passes only with a chosen package and an
     * empty voucher field, because isApplyVoucher runs only after validate succeeds and returns
     * true when it starts a request.
     */
    private boolean validateFileds(int step) {
        boolean bIsValid = false;
        switch (step) {
            case 1:
                bIsValid = mLocationStepView.validate();
                break;
            case 2:
                if(mPackagesStepView.validate() && !mPackagesStepView.isApplyVoucher()){
                    bIsValid = true;
                }
                break;
        }
        return bIsValid;
    }

    public void setupContentView(int step) {
        // Each step object keeps its own view, which is reattached here, so entered values survive
        // moving back and forth.
        mContentLayout.removeAllViews();
        switch (step) {
            case 1:
                mContentLayout.addView(mLocationStepView.getView());
                break;
            case 2:
                mContentLayout.addView(mPackagesStepView.getView());
                break;
            case 3:
                mContentLayout.addView(mConfirmStepView.getView());
                // Confirm products are reloaded every time step 3 is shown.
                mConfirmStepView.loadProducts();
                break;
            default:
                mContentLayout.addView(mLocationStepView.getView());
                break;
        }

        // Stored here because the voucher task calls this method directly with 3, bypassing the
        // Next handler.
        currentStep = step;
        // The completed position is the step minus one, wrapped by steps.length; for example, step
        // 2 marks position 1.
        mStepsView.setCompletedPosition((currentStep-1) % steps.length).drawView();

        if (step > 1) {
            mPreviousBtn.setVisibility(View.VISIBLE);
            if(step == 3) {
                mNextStepBtn.setVisibility(View.GONE);
                mConfirmBtn.setVisibility(View.VISIBLE);
            }else {
                mNextStepBtn.setVisibility(View.VISIBLE);
                mConfirmBtn.setVisibility(View.GONE);
            }
        } else {
            mPreviousBtn.setVisibility(View.GONE);
            mConfirmBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous step and leaves the activity only from step 1.
        if(currentStep > 1) {
            currentStep--;
            setupContentView(currentStep);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is forwarded only while its matching step is on screen; otherwise only the base
        // class sees it.
        if(requestCode == BookingBaseActivity.REQUEST_SELECT_VEHICLE || requestCode == BookingBaseActivity.REQUEST_PICK_LOCATION) {
            if(currentStep == 1) {
                mLocationStepView.onActivityResult(requestCode, resultCode, data);
            }
        }else if(requestCode == BookingBaseActivity.REQUEST_SELECT_PACKAGE){
            if(currentStep == 2) {
                mPackagesStepView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
