/*
 * Builds the customer home screen: service tiles, a header that shows recent bookings, saved
 * vehicles or a welcome panel, and a promo banner pager that scrolls on its own. It reads its data
 * from lists held by the MainActivity singleton and from the current login user in CommonHelper,
 * and it never changes that data. Booking tiles go through openService. For a user without a phone
 * number, openService calls the parent fragment's listener, bound in onCreate. Otherwise it starts
 * the booking activity with a booking type. Three tiles only show a coming-soon dialog. Views must
 * be bound in onViewCreated before setupHomeHeader or setupBanners run, and the banner timer is
 * started by setupBanners and onResume and stopped in onPause.
 */
package com.calrador.mobile.customer.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.adapter.BannerPagerAdapter;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.booking.BookingType;
import com.calrador.mobile.customer.booking.flow2.ServiceBookingActivity2;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.subscreen.SubAddVehicle;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each clickable view gets its own anonymous listener in onViewCreated rather than going through
 * this class's onClick.
 */
public class HomeFragmentNew extends Fragment implements View.OnClickListener {

    private final String TAG = "Home Fragment";
    private final Integer REQUEST_GO_TO_SETTINGS = 200;

    /**
     * Callback the parent fragment must implement; it is invoked whenever a tap needs a phone
     * number the current user does not have.
     */
    public interface onChangeParentFragmentListener {
        void changeParentFragment();
    }
    /**
     * Assigned in onCreate from the parent fragment, so it is only set when this fragment is
     * nested inside one.
     */
    onChangeParentFragmentListener changeParentFragmentListener;

    View mContentView;

    LinearLayout mCarServiceBox;
    LinearLayout mMaxxHeroBox;
    LinearLayout mPackageBox;
    LinearLayout mBatteriesBox;
    LinearLayout mPromotionsBox;
    LinearLayout mRoadTaxBox;
    LinearLayout mBookingsContentLayout;

    MaterialRippleLayout mCarServiceRl;
    MaterialRippleLayout mMaxxHeroRl;
    MaterialRippleLayout mPackagesRl;
    MaterialRippleLayout mBatteriesRl;
    MaterialRippleLayout mPromotionsRl;
    MaterialRippleLayout mRoadTaxRl;

    TextView mCarServiceText;
    TextView mCarServiceDescText;
    TextView mMaxxHeroText;
    TextView mMaxxHeroDescText;
    TextView mPackageTitleTv;
    TextView mBatteriesTitleTv;
    TextView mPromotionsTitleTv;
    TextView mRoadTaxTitleTv;
    TextView mWelcomeUserTv;
    TextView mAddVehicle;
    TextView mBookService;
    TextView mBookingsTitleTv;

    ViewPager mBannerPager;

    FrameLayout mWelcomeLayout;
    FrameLayout mMybookingsLayout;
    FrameLayout mBannerLayout;
    TabLayout mBannerDotLayout;
    BannerPagerAdapter mBannerPagerAdapter;

    /**
     * The dialog last built by showComingSoonDialog, kept so a later call can dismiss it before
     * showing a new one.
     */
    AlertDialog comingSoonDialog;

