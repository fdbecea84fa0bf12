/*
 * Fetches the products for the caller's car model and booking category with one POST. It shows
 * them as a stack of list views, one per product category, each under a text header, and hands the
 * choice back to the calling screen. onCreate reads the caller's extras and starts
 * TaskGetPackages. The task's background step groups the results by category into mapper and keeps
 * the order in which categories first appear in uniqueTypes. Its UI step then builds a header and
 * a ListView for each non-empty group inside mLinearLayout. For add-on bookings, row radio buttons
 * fill selectedProducts and the Done item returns that map; for other bookings, tapping a row
 * returns that single package, except membership products, which open the subscription details
 * screen instead.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.booking.BookingType;
import com.calrador.mobile.customer.data.ItemOilPackage;
import com.calrador.mobile.customer.subscription.SubscriptionDetailsActivity;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubProductList extends AppCompatActivity {

    private final String TAG = "Screen Product Select";

    /**
     * Menu item id for Done, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_DONE = 1;

    // essential for retrieving "selectedVehicleCarModelId" for List of Oils
    private int selectedVehicleCarModelId;

    /**
     * These three are set only when a non-add-on row is tapped and are sent back at once as result
     * extras, since the screen finishes right after.
     */
    private boolean isSelectedPackage = false;
    private Integer mSelectedPackageOilId;
    private double mTotalBookingPrice;
    /**
     * Booking category from the caller's "bookingtype" extra. It is compared against
     * BookingType.ADDONS to choose between multi-select and single-pick mode, and it is also sent
     * to the server as categoryid.
     */
    int bookingCategoryType;

    /**
     * Add-on picks keyed by package id, so checking the same product twice keeps a single entry.
     * The row radio buttons add and remove entries, and the Done item returns the whole map as the
     * booking_addon_products extra.
     */
    public HashMap< Integer, ItemOilPackage> selectedProducts = new HashMap<>();

    /**
     * Read from the "booking_mode_max_hero" extra and sent to the server as flgEmergency.
     */
    boolean mBookingModeMaxHero;

    boolean fromHomeScreen;

    public LinearLayout  mLinearLayout;
    /**
     * Holds one ListView for each non-empty category, in the order they were added to
     * mLinearLayout; updateListViewsHeights walks this list.
     */
    public ArrayList<ListView> listViewArrayList;

    TaskGetPackages mTaskGetPackages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_product_list);

        mLinearLayout = (LinearLayout)findViewById(R.id.ll);

        // add toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // display the logo on toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // if back button is pressed, then finish the Activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must exist before the task runs, because onPostExecute adds each new list into it.
        listViewArrayList = new ArrayList<>();

        // To prevent duplicate request
        if (mTaskGetPackages != null) {
            mTaskGetPackages.cancel(true);
        }

        // read the booking options passed in by the caller
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Without extras every option keeps its default: model id 0, which doInBackground
            // sends as an empty carmodelid, and category 0.
            selectedVehicleCarModelId = extras.getInt("Car_Model_ID");
            mBookingModeMaxHero = extras.getBoolean("booking_mode_max_hero");
            bookingCategoryType = extras.getInt("bookingtype");
            fromHomeScreen = extras.getBoolean("from_home") ;
        }

        // The task reads the outer fields bookingCategoryType and mBookingModeMaxHero while
        // building its request, so they must be set before execute is called.
        mTaskGetPackages = new TaskGetPackages(this, this, selectedVehicleCarModelId);
        mTaskGetPackages.execute();
    }

    @Override
    protected void onDestroy() {
        // a list still loading when the screen goes is dropped with its progress dialog
        mTaskGetPackages.cancel(true);
        if (mTaskGetPackages.dialog != null && mTaskGetPackages.dialog.isShowing()) {
            mTaskGetPackages.dialog.dismiss();
        }
        super.onDestroy();
    }

    // This method updates all list views heights
    public void updateListViewsHeights() {

        // Each list's height is set to the sum of its rows' measured heights plus the dividers
        // between them, so every row shows at once instead of inside the list's own scroll area. A
        // call is posted for each list from onPostExecute, and each call resizes all lists built
        // so far.
        for (int i = 0; i < listViewArrayList.size(); ++i)
        {
            ListView list = listViewArrayList.get(i);
            ListAdapter listadp = list.getAdapter();

            // safety checking so program can run flawlessly
            if (listadp == null) {
                // A list without an adapter ends the whole pass, so the lists after it keep their
                // previous height until the next call.
                return;
            }

            int totalHeight = 0;
            for (int n = 0; n < listadp.getCount(); n++) {
                // A fresh row is built for each position, with no recycled view, only so that it
                // can be measured.
                View listItem = listadp.getView(n, null, list);
                // Height is left unspecified so the row reports its full natural height, while
                // width is capped at the screen width so that wrapped text is measured at the
                // width it can actually have.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                listItem.measure(widthSpec, measureSpec);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
            // Dividers fall only between rows: 3 rows of 120px with a 2px divider give 360 + 2 * 2
            // = 364.
            layoutParams.height = totalHeight + (list.getDividerHeight() * (listadp.getCount() - 1));
            list.setLayoutParams(layoutParams);
            list.requestLayout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Done item is always added but is only shown, pinned to the action bar, in add-on
        // mode, where several products can be checked before returning.
        MenuItem item = menu.add(Menu.NONE, MENU_ITEM_DONE, Menu.NONE, R.string.done);

        if (bookingCategoryType == BookingType.ADDONS.getValue()) {
            item.setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case MENU_ITEM_DONE: {

                // return to Booking
                if (selectedProducts != null && (selectedProducts.size() > 0)) {
                    Intent intent = new Intent();
                    intent.putExtra("booking_addon_products", selectedProducts);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else {
                    finish();
                }
                return true;
            }
        }

        // Any other item id is reported as unhandled and left to the default handling.
        return false;
    }

    /**
     * Turns one category's product list into rows, using positions as item ids. The same getView
     * also builds throwaway rows when updateListViewsHeights measures the list.
     */
    private class ItemAdapter extends BaseAdapter {

        private Context context;
        ArrayList<ItemOilPackage> mItems;

        public ItemAdapter(Context context, ArrayList<ItemOilPackage> objects)
        {
            this.context = context;
            this.mItems = objects;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // When the ListView offers no row to reuse, a new one is inflated and its child views
            // are cached in a ViewHolder stored as the tag; a reused row gets its holder back from
            // that tag.
            if (convertView == null) {

                // inflate the row layout
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.item_oil_list, parent, false);

                holder = new ViewHolder();
                holder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
                holder.productName = (TextView) convertView.findViewById(R.id.productName);
                holder.productPrice = (TextView) convertView.findViewById(R.id.productPrice);
                holder.productDescription = (TextView) convertView.findViewById(R.id.productDesc);
                holder.productSelectRadio = (RadioButton) convertView.findViewById(R.id.radio_select_product);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // get value
            final ItemOilPackage product = mItems.get(position);

            // An exception while starting the image load is printed and the rest of the row is
            // still filled.
            try {
                String image = product.url;
                Picasso.with(context).
                        load(image).into(holder.productImage);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // for '\n' data of packageDescription (if any)
            if (product.packageDescription.contains("\\n") )
            {
                // The description may arrive with a literal backslash followed by n. That pair is
                // turned into a real line break, and the item itself is changed so later binds
                // skip this step.
                product.packageDescription = product.packageDescription.replace("\\n", "\n");
            }

            holder.productDescription.setText(product.packageDescription);

            holder.productName.setText(product.packageName);
            holder.productName.setTypeface(holder.productName.getTypeface(), Typeface.BOLD);

            // %.0f rounds to whole units, so a price of 45.6 shows as "RM 46".
            holder.productPrice.setText("RM " + String.format("%.0f", product.packagePrice));

            // selection radio is shown only for add-on bookings
            if (bookingCategoryType == BookingType.ADDONS.getValue()) {
                holder.productSelectRadio.setVisibility(View.VISIBLE);
                // The position is stored on the radio button so the listener can look up which
                // item it belongs to, even after the row is recycled for another position.
                holder.productSelectRadio.setTag(position);

                // workaround for ListView - if convertView is reused, then your Map will show
                //  incorrect checked states until list is scrolled entirely
                if (selectedProducts.containsKey(product.packageId)) {
                    // Setting the state here can fire the listener left over from the row's
                    // earlier use. That listener reads the position from the tag already updated
                    // above, and the new state mirrors the map, so it only puts or removes an
                    // entry that is already present or absent.
                    holder.productSelectRadio.setChecked(true);
                } else {
                    holder.productSelectRadio.setChecked(false);
                }

                holder.productSelectRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // A missing tag leaves pos at -1, and the change is ignored.
                        int pos = -1;
                        if (buttonView.getTag() != null) {
                            pos = (int) buttonView.getTag();
                        }

                        if (isChecked) {
                            if (pos >= 0) {
                                // The map is keyed by packageId, so checking the same product
                                // again just replaces its entry.
                                selectedProducts.put(mItems.get(pos).packageId, mItems.get(pos));
                            }

                        } else {
                            if (pos >= 0) {
                                selectedProducts.remove(mItems.get(pos).packageId);
                            }
                        }

                    }
                });

            } else {
                // Outside add-on mode the radio button takes no space, and picks are made by
                // tapping the row instead.
                holder.productSelectRadio.setVisibility(View.GONE);
            }


            return convertView;
        }

        class ViewHolder {
            public ImageView productImage;
            public TextView productName, productPrice;
            public TextView productDescription;
            public RadioButton productSelectRadio;
        }

    }

    /**
     * Fetches the products in the background and builds the category lists on the UI thread.
     * doInBackground fills mapper and uniqueTypes, and onPostExecute reads them only when it
     * receives true.
     */
    private class TaskGetPackages extends AsyncTask<Void,Void,Boolean> {

        private final Activity activity;
        private final Context context;

        /**
         * Starts as the generic unknown-error text and is replaced by any server message;
         * onPostExecute shows it when the task fails.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private Dialog dialog;

        int inCarModelId;

        /**
         * Each category maps to its products. uniqueTypes keeps the categories in first-seen
         * order, which the HashMap does not.
         */
        HashMap< String, ArrayList<ItemOilPackage> > mapper;
        LinkedHashSet<String> uniqueTypes;

        // constructor
        public TaskGetPackages(Context context, Activity activity, int inCarModelId) {

            this.context = context;
            this.activity = activity;

            this.inCarModelId = inCarModelId;
        }

        protected void onPreExecute(){

            dialog = ProgressDialogManager
                    .build(context)
                    .show();
            dialog.show();
        }

        protected Boolean  doInBackground(Void... voids) {

            try {
                JSONObject params = new JSONObject();

                // send an empty car model when none is selected
                if (inCarModelId > 0) {
                    params.put("carmodelid", inCarModelId);
                } else {
                    params.put("carmodelid", "");
                }

                // booking category type
                params.put("categoryid", bookingCategoryType);

                // max emergency services (if any)
                params.put("flgEmergency", mBookingModeMaxHero);

                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, params.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/products")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                // The call runs synchronously because this is already the background thread. Any
                // network or JSON error lands in the catch block and the task returns false.
                Response response = client.newCall(request).execute();
                String content = response.body().string();
                JSONObject jsonObj = new  JSONObject(content);

                // get error message if any
                if (! jsonObj.isNull("ResponseStatus")) {
                    JSONObject responseStatus = jsonObj.getJSONObject("ResponseStatus");
                    if (! responseStatus.isNull("Message")) {
                        errorMsg = responseStatus.getString("Message");
                        return false;
                    }
                }

                // check if "result" array contains any object (success case)
                if (jsonObj.getJSONArray("result").length() > 0)
                {
                    JSONArray productsArray = jsonObj.getJSONArray("result");

                    // The first pass collects categories in the order first seen: results tagged
                    // A, B, A give the order A, B, which becomes the order of the sections on
                    // screen.
                    uniqueTypes = new LinkedHashSet<>();
                    for(int i = 0; i < productsArray.length(); i++) {
                        JSONObject productObj = productsArray.getJSONObject(i);
                        String category = CommonHelper.jsonNullCheck(productObj,"product_category");
                        uniqueTypes.add(category);
                    }

                    // Every category gets its list before the second pass, because that pass adds
                    // to mapper.get(category) without a null check.
                    mapper = new HashMap<>();
                    for (String uniqueType : uniqueTypes) {
                        mapper.put(uniqueType, new ArrayList<ItemOilPackage>());
                    }

                    for(int i = 0; i < productsArray.length(); i++) {

                        JSONObject productObj = productsArray.getJSONObject(i);

                        // category and sub-category grouping
                        String product_category = CommonHelper.jsonNullCheck(productObj,"product_category");
                        String product_subcategory = CommonHelper.jsonNullCheck(productObj,"product_subcategory");

                        String product_price_type = CommonHelper.jsonNullCheck(productObj,"product_price_type");
                        String image_path = CommonHelper.jsonNullCheck(productObj,"image_path");

                        Integer productId = CommonHelper.jsonNullCheckInteger(productObj, "Id");
                        String productName = CommonHelper.jsonNullCheck(productObj, "product_name");
                        String productDescription = CommonHelper.jsonNullCheck(productObj,"product_description");
                        double productPrice = CommonHelper.jsonNullCheckDouble(productObj,"product_price");

                        ItemOilPackage item = new ItemOilPackage(productId, productName, 0, productPrice, productDescription, image_path);

                        item.setProductSubCategory(product_subcategory);

                        mapper.get(product_category).add(item);
                    }
                }

                // msg is captured even on success; it only matters if the sts check below fails.
                if (! jsonObj.isNull("msg")) {
                    errorMsg = jsonObj.getString("msg");
                }

                // check if status code is zero (within the JSON response)
                if (! jsonObj.isNull("sts")) {
                    // Success requires sts to be the string "0". A missing or different sts
                    // returns false, even when results were parsed.
                    if (jsonObj.getString("sts").equals("0")) {
                        return true;
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            return false;
        }

        protected void onPostExecute(Boolean isSuccess) {

            if ( isSuccess )
            {
                // checking so that it does not crash the application
                if ( mapper == null || mapper.isEmpty() ) {
                    // do nothing
                } else {

                    int i = 0;
                    // Looping over uniqueTypes rather than mapper keeps the server's category
                    // order. i counts only the lists actually added, so it always equals the new
                    // list's index in listViewArrayList.
                    for (String category : uniqueTypes) {

                        ArrayList<ItemOilPackage> tempList = mapper.get(category);
                        if (tempList.isEmpty()) continue;

                        listViewArrayList.add(i, new ListView(context));

                        listViewArrayList.get(i).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ItemAdapter adapterOilPackages = new ItemAdapter(context, tempList);

                        listViewArrayList.get(i).setAdapter(adapterOilPackages);

                        // selecting packages (OR) products using ListView
                        listViewArrayList.get(i).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                ItemOilPackage product  = (ItemOilPackage) parent.getItemAtPosition(position);
                                final String productSubCategory = product.productSubCategory;

                                // sub-category checking
                                if (! TextUtils.isEmpty(productSubCategory) && productSubCategory.equals("membership")) {

                                    Intent intent = new Intent(SubProductList.this, SubscriptionDetailsActivity.class);
                                    intent.putExtra("product_description", product.packageDescription);
                                    intent.putExtra("product_name", product.packageName);
                                    intent.putExtra("product_price", product.packagePrice);
                                    intent.putExtra("product_id", product.packageId);

                                    startActivity(intent);
                                    finish();

                                } else if (bookingCategoryType != BookingType.ADDONS.getValue()) {

                                    // pick only 1 package from the ListView
                                    isSelectedPackage = true;

                                    // now the user has selected a particular package
                                    mSelectedPackageOilId = product.packageId;
                                    mTotalBookingPrice = product.packagePrice;

                                    String description = product.packageDescription;
                                    Intent intent = new Intent();
                                    String name = product.packageName;
                                    Log.wtf(TAG, name);

                                    intent.putExtra("exSelectedProductImageURL", product.url);
                                    intent.putExtra("exSelectedProductName", name);
                                    intent.putExtra("exIsSelectedPackage", isSelectedPackage);
                                    intent.putExtra("exSelectedPackageOilId", mSelectedPackageOilId);
                                    intent.putExtra("exTotalBookingPrice", mTotalBookingPrice);
                                    intent.putExtra("exSelectedProductDescription", description);
                                    intent.putExtra("product_subcategory", productSubCategory);

                                    // now return the object itself back to Booking Screen
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });

                        TextView categoryHeader = new TextView(context);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                getResources().getDimensionPixelSize(R.dimen.text_view_height));

                        categoryHeader.setGravity(Gravity.CENTER);
                        categoryHeader.setTextSize(28f);
                        categoryHeader.setBackgroundColor(Color.parseColor("#EBEBF1"));
                        categoryHeader.setText(category);
                        categoryHeader.setTextColor(Color.parseColor("#DF1F26"));
                        categoryHeader.setLayoutParams(params);

                        // The header is added before its list, so each category title sits
                        // directly above its rows.
                        mLinearLayout.addView(categoryHeader);
                        mLinearLayout.addView(listViewArrayList.get(i));

                        // after you're done with everything, call this method to set all list views heights
                        // so you'll have two or more scrollable list views inside scrollview
                        listViewArrayList.get(i).post(new Runnable() {
                            @Override
                            public void run() {
                                updateListViewsHeights();
                            }
                        });

                        i++;
                    }
                }

            } else {

                // A message equal to the authorization-error string, ignoring case, is treated as
                // an expired session rather than shown as a plain alert.
                if(errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))){
                    CommonHelper.showSessionExpired(context, activity);
                }else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }

            // hide any ProgressDialog if available
            if ( dialog != null  && dialog.isShowing() )
            {
                dialog.dismiss();
            }
        }
    }
}
