package com.calrador.mobile.customer.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.LoginScreen;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.GstData;
import com.calrador.mobile.customer.data.UserData;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App-wide state (the logged-in user, the session store, flags other screens read) and small helpers:
 * null-safe JSON reads, date formats, dialogs, keyboard, assets and the reverse geocoder.
 *
 * Date formats: the app picks and sends "dd-MM-yyyy HH:mm"; dates from the server (voucher and tax
 * periods) are "yyyy-MM-dd", news dates are ISO date-times.
 */
public class CommonHelper {

    /** Date and time as picked in the booking screens and sent to the server. */
    private static final DateTimeFormatter APP_DATE_TIME = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
    /** A server date (voucher periods, tax periods). */
    private static final DateTimeFormatter SERVER_DATE = DateTimeFormat.forPattern("yyyy-MM-dd");
    /** A server date followed by a time "HH:mm" (voucher periods). */
    private static final DateTimeFormatter SERVER_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    /** Date and time as shown to the user. */
    private static final DateTimeFormatter DISPLAY_DATE_TIME = DateTimeFormat.forPattern("EEE, dd MMM yyyy hh:mm a");
    /** A date as shown to the user. */
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormat.forPattern("dd MMM yyyy");

    /** Asset holding the country list: a JSON array of {"name", "dial_code", "code"}. */
    private static final String COUNTRY_CODES_ASSET = "country_codes.json";

    public static UserData currentLoginUser = new UserData();
    public static SharedPreference pref;
    /** The push token sent with the logins as "deviceId". */
    public static String GCMDeviceId = "";

    /** Tax periods, filled from the server; empty means no tax. */
    public static ArrayList<GstData> sGstDataArrayList = new ArrayList<>();
    /** Set when a booking was made, so screens holding booking lists reload them. */
    public static boolean sBookingAdded = false;
    /** Set when a vehicle was added, so screens holding the vehicle list reload it. */
    public static boolean sVehicleAdded = false;

    /** The value as a String; "" when the key is missing or null. */
    public static String jsonNullCheck(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    /** The value as an Integer (numeric strings are converted); 0 when missing, null or not a number. */
    public static Integer jsonNullCheckInteger(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return 0;
        }
        return obj.optInt(key, 0);
    }

