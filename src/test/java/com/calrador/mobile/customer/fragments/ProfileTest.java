/*
 * Tests the profile screen and the older ProfileFragment against the test server. The profile
 * shows the user's name, email and phone, and hides the membership block until a membership is
 * bought through the API. After the purchase, the block shows dates from today to twelve months
 * on. Picking a photo accepts a JPG and refuses a PNG with a dialog, and saving refuses an empty
 * or too long phone. The older fragment is swapped into main_content directly and edits the name
 * through toolbar menu items, with a country-code spinner that defaults to Malaysia. Two tests
 * destroy a screen while its save is still running.
 */
package com.calrador.mobile.customer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.data.ItemCountryCode;
import com.calrador.mobile.customer.utilities.CommonHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

public class ProfileTest extends AppTest {

    @Test
    public void profileShowsUserAndMembership() throws Exception {
        MainActivity main = logIn();
        View profile = openProfile(main);
        // containsAll ignores the profile's other labels and their order.
        assertTrue(Host.texts(profile).containsAll(Arrays.asList("Aina Rahman", "aina@example.com", "+60123456789")));
        // A user without a membership must not see the membership block.
        assertEquals(View.GONE, profile.findViewById(R.id.maxxsaver_layout).getVisibility());

        becomeMember();
        // Reopening the profile reloads it, so the purchase just made can show.
        openProfile(main);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.maxxsaver_layout).getVisibility() == View.VISIBLE));
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy");
        Calendar end = Calendar.getInstance();
        // The expected end date is exactly twelve calendar months after today, and both dates are
        // compared as dd-MM-yyyy strings.
        end.add(Calendar.MONTH, 12);
        assertEquals(shown.format(Calendar.getInstance().getTime()), text(main, R.id.start_date));
        assertEquals(shown.format(end.getTime()), text(main, R.id.end_date));
    }

    @Test
    public void pickedJpgPhotoIsSaved() throws Exception {
        MainActivity main = logIn();
        View profile = openProfile(main);
        pickPhoto(main, profile, image("jpg"));
        profile.findViewById(R.id.profile_save_tv).performClick();
        // The save uploads in the background, so the test waits until the stored photo URL keeps
        // the .jpg extension.
        assertTrue(Host.waitFor(() -> CommonHelper.currentLoginUser.getPhotoUrl().endsWith(".jpg")));
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // A save that leaves the phone unchanged must not start another screen, such as a PIN
        // check.
        assertNull("an unchanged phone needs no PIN", Host.nextStartedScreen(main));
    }

    @Test
    public void saveRefusesEmptyOrLongPhoneAndPngPhoto() throws Exception {
        MainActivity main = logIn();
        View profile = openProfile(main);
        EditText phone = profile.findViewById(R.id.profile_phonenumber_et);
        // The phone field stays disabled until its edit icon is tapped.
        profile.findViewById(R.id.profile_enable_phone_edit_iv).performClick();
        assertTrue(phone.isEnabled());
        phone.setText("");
        // An empty phone gets the plain "phone" error.
        profile.findViewById(R.id.profile_save_tv).performClick();
        assertEquals(main.getString(R.string.error_phone), String.valueOf(phone.getError()));
        // A number longer than the user's own gets the separate "invalid" error instead of the
        // empty one.
        phone.setText("+6012345678901");
        profile.findViewById(R.id.profile_save_tv).performClick();
        assertEquals(main.getString(R.string.error_phone_invalid), String.valueOf(phone.getError()));
        // Idling gives any late dialog time to appear; neither refused save may open one.
        Host.idle(300);
        assertNull(Host.latestDialog());

        pickPhoto(main, profile, image("png"));
        // The PNG is refused at pick time, before any save, with the not-JPG dialog.
        assertTrue(dialogText().contains(main.getString(R.string.dialogNotJPGFile)));
    }

    @Test
    public void olderScreenEditsNameWithCountryList() {
        MainActivity main = logIn();
        // commitNow swaps the fragment in synchronously, and the idle lets its loads finish before
        // the views are read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new ProfileFragment()).commitNow();
        Host.idle(1000);
        Spinner codes = main.findViewById(R.id.spCountryCode);
        // More than 129 entries shows that the full country list loaded, not a short fallback.
        assertTrue(codes.getCount() > 129);
        assertEquals("Malaysia", ((ItemCountryCode) codes.getSelectedItem()).mName);
        assertEquals("+60", ((ItemCountryCode) codes.getSelectedItem()).mDialCode);
        assertTrue("its flag shows", Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso's batching delay
            return ((ImageView) codes.getSelectedView().findViewById(R.id.codeFlag)).getDrawable() != null;
        }));

        EditText name = main.findViewById(R.id.etName);
        // The name field stays disabled until the edit menu action runs.
        assertFalse(name.isEnabled());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_edit_profile).isVisible());
        // The menu items are driven through performIdentifierAction, the same path a toolbar tap
        // takes.
        menu.performIdentifierAction(R.id.action_edit_profile, 0);
        assertTrue(name.isEnabled());
        name.setText("Aina R.");
        ((EditText) main.findViewById(R.id.etPhone)).setText("+60123456789");
        menu.performIdentifierAction(R.id.action_save_profile, 0);
        assertTrue(Host.waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast())));
        // MainActivity.tvUserName is static, so the saved name must reach that shared header view
        // as well.
        assertEquals("Aina R.", MainActivity.tvUserName.getText().toString());

        main.finish();
        // Relaunching through the splash screen and following it reads the name back from the
        // stored session.
        Host.follow(launchApp());
        assertEquals("the session keeps the saved name", "Aina R.", MainActivity.tvUserName.getText().toString());
    }

    @Test
    public void profileLeftWhileSaving() {
        MainActivity main = logIn();
        // Tapping save and leaving at once means the request is still running when the screen goes
        // away.
        openProfile(main).findViewById(R.id.profile_save_tv).performClick();
        leave(main);
    }

    @Test
    public void olderScreenLeftWhileSaving() {
        MainActivity main = logIn();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new ProfileFragment()).commitNow();
        Host.idle(1000);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_edit_profile, 0);
        ((EditText) main.findViewById(R.id.etPhone)).setText("+60123456789");
        menu.performIdentifierAction(R.id.action_save_profile, 0);
        leave(main);
    }

    /** The screen goes away (the system destroys it) while a request runs; its answer then comes in unseen. */
    private static void leave(Activity screen) {
        // Robolectric's activity shadow keeps its ActivityController in a private field named
        // "controller". Reflection fetches it so the activity can be paused, stopped and destroyed
        // in the system's order.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(screen), "controller").pause().stop().destroy();
        // Idling lets the pending answer arrive after destruction. The test passes only if
        // handling it throws nothing.
        Host.idle(1000);
        assertTrue(screen.isDestroyed());
    }

    /** Taps the photo button, answers the storage permission and picks the file in the system picker. */
    private static void pickPhoto(Activity main, View profile, File file) {
        profile.findViewById(R.id.profile_edit_image_ib).performClick();
        // The request code is read back from the last permission request, so the result matches
        // what the screen asked for.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(main).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's grant only changes the permission state, so the test calls
        // onRequestPermissionsResult itself to deliver the answer.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker;
        // Skips any other started intents until the GET_CONTENT picker turns up; a null means no
        // picker opened.
        do {
            picker = shadowOf(main).getNextStartedActivity();
        } while (picker != null && !Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
        assertTrue("the picker opens", picker != null);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle(300);
    }

    private static File image(String type) throws Exception {
        // The suffix, e.g. ".jpg", is the only hint of type the app gets from the path.
        File file = File.createTempFile("photo", "." + type);
        file.deleteOnExit();
        // ImageIO writes a real 64 by 48 image in the named format, so the bytes match the suffix.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), type, file);
        return file;
    }

    /** Buys the membership by the API with the gateway set to paid (only a test may). */
    private void becomeMember() throws Exception {
        // Uses the user's first listed vehicle as the one the order is for.
        String vehicles = call("/api/uservehicle/list", null);
        int vehicleId = new JSONObject(vehicles).getJSONArray("result").getJSONObject(0).getInt("UserVehicleId");
        // Orders product 90 for that vehicle and keeps the returned order number for the payment
        // call.
        String order = new JSONObject(call("/api/order/add", new JSONObject().put("product_id", 90)
                .put("uservehicle_id", vehicleId))).getString("order_number");
        String url = new JSONObject(call("/api/payment", new JSONObject().put("order_number", order))).getString("url");
        // The gateway is set to paid before the payment URL is visited, so the visit completes the
        // purchase.
        server.setGatewayPaid(true);
        // A plain GET on the payment URL; closing the response releases its connection.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
    }
}
