/*
 * Persists the logged-in user's session in a private preferences file named "UserData" and moves
 * it to and from the in-memory user held in CommonHelper.currentLoginUser. Login saves the token
 * and profile from that object, getUserDetail copies them back, and doLogout resets the object and
 * wipes the file. Each setter writes through one editor created in the constructor and commits
 * right away, so values are on disk when the call returns. Separate boolean flags record whether
 * the login came through Facebook or Google and whether the tutorial has been finished.
 */
package com.calrador.mobile.customer.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.calrador.mobile.customer.data.UserData;

/**
 * Shared preference to maintain the session.
 */
@SuppressLint("CommitPrefEdits")
public class SharedPreference {
    // SharedPreferences file name
    private static final String PREF_NAME = "UserData";

    // All Shared Preferences Keys
    public static final String KEY_LOGIN = "login";
    /**
     * The token key is private, so it is read and written only through getApiToken, setApiToken
     * and the login session methods.
     */
    private static final String KEY_TOKEN = "token";
    public static final String KEY_APIKEY = "apikey";
    public static final String KEY_APICOOKIES = "apicookies";
    public static final String KEY_DEVICETOKEN = "device_token";
    /**
     * Key of the logged-in flag; the isLoggedIn() method reads it with a false default.
     */
    private static final String isLoggedIn = "isLogin";
    private static final String KEY_IS_FACEBOOK_LOGIN = "isFacebookLogin";
    private static final String KEY_IS_GOOGLE_LOGIN = "isGoogleLogin";
    // User profile keys (public to access from outside)
    public static final String KEY_USERID = "userId";

    public static final String KEY_USERNAME = "username";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "name";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_NRIC = "nric";
    public static final String KEY_EMPLOYEEID = "employee_id";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_OFFICERID = "officer_id";
    public static final String KEY_MUNICIPALID = "municipal_id";
    public static final String KEY_PHOTOURL = "photoUrl";
    public static final String KEY_EMAILVERIFIED = "email_verified";
    public static final String KEY_CONTACTVERIFIED = "contact_verified";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_REMEMBERTOKEN = "rememberToken";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ITEMNEWS = "itemNews";

    public static final String KEY_TAC = "tac";
    public static final String KEY_CID = "cId";

    public static final String KEY_PRODUCTID = "ProductId";

    public static final String KEY_VEHICLENUM = "vehicleNum";
    public static final String KEY_VEHICLEID = "vehicleId";

    private static final String KEY_TUTORIAL_COMPLETED = "tutorialCompleted";


    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    SharedPreferences.Editor profilePic;

    // Context
    Context _context;

    // Constructor
    public SharedPreference(Context context){
        this._context = context;
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime; puts from any method pile up on it until
        // the next commit, which is why every writer commits before returning.
        editor = pref.edit();
        profilePic = pref.edit();
    }

    public String getApiCookies() {
        // Returns null when no cookies have been stored, including after clear or doLogout.
        return pref.getString(KEY_APICOOKIES, null);
    }
    public void setApiCookies(String apiKey) {
        editor.putString(KEY_APICOOKIES, apiKey);
        editor.commit();
    }

    public String getApiToken() {
        return pref.getString(KEY_TOKEN, null);
    }
    public void setApiToken(String token) {
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }

    public String getEmail(){
        return pref.getString(KEY_EMAIL, null);
    }

    /**
     * With true it also snapshots the token and profile fields from CommonHelper.currentLoginUser,
     * which must be filled first; with false only the flag is written and earlier profile values
     * stay in the file until cleared.
     */
    public void createLoginSession(boolean login){
        editor.putBoolean(isLoggedIn, login);

        if (login) {
            editor.putString(KEY_TOKEN, CommonHelper.currentLoginUser.getApiToken());
            editor.putString(KEY_USERID, CommonHelper.currentLoginUser.getUserId());
            editor.putString(KEY_USERNAME, CommonHelper.currentLoginUser.getUsername());
            editor.putString(KEY_EMAIL, CommonHelper.currentLoginUser.getEmail());
            editor.putString(KEY_NAME, CommonHelper.currentLoginUser.getName());
            editor.putString(KEY_PHOTOURL, CommonHelper.currentLoginUser.getPhotoUrl());
            editor.putString(KEY_PHONE, CommonHelper.currentLoginUser.getPhone());
        }

        // A single commit saves the flag and the profile fields together.
        editor.commit();
    }