    /** The value as a double (numeric strings are converted); 0 when missing, null or not a number. */
    public static double jsonNullCheckDouble(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return 0;
        }
        return obj.optDouble(key, 0);
    }

    /** "dd-MM-yyyy HH:mm" as shown to the user, e.g. "Mon, 06 Jan 2025 02:30 PM"; unparsable text is returned as is. */
    public static String formatJodaDateTime(String dateTime) {
        try {
            return DISPLAY_DATE_TIME.print(APP_DATE_TIME.parseLocalDateTime(dateTime));
        } catch (IllegalArgumentException e) {
            return dateTime;
        }
    }

    /** A record's booking_datetimestr ("dd-MM-yyyy HH:mm") as shown to the user; unparsable text is returned as is. */
    public static String formatDateTimeStr(String dateTime) {
        return formatJodaDateTime(dateTime);
    }

    /** An ISO date or date-time from the server (news dates) as a date shown to the user, e.g. "06 Jan 2025"; unparsable text is returned as is. */
    public static String formatIsoDate(String dateTime) {
        try {
            LocalDateTime parsed = ISODateTimeFormat.dateTimeParser().parseLocalDateTime(dateTime);
            return DISPLAY_DATE.print(parsed);
        } catch (IllegalArgumentException e) {
            return dateTime;
        }
    }

    /** The date part of "dd-MM-yyyy HH:mm" as a server date "yyyy-MM-dd"; unparsable text is returned as is. */
    public static String formatDate(String dateTime) {
        try {
            return SERVER_DATE.print(APP_DATE_TIME.parseLocalDateTime(dateTime));
        } catch (IllegalArgumentException e) {
            return dateTime;
        }
    }

    /** Whether a server date lies between start and end, both included; false if any of them is not a "yyyy-MM-dd" date. */
    public static boolean isBookingDateUnderGst(String bookingDate, String startDate, String endDate) {
        try {
            LocalDate date = SERVER_DATE.parseLocalDate(bookingDate);
            LocalDate start = SERVER_DATE.parseLocalDate(startDate);
            LocalDate end = SERVER_DATE.parseLocalDate(endDate);
            return !date.isBefore(start) && !date.isAfter(end);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Whether a picked "dd-MM-yyyy HH:mm" is not in the past (this minute counts as valid). */
    public static boolean isBookingTimeValid(String dateTime) {
        try {
            DateTime picked = APP_DATE_TIME.parseDateTime(dateTime);
            DateTime now = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
            return !picked.isBefore(now);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Parses a server date and time "yyyy-MM-dd HH:mm"; throws IllegalArgumentException otherwise. */
    public static DateTime getDateFromServerString(String dateTime) {
        return SERVER_DATE_TIME.parseDateTime(dateTime);
    }

    /** Parses a picked "dd-MM-yyyy HH:mm"; throws IllegalArgumentException otherwise. */
    public static DateTime getDateFromString(String dateTime) {
        return APP_DATE_TIME.parseDateTime(dateTime);
    }

    /** A message dialog with an OK button. */
    public static void showAlert(Context context, Activity activity, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /** Tells the user the session has expired; OK logs out and opens the login screen as a new task. */
    public static void showSessionExpired(final Context context, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage("Your session has expired. Please log in again.");
        builder.setPositiveButton(context.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pref.doLogout();
                Intent intent = new Intent(context, LoginScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
        builder.create().show();
    }

    /** Whether the text looks like an e-mail address. */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The file's bytes in Base64 (no line breaks); null if the file cannot be read. */
    public static String encodeTobase64(String filePath) {
        try {
            InputStream in = new FileInputStream(new File(filePath));
            try {
                return Base64.encodeToString(readAll(in), Base64.NO_WRAP);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The country list asset as text; "[]" if it cannot be read. */
    public static String loadJSONFromAsset(Context context) {
        try {
            InputStream in = context.getAssets().open(COUNTRY_CODES_ASSET);
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    /** The flag drawable "flag_<iso code>" of a country (lower-case ISO code); 0 if there is none. */
    public static int getCountryFlag(Context context, String code) {
        return context.getResources().getIdentifier("flag_" + code, "drawable", context.getPackageName());
    }

    /**
     * Reverse geocoding through the server's geocoder: the addresses found at a point, each with its
     * formatted address, less a trailing country, as line 0 and, when given, its country name (the
     * callers append it). Call it off the main thread.
     */
    public static List<Address> getAddressesFromLocation(double lat, double lng) throws IOException, JSONException {
        List<Address> addresses = new ArrayList<>();
        Request request = new Request.Builder()
                .url(Constants.SERVER + "/maps/api/geocode/json?latlng=" + lat + "," + lng)
                .get()
                .addHeader("Accept", "application/json")
                .build();
        Response response = new OkHttpClient().newCall(request).execute();
        JSONObject json = new JSONObject(response.body().string());
        if (!"OK".equals(jsonNullCheck(json, "status")) || json.isNull("results")) {
            return addresses;
        }
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            Address address = new Address(Locale.getDefault());
            String line = jsonNullCheck(result, "formatted_address");
            if (!result.isNull("address_components")) {
                JSONArray components = result.getJSONArray("address_components");
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    JSONArray types = component.optJSONArray("types");
                    for (int k = 0; types != null && k < types.length(); k++) {
                        if ("country".equals(types.optString(k))) {
                            address.setCountryName(jsonNullCheck(component, "long_name"));
                            address.setCountryCode(jsonNullCheck(component, "short_name"));
                        }
                    }
                }
            }
            String country = address.getCountryName();
            if (country != null && line.endsWith(", " + country)) {
                line = line.substring(0, line.length() - country.length() - 2);
            }
            address.setAddressLine(0, line);
            addresses.add(address);
        }
        return addresses;
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (imm != null && focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /** Makes a touch on the view, or on any view inside it that is not a text field, hide the soft keyboard. */
    public static void setupUIHideKeyboard(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUIHideKeyboard(group.getChildAt(i), activity);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
