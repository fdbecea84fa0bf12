/*
 * Shows and edits the signed-in user's profile. When the view is created, the fields are filled
 * from CommonHelper.currentLoginUser, and TaskGetProfile then fetches /api/who in the background
 * to refresh both the fields and that shared user object. The edit menu item unlocks the fields.
 * The save item locks them, validates them, and starts TaskUpdateProfile, which posts the values
 * to /api/update and then fetches the profile again. A picked picture is compressed and kept in
 * fragment fields that the update task reads. The country spinner sets the dial code and pre-fills
 * the phone field, and onDestroy cancels both tasks.
 */
package com.calrador.mobile.customer.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.data.ItemCountryCode;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ProfileFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; a
     * result carrying any other code is ignored.
     */
    private static final int WRITE_EXTERNAL_PERMISSION_ID = 1002;

    File mPictureFile;
    TaskGetProfile mTaskGetProfile;
    TaskUpdateProfile mTaskUpdateProfile;
    ArrayList<ItemCountryCode> mItemsCode;
    String mName;
    String mEmail;
    String mPhone;
    /**
     * Used by validate to reject a phone field that holds only the dial code; the spinner listener
     * overwrites it on every selection.
     */
    String mDialCode = "60";
    /**
     * Stays null until the spinner reports a selection, and is then given the same dial-code value
     * as mDialCode.
     */
    String mCountryCode;
    /**
     * Filled by onImagesPicked and read by TaskUpdateProfile; while no picture has been picked
     * they are null, and org.json's put with a null value leaves those keys out of the request
     * body.
     */
    String mImageName;
    String mImage64Encoded;
    /**
     * Compressed picture size in whole megabytes, truncated by integer division, and checked
     * against 2 before saving.
     */
    long mImageSize;

    ImageView ivUserPicture;
    EditText etName;
    EditText etEmail;
    EditText etPhone;
    Spinner spCountryCode;

    Menu mMenu;

    /**
     * JSON keys read from each entry of the country asset array.
     */
    private static final String _CODE = "code";
    private static final String _NAME = "name";
    private static final String _DIALCODE = "dial_code";

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so onOptionsItemSelected can swap the edit and save items; the form
        // starts read-only, so only edit is shown here.
        mMenu = menu;
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_add_vehicle).setVisible(false);
        menu.findItem(R.id.action_add_mechanic).setVisible(false);
        menu.findItem(R.id.action_edit_profile).setVisible(true);
        menu.findItem(R.id.action_save_profile).setVisible(false);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        switch (menuId){

            case R.id.action_edit_profile:
                mMenu.findItem(R.id.action_edit_profile).setVisible(false);
                mMenu.findItem(R.id.action_save_profile).setVisible(true);
                // Name, email and picture become editable only when neither login flag is set,
                // while the phone is made editable in every case.
                if (!CommonHelper.pref.isFacebookLoggedIn() && !CommonHelper.pref.isGoogleLogin()) {
                    etName.setEnabled(true);
                    etEmail.setEnabled(true);
                    ivUserPicture.setClickable(true);
                }
                // Accounts whose email contains "@fb.com" can always change their email, even when
                // the block above left it disabled.
                if(CommonHelper.currentLoginUser.getEmail().contains("@fb.com")) {
                    etEmail.setEnabled(true);
                }
                etPhone.setEnabled(true);


                break;

            case R.id.action_save_profile:
                // Because mImageSize is truncated, a 1.9 MB picture gives 1 and passes, while 2.0
                // MB gives 2 and shows the alert; the form then stays in edit mode.
                if (mImageSize >= 2) {
                    CommonHelper.showAlert(getContext(), getActivity(), getString(R.string.dialogExceedImageSize));
                } else {
                    mMenu.findItem(R.id.action_edit_profile).setVisible(true);
                    mMenu.findItem(R.id.action_save_profile).setVisible(false);
                    etName.setEnabled(false);
                    etEmail.setEnabled(false);
                    etPhone.setEnabled(false);
                    ivUserPicture.setClickable(false);
                    // The fields are locked before validation runs, so a failed check shows its
                    // errors on disabled fields and edit must be pressed again to correct them.
                    validate();
                }

                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the edit and save items as handled here.
        return true;
    }



    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // Without this call the fragment receives neither onPrepareOptionsMenu nor
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        ivUserPicture = view.findViewById(R.id.ivUserPicture);
        etName = view
                .findViewById(R.id.etName);
        etEmail = view
                .findViewById(R.id.etEmail);
        etPhone = view
                .findViewById(R.id.etPhone);
        // The cached user fills the form straight away, so values show before the network fetch
        // returns.
        etName.setText(CommonHelper.currentLoginUser.getName());
        etEmail.setText(CommonHelper.currentLoginUser.getEmail());

        if(!(CommonHelper.currentLoginUser.getPhone() == null || CommonHelper.currentLoginUser.getPhone().isEmpty())) {
            etPhone.setText(CommonHelper.currentLoginUser.getPhone());
        }

        if (!(CommonHelper.currentLoginUser.getPhotoUrl() == null || CommonHelper.currentLoginUser.getPhotoUrl().isEmpty())) {
            Picasso.with(getContext()).load(CommonHelper.currentLoginUser.getPhotoUrl()).noFade().into(ivUserPicture);
        }
        // Clicks reach checkPermissionStorage only while the picture is clickable, that is, in
        // edit mode.
        ivUserPicture.setOnClickListener(listener);

        // Configures EasyImage before any picker opens: picks are stored in the app's external
        // files folder, and existing pictures are also copied to the public location.
        EasyImage.configuration(getContext())
                .setImagesFolderName(getString(R.string.app_name))
                .saveInAppExternalFilesDir()
                .setCopyExistingPicturesToPublicLocation(true);

        etName.setEnabled(false);
        etEmail.setEnabled(false);
        etPhone.setEnabled(false);

        // setOnClickListener makes the view clickable, so this call must come after it to keep the
        // picture inert until edit mode.
        ivUserPicture.setClickable(false);

        // A task left from an earlier view is cancelled before the new one starts. refreshPhoto is
        // true here, so a photo URL that differs from the cached one is loaded.
        if (mTaskGetProfile != null) {
            mTaskGetProfile.cancel(true);
        }
        mTaskGetProfile = new TaskGetProfile(getContext(), getActivity(), true);
        mTaskGetProfile.execute();

        addSpinnerCountry(view);

        return view;
    }

    @Override
    public void onDestroy() {
        if (mTaskGetProfile != null) {
            mTaskGetProfile.cancel(true);
        }
        if (mTaskUpdateProfile != null) {
            mTaskUpdateProfile.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Checks all three fields without stopping at the first failure, so every error is shown at
     * once.
     */
    private void validate() {
        boolean isValid = true;

        if (TextUtils.isEmpty(etName.getText())) {
            etName.setError(getResources().getString(R.string.error_name_null));
            isValid = false;
        }

        if (TextUtils.isEmpty(etEmail.getText())) {
            etEmail.setError(getResources().getString(R.string.error_email));
            isValid = false;
        } else if (CommonHelper.currentLoginUser.getEmail().contains("@fb.com")) {
            if (!CommonHelper.isEmailValid(etEmail.getText().toString())) {
                etEmail.setError(getResources().getString(R.string.error_email_invalid));
                isValid = false;
            }
        }


        // A phone that is just the dial code counts as empty: with mDialCode "60", the text "60"
        // is rejected and "60123" passes.
        if (TextUtils.isEmpty(etPhone.getText()) || etPhone.getText().toString().trim().equalsIgnoreCase(mDialCode)) {
            etPhone.setError(getResources().getString(R.string.error_phone));
            isValid = false;
        }

        // The trimmed values are copied into fields because TaskUpdateProfile reads them from the
        // fragment on its background thread, not from the views.
        if (isValid) {
            mName = etName.getText().toString().trim();
            mEmail = etEmail.getText().toString().trim();
            mPhone = etPhone.getText().toString().trim();
            // Any update still running is cancelled, so only the latest save is sent.
            if( mTaskUpdateProfile != null) {
                mTaskUpdateProfile.cancel(true);
            }
            mTaskUpdateProfile = new TaskUpdateProfile(getContext(), getActivity());
            mTaskUpdateProfile.execute();
        }
    }

    private void addSpinnerCountry(View v) {
        // The list is rebuilt on every call. On a JSON error the loop stops, and the entries
        // already added remain.
        mItemsCode = new ArrayList<>();
        try {
            JSONArray m_jArry = new JSONArray(CommonHelper.loadJSONFromAsset(getContext()));

            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);

                String name = jo_inside.getString(_NAME);
                String dialCode = jo_inside.getString(_DIALCODE);
                String code = jo_inside.getString(_CODE);
                mItemsCode.add(new ItemCountryCode(name, dialCode, code));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter holds the same list instance as mItemsCode, so a spinner position indexes
        // both.
        CountrySpinnerAdapter adapterCountry = new CountrySpinnerAdapter(getContext(), mItemsCode);
        spCountryCode = v.findViewById(R.id.spCountryCode);
        spCountryCode.setAdapter(adapterCountry);
        spCountryCode.setSelection(129);
        // The listener is attached after setSelection, but the spinner still reports its selection
        // once laid out. The listener then writes that entry's dial code into etPhone and
        // mDialCode, and a non-empty phone from TaskGetProfile replaces it if that task finishes
        // later.
        spCountryCode.setOnItemSelectedListener(listenerCodeSelected);
    }

    /**
     * Draws one flag image per country; BaseAdapter's default drop-down view calls getView, so the
     * open list shows the same flags.
     */
    private class CountrySpinnerAdapter extends BaseAdapter {
        private Context _context;
        private ArrayList<ItemCountryCode> mItems;

        public CountrySpinnerAdapter(Context context, ArrayList<ItemCountryCode> items) {
            _context = context;
            mItems = items;
        }

        /**
         * Empties the list shared with mItemsCode.
         */
        public void clear() {
            mItems.clear();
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
            // The position doubles as the row id.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            // A new row is inflated only when there is nothing to recycle; recycled rows get their
            // flag view back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(_context).inflate(R.layout.item_country_code, parent, false);
                vh = new ViewHolder();
                vh.codeFlag = convertView.findViewById(R.id.codeFlag);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            ItemCountryCode item = mItems.get(position);
            // The flag resource is looked up by the lower-cased country code, and a zero result
            // means no drawable, so no image is loaded.
            if (item.mCode != null) {
                if (CommonHelper.getCountryFlag(_context, item.mCode.toLowerCase()) != 0) {
                    Picasso.with(_context).
                            load(CommonHelper.getCountryFlag(_context, item.mCode.toLowerCase()))
                            .into(vh.codeFlag);
                }
            }

            return convertView;
        }

        class ViewHolder {
            public ImageView codeFlag;
        }
    }

    private void profilePicturePicker() {
        // The picked file comes back through onActivityResult; the 0 passed here returns as the
        // type argument of the callbacks.
        EasyImage.openChooserWithGallery(this, "Pick Photo", 0);
    }

    /**
     * With the permission already granted the picker opens directly; otherwise the system dialog
     * is shown, and the picker opens from onRequestPermissionsResult on a grant.
     */
    private void checkPermissionStorage() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    WRITE_EXTERNAL_PERMISSION_ID);
        } else {
            profilePicturePicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, matching the single permission requested.
        if (requestCode == WRITE_EXTERNAL_PERMISSION_ID && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            profilePicturePicker();
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          checkPermissionStorage();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage checks whether the result belongs to its chooser and, if so, calls exactly one
        // of the callbacks below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Log.wtf("Error", e.toString());
            }

            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                Log.wtf("Pick", imagesFiles.get(0).toString());
                Log.wtf("source", source.toString());
                // Only the first picked file is used.
                File imageFile = imagesFiles.get(0);
                long photoSize = imageFile.length() / 1024 / 1024;
                // Non-JPEG names are rejected with an alert. JPEGs are compressed, and all the
                // upload fields are taken from the compressed copy.
                if (isJPGFile(imageFile)) try {
                    File compressedPhoto = new Compressor(getContext()).compressToFile(imageFile);
                    // For example, 3,500,000 bytes gives 3417 KB and then 3 MB, while 900,000
                    // bytes gives 0.
                    mImageSize = compressedPhoto.length() / 1024 / 1024;
                    mImageName = compressedPhoto.getName();
                    // The encoder is given the compressed file's path string.
                    mImage64Encoded = CommonHelper.encodeTobase64(compressedPhoto.toString());
                    mPictureFile = compressedPhoto;
                    // The preview shows the original file, not the compressed copy.
                    Picasso.with(getContext()).load(imageFile).noFade().into(ivUserPicture);

                } catch (java.io.IOException e) {
                    Log.wtf("Error", e.toString());
                } else {
                    CommonHelper.showAlert(getContext(), getActivity(), getString(R.string.dialogNotJPGFile));
                }


                // Runs on every path, so after a rejected or failed pick it logs values left from
                // an earlier pick, or null and 0.
                Log.wtf("image name", mImageName + " + " + mImageSize);

            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // Remove a camera photo that was taken but then canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    // Removes the camera file left behind when a capture is cancelled.
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getActivity());
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    /**
     * The suffix check ignores case and needs no dot, so "photo.JPG" and "photo.jpeg" both pass.
     */
    private boolean isJPGFile(File image) {
        return (image.getName().toLowerCase().endsWith("jpg") || image.getName().toLowerCase().endsWith("jpeg"));
    }

    AdapterView.OnItemSelectedListener listenerCodeSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // The dial code becomes both the validation prefix and the "countrycode" value that
            // TaskUpdateProfile sends.
            mDialCode = mCountryCode = mItemsCode.get(position).mDialCode;
            // Any typed phone is replaced by the dial code, with the cursor placed at the end so
            // the rest can be typed.
            etPhone.setText(mItemsCode.get(position).mDialCode);
            etPhone.setSelection(etPhone.getText().length());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * The name goes into the navigation header through the static MainActivity.tvUserName. The
     * photo is loaded into this fragment's own picture view, and the catch absorbs a null
     * userPhoto.
     */
    private void updateNavigationProfile(String userName, String userPhoto) {
        Log.wtf("Update", "refresh");
        MainActivity.tvUserName.setText(userName);
        try {
            if (!userPhoto.isEmpty()) {
                Picasso.with(getContext()).load(userPhoto).noFade().into(ivUserPicture);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the current profile with the stored API token. doInBackground fills the fields
     * below, and onPostExecute applies them on the main thread.
     */
    private class TaskGetProfile extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final Context context;
        private ProgressDialog dialog;
        /**
         * Default message, replaced by whichever error message the server returns.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        String email;
        String name;
        String phone;
        String photoUrl;
        /**
         * Constructor value, cleared in doInBackground when the fetched URL equals the cached one;
         * refreshName is cleared likewise when the name is unchanged.
         */
        boolean refreshPhoto = false;
        boolean refreshName = true;

        public TaskGetProfile(Context context, Activity activity, boolean refreshPhoto) {
            this.context = context;
            this.activity = activity;
            this.refreshPhoto = refreshPhoto;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/who")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();
                JSONObject responseJSON = new JSONObject(response.body().string());

                // A ResponseStatus Message marks an error, and the task returns early without
                // touching the shared user.
                if(!responseJSON.isNull("ResponseStatus")) {
                    JSONObject errorJSON = responseJSON.getJSONObject("ResponseStatus");
                    if(!errorJSON.isNull("Message")) {
                        errorMsg = errorJSON.getString("Message");
                        return false;
                    }
                }

                if(!responseJSON.isNull("result")) {
                    JSONObject resultJSON = responseJSON.getJSONObject("result");
                    String userId = CommonHelper.jsonNullCheck(resultJSON, "userId");
                    String userName = CommonHelper.jsonNullCheck(resultJSON, "username");
                    email = CommonHelper.jsonNullCheck(resultJSON, "email");
                    phone = CommonHelper.jsonNullCheck(resultJSON, "phone");
                    name = CommonHelper.jsonNullCheck(resultJSON, "name");
                    photoUrl = CommonHelper.jsonNullCheck(resultJSON, "photo_url");
                    // The comparison with the cached user, ignoring case, must happen before
                    // setUserProfile overwrites it.
                    if (CommonHelper.currentLoginUser.getName().equalsIgnoreCase(name)) {
                        refreshName = false;
                    }
                    if (CommonHelper.currentLoginUser.getPhotoUrl().equalsIgnoreCase(photoUrl)) {
                        refreshPhoto = false;
                    }
                    // The shared user is updated whenever result is present, even if sts below is
                    // not "0".
                    CommonHelper.currentLoginUser.setUserProfile(userId, userName, email, name, phone, photoUrl);
                }

                // Success only when sts is "0"; otherwise msg, if present, becomes the error.
                // Network or parsing exceptions return false with the default message.
                if( !responseJSON.isNull("sts") && responseJSON.getString("sts").equals("0") ) {
                    return true;
                } else if(!responseJSON.isNull("msg")) {
                    errorMsg = responseJSON.getString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if( success ) {
                // Persists the shared user that doInBackground just updated.
                CommonHelper.pref.setUserProfile();
                etName.setText(name);
                etEmail.setText(email);
                if (phone != null && !phone.isEmpty()) {
                    etPhone.setText(phone);
                }
                try {
                    // A null photoUrl throws here and is caught, which skips the photo.
                    if (!photoUrl.isEmpty() && refreshPhoto) {
                        Picasso.with(context).load(photoUrl).into(ivUserPicture);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The navigation header is refreshed only when the fetched name or photo differs
                // from the cached one.
                if (refreshPhoto || refreshName) {
                    updateNavigationProfile(name, photoUrl);
                }
            } else {
                // Only an error equal to the authorization message leads to the session-expired
                // flow; any other error is just logged.
                if(errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                }
                Log.e("Profile", errorMsg);
            }
        }
    }

    /**
     * Posts the validated form values and picture to /api/update, and on success updates the
     * shared user and fetches the profile again.
     */
    private class TaskUpdateProfile extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;

        private Dialog dialog;
        String errorMsg = getResources().getString(R.string.error_unknown);

        public TaskUpdateProfile(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before the request starts and dismissed at the end of
            // onPostExecute.
            dialog = ProgressDialogManager.build(context)
                    .show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Values come from the fragment fields set by validate and onImagesPicked, not
                // from the views.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("email", mEmail);
                jsonParam.put("phone", mPhone);
                jsonParam.put("countrycode", mCountryCode);
                jsonParam.put("name", mName);
                jsonParam.put("image", mImage64Encoded);
                jsonParam.put("image_filename", mImageName);

                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, jsonParam.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/update")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();
                JSONObject responseJSON = new JSONObject(response.body().string());

                if(!responseJSON.isNull("ResponseStatus")) {
                    JSONObject errorJSON = responseJSON.getJSONObject("ResponseStatus");
                    if(!errorJSON.isNull("Message")) {
                        errorMsg = errorJSON.getString("Message");
                        return false;
                    }
                }

                // A missing sts returns false with the default message, and a missing msg throws,
                // is caught, and also returns false.
                if( !responseJSON.isNull("sts") ) {
                    String status = responseJSON.getString("sts");
                    if (status.equals("0")) {
                        return true;
                    }
                    else {
                        errorMsg = responseJSON.getString("msg");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if( success ) {
                // The shared user is updated from the values that were sent, not from the server
                // response.
                CommonHelper.currentLoginUser.setEmail(mEmail);
                CommonHelper.currentLoginUser.setName(mName);
                CommonHelper.currentLoginUser.setEmail(mEmail);
                CommonHelper.currentLoginUser.setPhone(mPhone);
                CommonHelper.pref.setUserProfile();
                MainActivity.tvUserName.setText(mName);

                Toast.makeText(context, "Profile updated", Toast.LENGTH_SHORT).show();
                if( mTaskGetProfile != null) {
                    mTaskGetProfile.cancel(true);
                }
                // refreshPhoto is false, so the picture keeps the local preview, and the header is
                // updated only if the fetched name differs.
                mTaskGetProfile = new TaskGetProfile(context, activity, false);
                mTaskGetProfile.execute();
            } else {
                if(errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }

            // Runs after both the success and the failure branch, so the dialog is always closed
            // once the task completes.
            if( dialog != null ) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