    public void createFacebookLoginSession(boolean fb){
        editor.putBoolean(KEY_IS_FACEBOOK_LOGIN, fb);
        editor.commit();
    }

    public void createGoogleLoginSession(boolean google){
        editor.putBoolean(KEY_IS_GOOGLE_LOGIN, google);
        editor.commit();
    }

    /**
     * Writes the same fields as a true login except the token and the logged-in flag, so a profile
     * update keeps the current session.
     */
    public void setUserProfile() {
        editor.putString(KEY_USERID, CommonHelper.currentLoginUser.getUserId());
        editor.putString(KEY_USERNAME, CommonHelper.currentLoginUser.getUsername());
        editor.putString(KEY_EMAIL, CommonHelper.currentLoginUser.getEmail());
        editor.putString(KEY_NAME, CommonHelper.currentLoginUser.getName());
        editor.putString(KEY_PHOTOURL, CommonHelper.currentLoginUser.getPhotoUrl());
        editor.putString(KEY_PHONE, CommonHelper.currentLoginUser.getPhone());
        editor.commit();
    }

    /** * Get stored session data  **/
    public void getUserDetail() {
        // Missing keys come back as empty strings, not null, so after a logout every field of the
        // in-memory user becomes "".
        CommonHelper.currentLoginUser.setApiToken(pref.getString(KEY_TOKEN, ""));
        CommonHelper.currentLoginUser.setUserId(pref.getString(KEY_USERID, ""));
        CommonHelper.currentLoginUser.setUsername(pref.getString(KEY_USERNAME, ""));
        CommonHelper.currentLoginUser.setEmail(pref.getString(KEY_EMAIL, ""));
        CommonHelper.currentLoginUser.setName(pref.getString(KEY_NAME, ""));
        CommonHelper.currentLoginUser.setPhotoUrl(pref.getString(KEY_PHOTOURL, ""));
        CommonHelper.currentLoginUser.setPhone(pref.getString(KEY_PHONE, ""));
    }


    /** Quick check for login  **/
    // Get Login State
    public boolean isLoggedIn(){
        return pref.getBoolean(isLoggedIn, false);
    }

    public boolean isFacebookLoggedIn(){
        return pref.getBoolean(KEY_IS_FACEBOOK_LOGIN, false);
    }

    public boolean isGoogleLogin(){
        return pref.getBoolean(KEY_IS_GOOGLE_LOGIN, false);
    }

    /**
     * Clear shared preferences data on logout
     * */
    public void doLogout(){
        // Replaces the shared in-memory user so no profile data stays in memory after logout.
        CommonHelper.currentLoginUser = new UserData();

        // The Facebook flag has to be read before the file is cleared, because clearing removes it
        // and the SDK logout would then be skipped.
        if (isFacebookLoggedIn()) {
            // The SDK is initialised with the stored context before LoginManager is used.
            FacebookSdk.sdkInitialize(_context);
            LoginManager.getInstance().logOut();
        }
        // Clearing all user data from Shared Preferences
        editor.clear();
        // Clearing removes every key in the file, including the tutorial flag and the stored
        // cookies, not only the user profile.
        editor.commit();
    }

    /**
     * Wipes the file like doLogout but leaves the in-memory user and any Facebook login as they
     * are.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * The flag is only ever set to true here; only clear or doLogout removes it again.
     */
    public void setTutorialCompleted() {
        editor.putBoolean(KEY_TUTORIAL_COMPLETED, true);
        editor.commit();
    }

    public boolean isTutorialCompleted() {
        return pref.getBoolean(KEY_TUTORIAL_COMPLETED, false);
    }

}
