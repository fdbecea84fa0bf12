/*
 * Shows the signed-in user's profile, lets the user pick a new JPEG picture, and posts changes to
 * the server. When the view is created, the fields are filled from the shared
 * CommonHelper.currentLoginUser. Each onResume starts a background GET of /api/profile, which
 * overwrites that shared user, calls CommonHelper.pref.setUserProfile, refreshes the fields and
 * shows or hides the membership block. Picking a picture goes through a storage permission check,
 * then the EasyImage chooser, then onActivityResult, which compresses and encodes the file into
 * fields. Saving validates the fields and starts an update task whose success triggers a fresh
 * profile fetch.
 */
package com.calrador.mobile.customer.fragments;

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
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.android.VerifyOTPScreen;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ProfileFragmentNew extends Fragment {

    private static final String _NAME = "name";
    private static final String _DIALCODE = "dial_code";
    private static final String _CODE = "code";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * this storage request apart from others.
     */
    private static final int WRITE_EXTERNAL_PERMISSION_ID=1002;

    CircleImageView ivUserPicture;

    AppCompatTextView etName,etEmail;
    AppCompatTextView mSaveProfileTv;
    AppCompatEditText etPhone;
    LinearLayout mMaxxSaverLayout;
    ImageView ivEditPhone,mMaxxSaverImage;
    TextView mMemberShipStartDateTv,mMemberShipEndDateTv;

    /**
     * Written by validate on the UI thread just before the update task starts. The task's
     * background thread reads them, and on success its onPostExecute copies them into the shared
     * user.
     */
    String mPhone, mEmail, mName, mCountryCode;

    ImageButton mEditProfileImageButton;

    /**
     * Set together in onImagesPicked from the compressed file. mImageSize is in whole megabytes
     * from integer division, so a 1,572,864-byte file gives 1.
     */
    File mPictureFile;
    String mImageName,mImage64Encoded;
    long mImageSize;

    /**
     * At most one task of each kind is referenced; any running one is cancelled before a
     * replacement is created, and both are cancelled in onDestroy.
     */
    TaskUpdateProfile mTaskUpdateProfile;
    TaskGetProfile mTaskGetProfile;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_user_profile_new, container, false);
        ivUserPicture = (CircleImageView) mRootView.findViewById(R.id.ivUserPicture);
        ivEditPhone = (ImageView) mRootView.findViewById(R.id.profile_enable_phone_edit_iv);
        mEditProfileImageButton = (ImageButton)mRootView.findViewById(R.id.profile_edit_image_ib);
        etName = (AppCompatTextView) mRootView.findViewById(R.id.profile_username_tv);
        etEmail = (AppCompatTextView) mRootView.findViewById(R.id.profile_email_tv);
        mSaveProfileTv = (AppCompatTextView)mRootView.findViewById(R.id.profile_save_tv);
        mMaxxSaverLayout = (LinearLayout)mRootView.findViewById(R.id.maxxsaver_layout);
        mMaxxSaverImage = (ImageView)mRootView.findViewById(R.id.maxx_saver_image);
        mMemberShipStartDateTv = (AppCompatTextView)mRootView.findViewById(R.id.start_date);
        mMemberShipEndDateTv = (AppCompatTextView)mRootView.findViewById(R.id.end_date);

        etPhone=(AppCompatEditText)mRootView.findViewById(R.id.profile_phonenumber_et);
        // The phone field starts read-only and only updatePhone switches it on or off.
        etPhone.setEnabled(false);
        etName.setText(CommonHelper.currentLoginUser.getName());
        etEmail.setText(CommonHelper.currentLoginUser.getEmail());
        // A missing or empty stored phone leaves the field as the layout defines it rather than
        // writing an empty value.
        if(CommonHelper.currentLoginUser.getPhone()!=null&&!CommonHelper.currentLoginUser.getPhone().isEmpty() )
            etPhone.setText(CommonHelper.currentLoginUser.getPhone());
        if(CommonHelper.currentLoginUser.getPhotoUrl()!=null&&!CommonHelper.currentLoginUser.getPhotoUrl().isEmpty())
            Picasso.with(getContext())
                    .load(CommonHelper.currentLoginUser.getPhotoUrl())
                    .noFade().into(ivUserPicture);


        mEditProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionStorage();
            }
        });
        ivEditPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePhone();
            }
        });
        // Save profile click listener
        mSaveProfileTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size is whole megabytes of the compressed file, e.g. 2,200,000 bytes gives
                // 2,200,000/1024/1024 = 2 and shows the alert, while 2,000,000 bytes gives 1 and
                // goes on to validate. With no picture picked the size is 0.
                if (mImageSize >= 2) {
                    CommonHelper.showAlert(getContext(), getActivity(), getString(R.string.dialogExceedImageSize));
                } else {
                    validate();
                }
            }
        });


        // Sets where EasyImage stores picked or captured images: a folder named after the app
        // inside the app's external files directory, with existing pictures also copied to a
        // public location.
        EasyImage.configuration(getContext())
                .setImagesFolderName(getString(R.string.app_name))
                .saveInAppExternalFilesDir()
                .setCopyExistingPicturesToPublicLocation(true);


        // Name, email and picture are display-only here; only the phone can be made editable.
        etName.setEnabled(false);
        etEmail.setEnabled(false);
        etPhone.setEnabled(false);
        ivUserPicture.setClickable(false);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels any earlier fetch so two responses cannot race to update the views. Passing true
        // lets a changed photo URL be reloaded into the picture view.
        if(mTaskGetProfile!=null){
            mTaskGetProfile.cancel(true);
        }
        mTaskGetProfile = new TaskGetProfile(getContext(),getActivity(),true);
        mTaskGetProfile.execute();
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background thread, and AsyncTask skips onPostExecute for a
        // cancelled task, so neither task touches views after the fragment is destroyed.
        if(mTaskGetProfile!=null){
            mTaskGetProfile.cancel(true);
        }
        if(mTaskUpdateProfile!=null){
            mTaskUpdateProfile.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Toggles editing of the phone field and swaps the icon between the edit and cancel drawables.
     * It is also called after a successful save to lock the field again.
     */
    private void updatePhone() {
        if(etPhone.isEnabled()){
            etPhone.setEnabled(false);
            ivEditPhone.setImageResource(R.drawable.ic_editphone);
        }
        else{
            etPhone.setEnabled(true);
            ivEditPhone.setImageResource(R.drawable.ic_editcancel);
        }
    }

    /**
     * Checks every field and sets an error on each failing one rather than stopping at the first.
     * Only when all pass are the trimmed values copied into mName, mEmail and mPhone and a new
     * update task started.
     */
    private void validate() {

        boolean isValid=true;
        if (TextUtils.isEmpty(etName.getText())) {
            etName.setError(getResources().getString(R.string.error_name_null));
            isValid=false;
        }
        if (TextUtils.isEmpty(etEmail.getText())) {
            etEmail.setError(getResources().getString(R.string.error_email));
            isValid=false;
        }
        else if(CommonHelper.currentLoginUser.getEmail().contains("@fb.com")) {
            if (!CommonHelper.isEmailValid(etEmail.getText().toString())) {
                etEmail.setError(getResources().getString(R.string.error_email_invalid));
                isValid=false;
            }
        }
        if (TextUtils.isEmpty(etPhone.getText())) {
            etPhone.setError(getResources().getString(R.string.error_phone));
            isValid=false;
        }
        else if(etPhone.getText().toString().length()>13){
            etPhone.setError(getResources().getString(R.string.error_phone_invalid));
            isValid=false;
        }


        if(isValid) {
            // Values are copied into fields because the update task reads them off the UI thread
            // and its success path writes them into the shared user.
            mName = etName.getText().toString().trim();
            mEmail = etEmail.getText().toString().trim();
            mPhone = etPhone.getText().toString().trim();

            if(mTaskUpdateProfile!=null){
                mTaskUpdateProfile.cancel(true);
            }
            mTaskUpdateProfile = new TaskUpdateProfile(getContext(),getActivity());
            mTaskUpdateProfile.execute();
        }
    }
    // Select Image from Storage
    private void checkPermissionStorage() {
        // Opens the picker at once when write access is already granted. Otherwise it asks for the
        // permission, and the picker opens only from the permission callback.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_PERMISSION_ID);
        } else {
            profilePicturePicker();
        }
    }
    private void profilePicturePicker() {
        // Opens EasyImage's chooser with the gallery included. The final 0 is passed back as the
        // type argument of the callbacks.
        EasyImage.openChooserWithGallery(this, "Pick Photo", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_PERMISSION_ID: {
                // An empty result array means the request was interrupted. Only the first entry is
                // checked because exactly one permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    profilePicturePicker();
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the image
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Log.wtf("Error", e.toString());
            }

            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used; any others are ignored.
                Log.wtf("Pick", imagesFiles.get(0).toString());
                Log.wtf("source", source.toString());
                File photofile=imagesFiles.get(0);
                long photoSize=photofile.length()/1024/1024;

                // A non-JPEG choice only shows an alert and leaves any earlier picked picture
                // fields unchanged.
                if(!isJPGFile(photofile)){
                    CommonHelper.showAlert(getContext(),getActivity(),getString(R.string.dialogNotJPGFile));
                }else try {
                    // Size, name and encoded content all come from the compressed copy, while the
                    // preview loads the original picked file. If compression or encoding throws,
                    // the exception is logged and the fields keep their earlier values.
                    File compressedFile = new Compressor(getContext()).compressToFile(photofile);
                    mImageSize = compressedFile.length() / 1024L / 1024L;
                    mImageName = compressedFile.getName();
                    mImage64Encoded=CommonHelper.encodeTobase64(compressedFile.toString());
                    mPictureFile = compressedFile;
                    Picasso.with(getContext()).load(photofile).noFade().into(ivUserPicture);
                } catch (java.io.IOException e) {
                    Log.wtf("Error", e.toString());
                }
                // Runs after both branches, so it logs the previous name and size when the pick
                // was rejected or failed.
                Log.wtf("image name",mImageName+" + "+mImageSize);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // Remove the taken photo if it was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getActivity());
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    private boolean isJPGFile(File photofile) {
        // Decides by file-name suffix only, ignoring case: "photo.JPG" and "photo.jpeg" pass,
        // "photo.png" does not.
        return photofile.getName().toLowerCase().endsWith("jpg")||photofile.getName().toLowerCase().endsWith("jpeg");
    }

    /**
     * Posts the edited profile and picture to /api/update. On success it updates the shared user,
     * starts a fresh profile fetch and may open the OTP screen.
     */
    private class TaskUpdateProfile extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        String errorMsg;

        /**
         * Starts true, so the OTP screen opens after a successful save unless the response carries
         * verify_phone set to false.
         */
        boolean verify_phone = true;
        private Dialog dialog;

        public TaskUpdateProfile(Context context, Activity activity) {
            // Fallback message shown when the response gives no more specific one, including when
            // the request or JSON parsing throws.
            errorMsg = getResources().getString(R.string.error_unknown);
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // Android's JSONObject.put removes the key when the value is null, so with no picture
            // picked the "image" and "image_filename" keys are simply left out of the body.
            JSONObject requestMap=new JSONObject();
            try {
                requestMap.put("email", mEmail);
                requestMap.put("phone", mPhone);
                requestMap.put("countrycode", mCountryCode);
                requestMap.put("name", mName);
                requestMap.put("image",mImage64Encoded);
                requestMap.put("image_filename",mImageName);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestMap.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/update")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                // Blocking call; allowed only because doInBackground runs on a worker thread.
                Response response = client.newCall(request).execute();

                JSONObject respObj = new JSONObject(response.body().string());

                // Checks run in order: a ResponseStatus.Message fails at once, then verify_phone
                // is recorded, then sts decides. For {"sts":"1","msg":"Email taken"} the result is
                // false with errorMsg "Email taken".
                if(!respObj.isNull("ResponseStatus")){
                    JSONObject errObj = respObj.getJSONObject("ResponseStatus");
                    if(!errObj.isNull("Message")){
                        errorMsg = errObj.getString("Message");
                        return false;
                    }
                }

                if(!respObj.isNull("verify_phone")){
                    verify_phone = respObj.getBoolean("verify_phone");
                }

                if(!respObj.isNull("sts")) {
                    String response_sts = respObj.getString("sts");
                    success = response_sts.equals("0");

                    if(success){
                        return true;
                    }

                    // getString throws when "msg" is absent. The catch below then returns false
                    // with the fallback message still set.
                    errorMsg = respObj.getString("msg");

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Either way the progress dialog is dismissed first. An error text matching
            // errorAuthorization, ignoring case, starts the session-expired flow instead of a
            // plain alert.
            if (!success) {

                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                if(errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))){
                    CommonHelper.showSessionExpired(context, activity);
                }else{
                    CommonHelper.showAlert(context, activity, errorMsg);
                }

            } else {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // Copies the submitted values into the shared user and then calls
                // CommonHelper.pref.setUserProfile.
                CommonHelper.currentLoginUser.setEmail(mEmail);
                CommonHelper.currentLoginUser.setName(mName);
                CommonHelper.currentLoginUser.setEmail(mEmail);
                CommonHelper.currentLoginUser.setPhone(mPhone);
                CommonHelper.pref.setUserProfile();
                Toast.makeText(context,"Profile updated", Toast.LENGTH_SHORT).show();
                if(mTaskGetProfile!=null){
                    mTaskGetProfile.cancel(true);
                }
                // Passing false means the fetch never reloads the picture view, so the locally
                // picked preview stays shown. A changed name can still refresh the navigation
                // header.
                mTaskGetProfile = new TaskGetProfile(context,activity,false);
                mTaskGetProfile.execute();

                if(verify_phone){
                    Intent intent = new Intent(getActivity(), VerifyOTPScreen.class);
                    intent.putExtra("phone",mPhone);
                    startActivity(intent);
                }

            }
            // Locks the phone field again after a successful save if it was left editable.
            if(success&&etPhone.isEnabled())
                updatePhone();
        }
    }


    /**
     * Fetches /api/profile and merges the result into the shared user. On the UI thread it fills
     * the fields, updates the navigation header when the name or photo changed, and shows the
     * membership dates.
     */
    private class TaskGetProfile extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private ProgressDialog dialog;

        String errorMsg;

        String photoUrl,email,phone,name;
        String memberShipClassTypeID,memberShipStartDate,memberShipEndDate;
        /**
         * refreshPhoto comes from the constructor and refreshName starts true; doInBackground
         * clears each one when the server value equals the stored one, ignoring case.
         */
        boolean refreshPhoto = false;
        boolean refreshName = true;

        public TaskGetProfile(Context context, Activity activity,boolean refreshPhoto) {
            errorMsg = getResources().getString(R.string.error_unknown);
            this.context = context;
            this.activity = activity;
            this.refreshPhoto = refreshPhoto;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                OkHttpClient client = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/profile")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                Response response = client.newCall(request).execute();

                JSONObject respObj = new JSONObject(response.body().string());

                if(!respObj.isNull("ResponseStatus")){
                    JSONObject errObj = respObj.getJSONObject("ResponseStatus");
                    if(!errObj.isNull("Message")){
                        errorMsg = errObj.getString("Message");
                        return false;
                    }
                }

                if(!respObj.isNull("result")){
                    JSONObject resultObj = respObj.getJSONObject("result");

                    String userId = CommonHelper.jsonNullCheck(resultObj, "userId");
                    String username = CommonHelper.jsonNullCheck(resultObj, "username");
                    email = CommonHelper.jsonNullCheck(resultObj, "email");
                    phone = CommonHelper.jsonNullCheck(resultObj, "phone");
                    name = CommonHelper.jsonNullCheck(resultObj, "name");
                    photoUrl = CommonHelper.jsonNullCheck(resultObj, "photo_url");
                    // These comparisons must run before setUserProfile below overwrites the shared
                    // user; afterwards the values would always match.
                    if(CommonHelper.currentLoginUser.getName().equalsIgnoreCase(name)){
                        refreshName = false;
                    }
                    if(CommonHelper.currentLoginUser.getPhotoUrl().equalsIgnoreCase(photoUrl)){
                        refreshPhoto = false;
                    }
                    CommonHelper.currentLoginUser.setUserProfile(userId, username, email, name, phone, photoUrl);


                    // Only the first membership entry is read. Its ClassTypeId becomes a string
                    // whose presence later decides whether the membership block is shown.
                    if(!resultObj.isNull("membership")){
                        JSONArray membership = resultObj.getJSONArray("membership");
                        if(membership!=null&&membership.length()>0){
                            JSONObject obj = membership.getJSONObject(0);
                            if(obj!=null){
                                memberShipClassTypeID = Integer.toString(obj.getInt("ClassTypeId"));
                                memberShipStartDate = obj.getString("start_date");
                                memberShipEndDate = obj.getString("end_date");
                            }
                        }
                    }

                }

                // Success depends on sts being "0" alone. The result fields above have already
                // been written into the shared user even when sts reports failure.
                if(!respObj.isNull("sts")) {
                    String response_sts = respObj.getString("sts");
                    success = response_sts.equals("0");

                }

                // A top-level "msg" replaces the fallback text only on failure and only when
                // present.
                if(!success){
                    if(!respObj.isNull("msg")) {
                        errorMsg = respObj.getString("msg");
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                CommonHelper.pref.setUserProfile();
                etName.setText(name);
                etEmail.setText(email);
                if(phone!=null&&!phone.isEmpty())
                   etPhone.setText(phone);
                try{
                    // Any exception from this load, including a null URL, is caught and printed so
                    // the remaining fields still update.
                    if(!photoUrl.isEmpty()&&refreshPhoto) {
                        Picasso.with(context).load(photoUrl).into(ivUserPicture);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // The navigation header is refreshed only when the name or photo URL changed from
                // the stored user.
                if(refreshPhoto || refreshName){
                    updateNavigationProfile(name, photoUrl);
                }

                // Dates arrive as dd/MM/yyyy and are shown as dd-MM-yyyy, so only the separators
                // change. A parse failure is printed and leaves the date views as they were while
                // the block stays visible.
                if(!TextUtils.isEmpty(memberShipClassTypeID)) {
                    mMaxxSaverLayout.setVisibility(View.VISIBLE);
                    try{
                        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat convertTime=new SimpleDateFormat("dd-MM-yyyy");
                        String mStartDate=convertTime.format(sdf.parse(memberShipStartDate));
                        String mEndDate=convertTime.format(sdf.parse(memberShipEndDate));
                        mMemberShipStartDateTv.setText(mStartDate);
                        mMemberShipEndDateTv.setText(mEndDate);
                    }catch (ParseException e){
                        e.printStackTrace();
                    }

                }
                else
                    mMaxxSaverLayout.setVisibility(View.GONE);



            } else {
                // On failure the user sees the session-expired flow only for the authorization
                // error; any other message is only logged.
                if(errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))){
                    CommonHelper.showSessionExpired(context, activity);
                }
                Log.e("Profile",errorMsg);
            }

        }
    }

    /**
     * Writes the name into MainActivity's static tvUserName and reloads the photo into this
     * fragment's picture view. A null or empty URL skips the image load; the exception from a null
     * URL is caught.
     */
    private void updateNavigationProfile(String name, String photoUrl){
        Log.wtf("Update","refresh");
        MainActivity.tvUserName.setText(name);
        try{
            if(!photoUrl.isEmpty()) {
                Picasso.with(getContext()).load(photoUrl).noFade().into(ivUserPicture);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
}
