/*
 * Runs the second booking step: it fetches mechanics near the chosen service point, lets the user
 * pick one, then posts the booking and waits for the mechanic's answer over SignalR. onCreate
 * reads the earlier screen's extras and starts TaskPostNearbyMechanic, whose result fills the list
 * through ItemAdapter. A row tap records mSelectedMechanicId, and the Select button leads through
 * validate to a confirm dialog. Confirming binds SignalRService, and onServiceConnected takes the
 * connection ID and runs TaskPostBooking. On success, receiveSignalRResponse shows a 60-second
 * countdown and listens for "BookingResponse", which opens SubBookingConfirmed or reports no
 * response. mBound tracks the binding and is cleared wherever the service is unbound.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemNearbyMechanic;
import com.calrador.mobile.customer.service.SignalRService;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking fields are copied from the launching intent once in onCreate and read later by both
 * background tasks and the confirmation dialog. Selection state is set by list row clicks.
 */
public class SubNewBookingLv2 extends AppCompatActivity {
    private final String TAG = "Booking lv2";
    /**
     * Request code for SubBookingConfirmed. onActivityResult matches on it to pass a successful
     * result back to this screen's caller.
     */
    private final Integer REQUEST_BOOKINGLV2 = 202;

    TextView tvConfirmedLocation;
    ListView nearbyMechanicList;

    /**
     * The row currently painted grey as selected. It is kept so the next tap can repaint it black
     * before highlighting the new row.
     */
    LinearLayout selectedMechanicRow;
    /**
     * Stays 0 until a row is tapped. validate blocks confirmation while isMechanicSelected is
     * false, so 0 is not posted from the Select button path.
     */
    Integer mSelectedMechanicId = 0 ;

    String mServiceLocation;
    String mServiceAddress;
    double mServiceLat;
    double mServiceLng;
    String mSelectedDate;
    String mRemarks;
    String mVoucher;
    Integer mSelectedPackageOilId;
    String mSelectedCarPlate;
    double mEstimatedFares;
    double mDiscountPrice;

    boolean isMechanicSelected = false;
    TaskPostNearbyMechanic mTaskPostNearbyMechanic;
    private Dialog mDialog;
    Integer mBookingId;

