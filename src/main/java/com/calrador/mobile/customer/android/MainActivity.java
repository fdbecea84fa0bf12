package com.calrador.mobile.customer.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.data.ItemPromotion;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.fragments.HomeFragmentNew;
import com.calrador.mobile.customer.fragments.MainRecordsFragment;
import com.calrador.mobile.customer.fragments.MainScreenFragmentNew;
import com.calrador.mobile.customer.fragments.ProfileFragmentNew;
import com.calrador.mobile.customer.subscreen.SubAddMechanic;
import com.calrador.mobile.customer.task.TaskGetHistory;
import com.calrador.mobile.customer.utilities.CommonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MainActivity extends AppCompatActivity implements MainScreenFragmentNew.onChangeFragmentListener,
        TaskGetHistory.OnTaskResponseListener {

    private static final int REQUEST_LOCATION_PERMISSION = 1001;

    private static MainActivity instance;
    public static TextView tvUserName;

    public ArrayList<ItemHistory> mBookingsListItems = new ArrayList<>();
    public ArrayList<ItemVehicle> mVehicleListItems = new ArrayList<>();
    public ArrayList<ItemPromotion> mBannerListItems = new ArrayList<>();

    private MainScreenFragmentNew mMainScreenFragment;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvUserName.setText(CommonHelper.currentLoginUser.getName());

        mMainScreenFragment = new MainScreenFragmentNew();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, mMainScreenFragment).commit();
        loadLists();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CommonHelper.sBookingAdded || CommonHelper.sVehicleAdded) {
            CommonHelper.sBookingAdded = false;
            CommonHelper.sVehicleAdded = false;
            loadLists();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /** Loads what Home shows: current bookings, the user's vehicles and the deals' banners. */
    private void loadLists() {
        new TaskGetHistory(this, this, this, true).execute();
        new TaskLoadHomeLists().execute();
    }

    @Override
    public void OnTaskGetHistoryResponseListener(ArrayList<ItemHistory> items) {
        mBookingsListItems.clear();
        for (ItemHistory item : items) {
            if (item.bookingStatus == 0 || item.bookingStatus == 1 || item.bookingStatus == 2) {
                mBookingsListItems.add(item);
            }
        }
        refreshHome();
    }

    private void refreshHome() {
        if (mMainScreenFragment != null && mMainScreenFragment.fragment instanceof HomeFragmentNew
                && mMainScreenFragment.fragment.isAdded()) {
            HomeFragmentNew home = (HomeFragmentNew) mMainScreenFragment.fragment;
            home.setupHomeHeader();
            home.setupBanners();
        }
    }

    /** The location is used by the booking screens, which check the permission and never ask for it. */
    public void firstRunCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    public void navigate(int menuItemId) {
        if (menuItemId == R.id.nav_records) {
            showFragment(new MainRecordsFragment());
        } else if (menuItemId == R.id.action_settings) {
            showFragment(new ProfileFragmentNew());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment)
                .addToBackStack(null).commit();
    }

    /** A user without a phone number is taken to the profile to add one. */
    @Override
    public void changeFragment() {
        navigate(R.id.action_settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // defaults; the visible fragment adjusts them after this
        menu.findItem(R.id.action_settings).setVisible(true);
        menu.findItem(R.id.action_add_mechanic).setVisible(true);
        menu.findItem(R.id.action_add_vehicle).setVisible(false);
        menu.findItem(R.id.action_edit_profile).setVisible(false);
        menu.findItem(R.id.action_save_profile).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_records || id == R.id.action_settings) {
            navigate(id);
            return true;
        } else if (id == R.id.action_add_mechanic) {
            startActivity(new Intent(this, SubAddMechanic.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the profile screens ask through the activity: hand the answer on to them
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class TaskLoadHomeLists extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<ItemVehicle> vehicles = new ArrayList<>();
        private final ArrayList<ItemPromotion> banners = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/uservehicle/list")
                        .get()
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                JSONObject vehicleData = new JSONObject(client.newCall(request).execute().body().string());
                if (!vehicleData.isNull("result")) {
                    JSONArray result = vehicleData.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        vehicles.add(ItemVehicle.fromJson(result.getJSONObject(i)));
                    }
                }

                JSONObject json = new JSONObject();
                json.put("displaylength", 10);
                json.put("page", 1);
                request = new Request.Builder()
                        .url(Constants.SERVER + "/api/news/list")
                        .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                JSONObject newsData = new JSONObject(client.newCall(request).execute().body().string());
                if (!newsData.isNull("result")) {
                    JSONArray result = newsData.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject object = result.getJSONObject(i);
                        String newsPhoto = CommonHelper.jsonNullCheck(object, "newsphoto");
                        if (newsPhoto.isEmpty()) {
                            continue;
                        }
                        banners.add(new ItemPromotion(CommonHelper.jsonNullCheckInteger(object, "newsid"),
                                CommonHelper.jsonNullCheck(object, "newstitle"),
                                CommonHelper.jsonNullCheck(object, "newscontent"),
                                CommonHelper.jsonNullCheckInteger(object, "status"),
                                CommonHelper.jsonNullCheck(object, "statusstr"),
                                CommonHelper.jsonNullCheck(object, "created_date"),
                                CommonHelper.jsonNullCheck(object, "published_date"),
                                newsPhoto,
                                CommonHelper.formatIsoDate(CommonHelper.jsonNullCheck(object, "created_datestr"))));
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                mVehicleListItems.clear();
                mVehicleListItems.addAll(vehicles);
                mBannerListItems.clear();
                mBannerListItems.addAll(banners);
                refreshHome();
            }
        }
    }
}