    /**
     * Index of the page the next auto-scroll tick moves to; it is recomputed from the pager's
     * current item on every tick.
     */
    int currentPage = 0;
    /**
     * Auto-scroll timer; replaced on every scrollViewPager call and set to null in onPause.
     */
    Timer timer;
    final long DELAY_MS = 2000;     //delay in milliseconds before task is to be executed
    final long PERIOD_MS = 5000;    // time in milliseconds between successive task executions.

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is bound here from the parent fragment by reusing onAttachFragment, whose
        // framework callback is normally called on a parent for its children; a parent that does
        // not implement the interface fails fast with a ClassCastException.
        onAttachFragment(getParentFragment());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_home_new2, null, false);
        setHasOptionsMenu(true);
        return mContentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCarServiceBox = mContentView.findViewById(R.id.carservice_box_layout);
        mMaxxHeroBox = mContentView.findViewById(R.id.maxxhero_box_layout);
        mPackageBox = mContentView.findViewById(R.id.package_button_box_layout);
        mBatteriesBox = mContentView.findViewById(R.id.batteries_button_box_layout);
        mPromotionsBox = mContentView.findViewById(R.id.promotions_button_box_layout);
        mRoadTaxBox = mContentView.findViewById(R.id.roadtax_button_box_layout);

        mCarServiceText = mContentView.findViewById(R.id.carservice_title_tv);
        mCarServiceDescText = mContentView.findViewById(R.id.carservice_desc_tv);
        mMaxxHeroText = mContentView.findViewById(R.id.maxxhero_title_tv);
        mMaxxHeroDescText = mContentView.findViewById(R.id.maxxhero_desc_tv);
        mPackageTitleTv = mContentView.findViewById(R.id.packages_title_tv);
        mBatteriesTitleTv = mContentView.findViewById(R.id.batteries_title_tv);
        mPromotionsTitleTv = mContentView.findViewById(R.id.promotions_title_tv);
        mRoadTaxTitleTv = mContentView.findViewById(R.id.roadtax_title_tv);
        mWelcomeUserTv = mContentView.findViewById(R.id.welcome_user_tv);

        mCarServiceRl = mContentView.findViewById(R.id.car_service_rl);
        mMaxxHeroRl = mContentView.findViewById(R.id.maxx_hero_rl);
        mPackagesRl = mContentView.findViewById(R.id.packages_rl);
        mBatteriesRl = mContentView.findViewById(R.id.batteries_rl);
        mPromotionsRl = mContentView.findViewById(R.id.promotions_rl);
        mRoadTaxRl = mContentView.findViewById(R.id.road_tax_rl);

        mAddVehicle = mContentView.findViewById(R.id.home_add_vehicle);
        mBookService = mContentView.findViewById(R.id.home_book_service);

        mWelcomeLayout = mContentView.findViewById(R.id.home_welcome_layout);
        mMybookingsLayout = mContentView.findViewById(R.id.home_bookings_layout);
        mBookingsTitleTv = mContentView.findViewById(R.id.home_bookings_title_tv);
        mBookingsContentLayout = mContentView.findViewById(R.id.my_bookings);

        mBannerPager = mContentView.findViewById(R.id.home_banner_pager);
        mBannerDotLayout = mContentView.findViewById(R.id.banner_dots);
        mBannerLayout = mContentView.findViewById(R.id.home_banner_layout);

        // Both header blocks start INVISIBLE, which keeps their space but hides them, so neither
        // shows until setupHomeHeader picks which one to display.
        mMybookingsLayout.setVisibility(View.INVISIBLE);
        mWelcomeLayout.setVisibility(View.INVISIBLE);

        MainActivity.getInstance().firstRunCheck();

        // set the height of the banner pager
        float density = getResources().getDisplayMetrics().density;
        // Banner height in pixels grows with screen density in steps: density 4.0 gives 4*140 =
        // 560 px, 3.0 gives 3*130 = 390 px, 2.5 gives 2.5*120 = 300 px; below 2 the value 140 is
        // used directly as pixels.
        int bannerHeight = 140;
        if(density >= 4) bannerHeight = (int) (density * 140);
        else if(density >= 3) bannerHeight = (int) (density * 130);
        else if(density >= 2) bannerHeight = (int) (density * 120);
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        mBannerPager.setLayoutParams(rl);

        // Titles use the heavy Titillium face and the two descriptions below use the light one;
        // each call loads the typeface from assets again.
        mCarServiceText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));
        mMaxxHeroText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));
        mPackageTitleTv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));
        mBatteriesTitleTv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));
        mPromotionsTitleTv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));
        mRoadTaxTitleTv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumText22L-800wt.otf"));

        mCarServiceDescText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumMaps29L-1wt.otf"));
        mMaxxHeroDescText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumMaps29L-1wt.otf"));

        // The car service tile and the book-service link both start the car service booking flow.
        mCarServiceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openService(BookingType.CARSERVICE);
            }
        });

        mBookService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openService(BookingType.CARSERVICE);
            }
        });

        mBatteriesRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openService(BookingType.BATTERIES);
            }
        });

        mAddVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddVehicle();
            }
        });

        // The road tax, packages and promotions tiles open only an informational dialog;
        // promotions passes an empty title, so its dialog shows no title.
        mRoadTaxRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComingSoonDialog(getString(R.string.road_tax_insurance), getString(R.string.road_tax_coming_soon_desc));
            }
        });

        mPackagesRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComingSoonDialog(getString(R.string.value_pack), getString(R.string.value_pack_desc));
            }
        });

        mPromotionsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComingSoonDialog("", getString(R.string.coming_soon_desc));
            }
        });

        mMaxxHeroRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same phone-number gate as openService, checked here first so the Firebase event
                // is only logged for users who can go on to book.
                if(CommonHelper.currentLoginUser.getPhone() == null || CommonHelper.currentLoginUser.getPhone().isEmpty()) {
                    changeParentFragmentListener.changeParentFragment();
                }
                else {
                    // track use of MaxxHero in Firebase
                    new FirebaseLog(getActivity(), "maxxhero_booking", "maxxhero_booking", "tutorial_skip");

                    openService(BookingType.ROADSIDEASSISTANCE);

                }
            }
        });

        // get the user name
        String username = CommonHelper.currentLoginUser.getName();
        mWelcomeUserTv.setText("Welcome " + username + "!");

        // load the booking list and vehicle list here
        setupHomeHeader();

        // get the promo banners ready
        setupBanners();

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            // Throws ClassCastException when the parent fragment does not implement
            // onChangeParentFragmentListener.
            changeParentFragmentListener = (onChangeParentFragmentListener) fragment;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the parent that lacks the interface.
            throw new ClassCastException(fragment.toString()
                    + " must implement onChangeParentFragmentListener");
        }
    }

    @Override
    public void onClick(View view) {

    }

    private void showComingSoonDialog(String title, String message){
        // Dismissing any showing dialog first keeps at most one coming-soon dialog on screen when
        // tiles are tapped quickly.
        if(comingSoonDialog != null && comingSoonDialog.isShowing()){
            comingSoonDialog.dismiss();
            comingSoonDialog = null;
        }
        // The dialog is built on the MainActivity instance as its context rather than on this
        // fragment's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setMessage(message);
        if(!TextUtils.isEmpty(title))
            builder.setTitle(title);
        // The handler is empty because AlertDialog dismisses itself after a button press, so Ok
        // only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        comingSoonDialog = builder.create();
        comingSoonDialog.show();
    }


    private void scrollViewPager() {
        // The Handler binds to the calling thread's looper, which is the main thread when called
        // from onViewCreated or onResume. Timer tasks run on a background thread, and the pager
        // must only be changed on the UI thread.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            @Override
            public void run() {
                // Advances one page and wraps around. With 3 banners and the pager on page 2,
                // currentPage becomes 3, which is >= 3, so it resets to 0.
                currentPage = mBannerPager.getCurrentItem()+1;
                if (currentPage >= mBannerPagerAdapter.getCount()) {
                    currentPage = 0;
                }
                // Wrapping back to page 0 jumps without animation, so the pager does not visibly
                // slide back across every page; forward steps animate.
                if(currentPage == 0)
                    mBannerPager.setCurrentItem(currentPage, false);
                else
                    mBannerPager.setCurrentItem(currentPage, true);
            }
        };

        // stop any running auto-scroll before starting a new one
        if(timer != null){
            // Cancelling the old timer keeps only one auto-scroll running when setupBanners and
            // onResume both start it.
            timer.cancel();
        }
        timer = new Timer();
        // The first tick fires after DELAY_MS (2 s) and later ticks every PERIOD_MS (5 s).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);
    }


    /**
     * Chooses the header by priority: bookings first, then vehicles, otherwise the welcome panel.
     * For example, no bookings and 2 vehicles shows the vehicles list. It can be called again to
     * rebuild the header, and it requires the views bound in onViewCreated.
     */
    public void setupHomeHeader(){
        // load the latest bookings from the MainActivity
        if(MainActivity.getInstance() != null){
            if(MainActivity.getInstance().mBookingsListItems.size() > 0){
                mMybookingsLayout.setVisibility(View.VISIBLE);
                mWelcomeLayout.setVisibility(View.GONE);
                setBookingList();
            }
            else if(MainActivity.getInstance().mVehicleListItems.size() > 0){
                mMybookingsLayout.setVisibility(View.VISIBLE);
                mWelcomeLayout.setVisibility(View.GONE);
                setVehiclesList();
            }
            else {
                mMybookingsLayout.setVisibility(View.GONE);
                mWelcomeLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            // With no MainActivity instance there are no lists to read, so the welcome panel is
            // shown.
            mMybookingsLayout.setVisibility(View.GONE);
            mWelcomeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setVehiclesList(){
        // Clearing the container first keeps repeated calls from appending duplicate items.
        mBookingsContentLayout.removeAllViews();
        mBookingsTitleTv.setText("My Vehicles");
        int size = MainActivity.getInstance().mVehicleListItems.size();
        for(int i=0; i<size; i++){
            View vehicle_layout = getLayoutInflater().inflate(R.layout.home_vehicles_item, null, false);

            TextView mCarNumberTv = vehicle_layout.findViewById(R.id.vehicle_car_number_tv);
            TextView mManufacturerNameTv = vehicle_layout.findViewById(R.id.vehicle_manufacturer_name_tv);
            TextView mModelNameTv = vehicle_layout.findViewById(R.id.vehicle_model_name_tv);
            TextView mViewAllTv = vehicle_layout.findViewById(R.id.view_all_vehicles_tv);
            LinearLayout mDetailsLayout = vehicle_layout.findViewById(R.id.vehicles_details_layout);

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Each item gets wrap-content width, match-parent height and weight 1, so items share
            // the container's extra space equally.
            vehicle_layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            ItemVehicle iv = MainActivity.getInstance().mVehicleListItems.get(i);
            String carNumber = iv.carPlate;
            String carManufacturer = iv.carManufacturer;
            String carModel = iv.carModel;

            mCarNumberTv.setText(carNumber);
            mManufacturerNameTv.setText(carManufacturer);
            mModelNameTv.setText(carModel);

            // The tag holds the item's position in the vehicle list.
            vehicle_layout.setTag(i);
            mBookingsContentLayout.addView(vehicle_layout);

        }
    }

    private void setBookingList(){
        mBookingsContentLayout.removeAllViews();
        mBookingsTitleTv.setText("My Bookings");
        int size = MainActivity.getInstance().mBookingsListItems.size();
        // More than 3 bookings adds one extra slot for a view-all item. For example, 5 bookings
        // give size 6: rows 0 to 4 show bookings and row 5 becomes the view-all item. With exactly
        // 3 bookings, size stays 3 and no view-all item is added.
        if(size > 3) size += 1;  // add a view for the details
        for(int i=0; i < size; i++){
            View vehicle_layout = getLayoutInflater().inflate(R.layout.home_vehicles_item, null, false);

            TextView mCarNumberTv = vehicle_layout.findViewById(R.id.vehicle_car_number_tv);
            TextView mManufacturerNameTv = vehicle_layout.findViewById(R.id.vehicle_manufacturer_name_tv);
            TextView mModelNameTv = vehicle_layout.findViewById(R.id.vehicle_model_name_tv);
            TextView mViewAllTv = vehicle_layout.findViewById(R.id.view_all_vehicles_tv);
            LinearLayout mDetailsLayout = vehicle_layout.findViewById(R.id.vehicles_details_layout);

            vehicle_layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            // if there are more than 3 items, show a view all option with ripple layout to open records tab
            if(size > 3 && i == size-1){
                mDetailsLayout.setVisibility(View.GONE);
                mViewAllTv.setVisibility(View.VISIBLE);
                mViewAllTv.setEnabled(false);   // just to avoid setting tap any
                // The whole view-all item is the tap target and switches MainActivity to the
                // records tab.
                vehicle_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.getInstance().navigate(R.id.nav_records);
                    }
                });
                mBookingsContentLayout.addView(vehicle_layout);
                // The view-all slot is always the last index, so breaking here ends the loop one
                // step early at most.
                break;
            }
            else {
                ItemHistory booking = MainActivity.getInstance().mBookingsListItems.get(i);
                String carNumber = booking.getClientCarPlate();
                String packageName = booking.getPackageName();
                String bookingDateTime = booking.getBookingDateTimeStr();

                mCarNumberTv.setText(carNumber);
                mManufacturerNameTv.setText(packageName);
                mModelNameTv.setText(bookingDateTime);

                vehicle_layout.setTag(i);

                mBookingsContentLayout.addView(vehicle_layout);

                // The tag is replaced with the booking itself because the click handler below
                // casts the tag to ItemHistory.
                vehicle_layout.setTag(booking);
                vehicle_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemHistory clickedItem = (ItemHistory) view.getTag();
                        // Opens the booking detail screen with the booking id and its status
                        // string as extras.
                        Intent intent = new Intent(MainActivity.getInstance(), SubBookingConfirmed.class);
                        intent.putExtra("bookingId", clickedItem.bookingId);
                        intent.putExtra("exBookingStatus", clickedItem.bookingStatusStr);
                        MainActivity.getInstance().startActivity(intent);
                    }
                });
            }


        }
    }

    /**
     * A null or empty banner list leaves the pager without an adapter and starts no timer. The
     * adapter is created once over MainActivity's banner list, and later calls notify the existing
     * adapter of changes.
     */
    public void setupBanners(){
        if(MainActivity.getInstance().mBannerListItems != null &&
                MainActivity.getInstance().mBannerListItems.size() > 0) {
            if(mBannerPagerAdapter == null){
                mBannerPagerAdapter = new BannerPagerAdapter(MainActivity.getInstance(), MainActivity.getInstance().mBannerListItems);
                mBannerPager.setAdapter(mBannerPagerAdapter);
            }
            else {
                mBannerPagerAdapter.notifyDataSetChanged();
            }
            if(mBannerPagerAdapter.getCount() > 0){
                // Started only when the adapter reports pages, since the tick logic wraps by the
                // adapter's count.
                scrollViewPager();
            }
        }
    }

    private void openService(BookingType bookingType){
        // Users without a phone number are handed to the parent fragment through the listener
        // instead of booking. Otherwise the booking type's value goes to ServiceBookingActivity2
        // under "booking_type".
        if(CommonHelper.currentLoginUser.getPhone() == null || CommonHelper.currentLoginUser.getPhone().isEmpty()) {
            changeParentFragmentListener.changeParentFragment();
        }
        else {
            Intent intent = new Intent(getActivity(), ServiceBookingActivity2.class);
            intent.putExtra("booking_type", bookingType.getValue());
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts auto-scroll, which onPause cancelled. On first display setupBanners has already
        // started a timer, and scrollViewPager replaces it instead of adding a second one.
        if(mBannerPagerAdapter != null && mBannerPagerAdapter.getCount() > 0)
            scrollViewPager();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and clearing the timer stops the background thread from posting page changes
        // while the fragment is paused.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    private void openAddVehicle(){
        Intent intent = new Intent(getActivity(), SubAddVehicle.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