    /**
     * Filled from the bound service in onServiceConnected just before TaskPostBooking runs, and
     * sent as "connectionid". It is empty until then.
     */
    String mConnectionId = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the confirmed-booking screen closes this screen, which reports OK
        // to its own caller. Other results leave the user here.
        if (requestCode == REQUEST_BOOKINGLV2) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_new_booking_lv2);
        new FirebaseLog(this, this, "FirebaseAnalytics_003", "BookingScreen-003");

        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no extras every booking field keeps its default: null strings and Integer, 0.0
        // doubles. Absent keys give the same defaults through the Bundle getters, and exDiscount
        // falls back to 0 explicitly.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mServiceLocation = extras.getString("exLocation");
            mServiceAddress = extras.getString("exAddress");
            mServiceLat = extras.getDouble("exLat");
            mServiceLng = extras.getDouble("exLng");
            mSelectedDate = extras.getString("exDate");
            mRemarks = extras.getString("exRemark");
            mVoucher = extras.getString("exVoucher");
            mSelectedPackageOilId = extras.getInt("exPackageId");
            mSelectedCarPlate = extras.getString("exCarplate");
            mEstimatedFares = extras.getDouble("exEstimateFares");
            mDiscountPrice = extras.getDouble("exDiscount", 0);
        }

        // Runs after the extras are read because it writes mServiceLocation into the location
        // label.
        initializeForm();

        // Cancels any task already held in the field before a new nearby-mechanic request starts,
        // so only one fetch is tracked.
        if(mTaskPostNearbyMechanic!=null)
            mTaskPostNearbyMechanic.cancel(true);
        mTaskPostNearbyMechanic = new TaskPostNearbyMechanic(this,this);
        mTaskPostNearbyMechanic.execute();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the SignalR binding if a booking attempt left it bound. The flag is reset so a
        // later unbind in this instance is not repeated.
        if(mBound){
            unbindService(mConnection);
            mBound=false;
        }
        super.onDestroy();
    }

    private void initializeForm() {
        tvConfirmedLocation = (TextView)findViewById(R.id.tvConfirmedLocation);
        nearbyMechanicList = (ListView)findViewById(R.id.nearbyMechanicList);
        Button btnSelect = (Button)findViewById(R.id.btnSelect);
        // The shared listener dispatches on view ID, so only btnSelect reaches validate.
        btnSelect.setOnClickListener(listener);

        tvConfirmedLocation.setText(mServiceLocation);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btnSelect:
                    validate();
            }
        }
    };

    /**
     * The only check is that a mechanic row has been tapped. On failure a toast is shown and no
     * dialog opens.
     */
    private void validate() {
        boolean proceed = true;
        if(!isMechanicSelected) {
            proceed = false;
            Toast.makeText(this, "Please select your mechanic", Toast.LENGTH_SHORT).show();
        }

        if (proceed) {
             alertDialogConfirmBooking(SubNewBookingLv2.this, this);
        }

    }

    // Method to display alert dialog.
    private void alertDialogConfirmBooking(final Context context, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Net fare plus 6%, which the message labels as inclusive GST. For example, fares 100 and
        // discount 20 give (100 - 20) * 1.06 = 84.8, formatted as " 84.80 ". TaskPostBooking sends
        // the same expression as est_fare.
        double total = ((mEstimatedFares-mDiscountPrice) *(1.06));
        String strTotal = String.format(" %.2f ",total);
        builder.setMessage(getString(R.string.dialogConfirmBook)+strTotal+"(inclusive GST). "+context.getString(R.string.dialogConfirmBooking))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // the booking is posted once the service connection is established
                        Intent intent = new Intent();
                        intent.setClass(context, SignalRService.class);
                        // BIND_AUTO_CREATE starts the service if it is not already running. The
                        // call returns at once, and the booking request follows asynchronously
                        // from mConnection.
                        bindService(intent, mConnection, BIND_AUTO_CREATE);

                        // This progress dialog stays up until TaskPostBooking.onPostExecute or
                        // onServiceDisconnected dismisses it.
                        mDialog = ProgressDialogManager.build(context).show();
                        mDialog.show();
                    }
                })
                .setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * Presents the parsed nearby mechanics and writes the user's choice back into the activity
     * fields through row click listeners. It has no selection state of its own.
     */
    private class ItemAdapter extends BaseAdapter {
        private Context _context;
        ArrayList<ItemNearbyMechanic> mItems;

        public ItemAdapter(Context context, ArrayList<ItemNearbyMechanic> items){
            this._context = context;
            this.mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int i) {
            return mItems.get(i);
        }

        public long getItemId(int i) {
            // The list position doubles as the row ID. The mechanic's own ID comes from the item.
            return i;
        }

        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and caches its child views in
            // a ViewHolder kept in the view tag.
            if (view == null) {
                view = LayoutInflater.from(_context).inflate(R.layout.item_nearby_mechanic, viewGroup, false);
                holder = new ViewHolder();
                holder.layoutLinearMechanic = (LinearLayout) view.findViewById(R.id.layoutLinearMechanic);
                holder.ivNearbyStatus = (ImageView) view.findViewById(R.id.ivNearbyStatus);
                holder.tvMechName = (TextView)view.findViewById(R.id.tvMechName);
                holder.ivInfo = (ImageView) view.findViewById(R.id.ivInfo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ItemNearbyMechanic item = mItems.get(i);
            holder.tvMechName.setText(item.name);
            // Only "green", "red" and "blue" set an icon. Any other status string leaves the
            // ImageView unchanged in this call.
            switch (item.nearbyStatus){
                case "green":
                    holder.ivNearbyStatus.setImageDrawable(ContextCompat.getDrawable(_context,R.drawable.nearby_status_green));
                    break;
                case "red":
                    holder.ivNearbyStatus.setImageDrawable(ContextCompat.getDrawable(_context,R.drawable.nearby_status_red));
                    break;
                case "blue":
                    holder.ivNearbyStatus.setImageDrawable(ContextCompat.getDrawable(_context,R.drawable.nearby_status_blue));
                    break;
            }
            // A final copy lets the click listener below refer to this row's holder.
            final ViewHolder finalHolder = holder;
            holder.ivInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info icon opens the mechanic profile screen with the row's mechanic ID,
                    // independent of the current selection.
                    Intent intent = new Intent(_context, SubMechanicProfile.class);
                    intent.putExtra("exMechanicId", item.mechanicId);
                    startActivity(intent);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repaints the previously selected row before the tapped row becomes the new
                    // selection. The first tap finds null here.
                    if(selectedMechanicRow!=null){
                        selectedMechanicRow.setBackgroundColor(ContextCompat.getColor(_context, R.color.colorPrimaryBlack));
                    }
                    mSelectedMechanicId = item.mechanicId;
                    finalHolder.layoutLinearMechanic.setBackgroundColor(ContextCompat.getColor(_context, R.color.colorPrimaryGrey));
                    isMechanicSelected = true;
                    selectedMechanicRow = finalHolder.layoutLinearMechanic;
                }
            });

            return view;
        }

        class ViewHolder {
            LinearLayout layoutLinearMechanic;
            ImageView ivNearbyStatus,ivInfo;
            TextView tvMechName;
        }
    }

    /**
     * Posts the booking to "/api/bookings" after the service binding supplies a connection ID. It
     * returns true only when the reply has "sts" equal to "0".
     */
    private class TaskPostBooking extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;

        /**
         * Default message, kept when the request fails without a server-supplied message, for
         * example on a network or JSON exception.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private ProgressDialog dialog;

        public TaskPostBooking(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

        }

        //method used to run an HttpClient Call
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jObject = new JSONObject();
                // The body combines the intent extras, the selected mechanic and the SignalR
                // connection ID. mConnectionId lets the server address its later "BookingResponse"
                // to this client.
                jObject.put("servicelocation_lat", mServiceLat);
                jObject.put("servicelocation_lng", mServiceLng);
                jObject.put("servicelocation", mServiceLocation);
                jObject.put("date", mSelectedDate);
                jObject.put("rmk", mRemarks);
                jObject.put("voucher", mVoucher);
                jObject.put("package_id", mSelectedPackageOilId);
                jObject.put("Mechanic_Id",mSelectedMechanicId);
                jObject.put("connectionid",mConnectionId);
                jObject.put("client_carplate",mSelectedCarPlate);
                jObject.put("est_fare",((mEstimatedFares-mDiscountPrice) *(1.06)));

                OkHttpClient client = new OkHttpClient();
                String url = Constants.SERVER + "/api/bookings";

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jObject.toString());

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token",CommonHelper.pref.getApiToken())
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                JSONObject objsvr = new JSONObject(response.body().string());
                // A non-null ResponseStatus.Message is treated as failure, and that message is
                // shown as the error.
                if (!objsvr.isNull("ResponseStatus")) {
                    JSONObject jResponseStatus = objsvr.getJSONObject("ResponseStatus");
                    if (!jResponseStatus.isNull("Message")) {
                        errorMsg = jResponseStatus.getString("Message");
                        return false;
                    }
                }

                if (!objsvr.isNull("result")) {
                    JSONObject j = objsvr.getJSONObject("result");
                }
                if (!objsvr.isNull("sts")) {
                    // booking_id is read whenever "sts" is present, before the status is checked.
                    // SubBookingConfirmed receives it later as "bookingId".
                    mBookingId = CommonHelper.jsonNullCheckInteger(objsvr, "booking_id");
                    String sts = CommonHelper.jsonNullCheck(objsvr, "sts");
                    if (sts.equals("0")) {
                        return true;
                    } else {
                        if (!objsvr.isNull("msg")) {
                            errorMsg = CommonHelper.jsonNullCheck(objsvr, "msg");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        //once the request has been run
        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismisses the progress dialog opened by the confirm button in both outcomes.
            if (mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }

            if (success) {
                receiveSignalRResponse();
            } else {
                // unbind, so that confirming again binds anew and posts the booking again
                if (mBound) {
                    unbindService(mConnection);
                    mBound = false;
                }
                // The server's message is compared case-insensitively with the authorization error
                // string to decide between the session-expired flow and a plain alert.
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }
        }
    }

    // Method to display dialog for when mechanic doesn't respond
    private void alertDialogMechanicNoResponse(final Context context, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.dialogNoResponse))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    if (mBound){
                        unbindService(mConnection);
                        mBound = false;
                    }
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Skips the dialog entirely when the activity is finishing, since showing a dialog there would
     * fail. In that case no timer starts either.
     */
    private void alertDialogShowCountdownTimer(final Context context, Activity activity){
        if ((activity != null) && (!activity.isFinishing())) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_countdown_timer, null);
            final TextView tvCountdown = (TextView) view.findViewById(R.id.tvCountdown);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setView(view);

            mCountdownDialog = builder.create();
            mCountdownDialog.show();
            // 60 seconds with a tick each second. Each tick shows whole seconds by integer
            // division, e.g. 42500 ms left shows "42 sec".
            mCountDownTimer = new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    tvCountdown.setText((millisUntilFinished / 1000) + " sec");
                }

                // When no hub response cancels the timer first, the countdown dialog is replaced
                // by the no-response dialog.
                public void onFinish() {
                    tvCountdown.setText(getString(R.string.dialogWaitingDone));
                    mCountdownDialog.dismiss();
                    alertDialogMechanicNoResponse(context, activity);
                }
            }.start();
        }
    }

    /**
     * Kept as fields so the hub handler in receiveSignalRResponse can stop the timer and close the
     * dialog once a response arrives.
     */
    private AlertDialog mCountdownDialog;
    private CountDownTimer mCountDownTimer;

    /**
     * True between onServiceConnected and any unbind or disconnect. It is checked before every
     * unbindService call in this class.
     */
    private boolean mBound = false;

    private SignalRService mSignalRService;
    /**
     * Binding is the trigger for posting the booking. Each successful connection starts exactly
     * one TaskPostBooking.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the SignalR service, cast the IBinder and get the service instance
            SignalRService.LocalBinder binder = (SignalRService.LocalBinder) service;
            // The cast relies on SignalRService returning its LocalBinder from onBind.
            mSignalRService = binder.getService();
            mBound = true;
            // Read before the task starts, because TaskPostBooking serializes mConnectionId in its
            // background thread.
            mConnectionId = mSignalRService.getSignalRConnectionId();
            new TaskPostBooking(SubNewBookingLv2.this, SubNewBookingLv2.this).execute();

            Log.wtf("Signal R","Con ID = "+mSignalRService.getSignalRConnectionId());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Also closes the confirm progress dialog if the service goes away while waiting, and
            // marks the binding as gone.
            if (mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            mBound = false;
        }
    };
    /**
     * Bound to the main looper in receiveSignalRResponse, so hub callbacks can touch views.
     */
    Handler mHandler;
    /**
     * Called only after a successful booking post, so mSignalRService is set by then. The
     * countdown dialog opens before the subscription is registered.
     */
    private void receiveSignalRResponse() {
        alertDialogShowCountdownTimer(SubNewBookingLv2.this, SubNewBookingLv2.this);
        HubProxy hubProxy = mSignalRService.getHubProxy();
        mHandler = new Handler(Looper.getMainLooper());
        // The handler is typed to Integer. Its UI work is posted to the main looper so it runs on
        // the UI thread whatever thread the hub uses.
        hubProxy.on("BookingResponse", new SubscriptionHandler1<Integer>() {
            @Override
            public void run(final Integer responseMessage) {
                Log.wtf("Signal R","Rsponse = "+responseMessage);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.wtf("Signal R","Rsponse = "+String.valueOf(responseMessage));
                        // Stops the timer too, so onFinish cannot later show the no-response
                        // dialog after an answer has arrived.
                        if (mCountdownDialog != null) {
                            mCountDownTimer.cancel();
                            mCountdownDialog.dismiss();
                        }
                        // Any value other than 4 opens the confirmed-booking screen for a result.
                        // For example, 1 opens SubBookingConfirmed, while 4 shows the no-response
                        // dialog.
                        if(responseMessage!=4) {
                            Intent intent = new Intent(SubNewBookingLv2.this, SubBookingConfirmed.class);
                            intent.putExtra("bookingId",mBookingId);
                            intent.putExtra("exLocation",mServiceLocation);
                            intent.putExtra("exMechanicId",mSelectedMechanicId);
                            startActivityForResult(intent, REQUEST_BOOKINGLV2);
                        }else{
                            alertDialogMechanicNoResponse(SubNewBookingLv2.this, SubNewBookingLv2.this);
                        }
                    }
                });
            }
        }, Integer.class);
    }

    /**
     * Fetches mechanics for the service point and date from "/api/getnearbydrivers" and, on
     * success, installs a new ItemAdapter on the list.
     */
    private class TaskPostNearbyMechanic extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;

        String errorMsg = getResources().getString(R.string.error_unknown);
        ArrayList<ItemNearbyMechanic> mItems = new ArrayList<>();
        private Dialog dialog;

        public TaskPostNearbyMechanic(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the request starts and dismissed at the end of onPostExecute in both
            // outcomes.
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        //method used to run an HttpClient Call
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("lat", mServiceLat);
                jObject.put("lng", mServiceLng);
                jObject.put("date", mSelectedDate);

                OkHttpClient client = new OkHttpClient();
                String url = Constants.SERVER + "/api/getnearbydrivers";

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jObject.toString());

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token",CommonHelper.pref.getApiToken())
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                JSONObject objsvr = new JSONObject(response.body().string());
                if (!objsvr.isNull("ResponseStatus")) {
                    JSONObject jResponseStatus = objsvr.getJSONObject("ResponseStatus");
                    if (!jResponseStatus.isNull("Message")) {
                        errorMsg = jResponseStatus.getString("Message");
                        return false;
                    }
                }

                // getJSONArray throws when "result" is missing or not an array. The catch below
                // then turns that into a false result.
                if (objsvr.getJSONArray("result").length()> 0) {
                    JSONArray arr = objsvr.getJSONArray("result");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject j = arr.getJSONObject(i);
                        // Each entry becomes one ItemNearbyMechanic. The null-checking helpers
                        // read absent or null fields without throwing.
                        double lat = CommonHelper.jsonNullCheckDouble(j, "lat");
                        double lng = CommonHelper.jsonNullCheckDouble(j, "lng");
                        Integer mechanicId = CommonHelper.jsonNullCheckInteger(j, "mechanicid");
                        String name = CommonHelper.jsonNullCheck(j, "name");
                        double distance = CommonHelper.jsonNullCheckDouble(j, "distance");
                        String nearbyStatus = CommonHelper.jsonNullCheck(j, "nearbystatus");
                        mItems.add(new ItemNearbyMechanic(lat, lng, mechanicId, name, distance, nearbyStatus));
                    }
                }
                // Items may already be parsed here, but they are shown only when "sts" is "0". Any
                // other status returns false, with "msg" as the error when present.
                if (!objsvr.isNull("sts")) {
                    String sts = objsvr.getString("sts");
                    if (sts.equals("0")) {
                        return true;
                    } else {
                        if (!objsvr.isNull("msg")) {
                            errorMsg = objsvr.getString("msg");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        //once the request has been run
        @Override
        protected void onPostExecute(final Boolean success) {
            // An empty but successful result only shows a toast and leaves the list without an
            // adapter, so no mechanic can be selected.
            if (success) {
                //Populate ListView here
                if(mItems.size()>0) {
                    ItemAdapter adapter = new ItemAdapter(context, mItems);
                    nearbyMechanicList.setAdapter(adapter);
                }else{
                    Toast.makeText(context,"No mechanic nearby",Toast.LENGTH_SHORT).show();
                }
            } else {
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }
            // Runs after either branch, so the loading dialog closes whether the list filled or an
            // error was shown.
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }
}
