package com.calrador.mobile.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.fragments.HomeFragmentNew;
import com.calrador.mobile.customer.fragments.ProfileFragmentNew;
import com.calrador.mobile.customer.service.SignalRService;
import com.calrador.mobile.customer.utilities.CommonHelper;

import java.net.URI;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import host.Host;
import server.BackendServer;

/** Runs the app from its start against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected static final String EMAIL = "aina@example.com";
    protected static final String PASSWORD = "secret123";

    protected BackendServer server;
    private ServiceController<SignalRService> signalR;

    @Before
    public void startServer() {
        server = BackendServer.start(URI.create(Constants.SERVER).getPort());
        signalR = Host.serve(SignalRService.class);
    }

    @After
    public void stopServer() {
        signalR.destroy();
        server.stop();
    }

    protected static Activity launchApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        return Host.launch(SplashScreen.class, launcher);
    }

    /** From the app's start, logs in on the login screen and returns the screen that opens. */
    protected static Activity logIn(String email, String password) {
        Activity login = Host.follow(launchApp());
        ((EditText) login.findViewById(R.id.login_email_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return Host.follow(login);
    }

    protected static MainActivity logIn() {
        MainActivity main = (MainActivity) logIn(EMAIL, PASSWORD);
        Host.idle(500);
        return main;
    }

    /** The texts of the dialog showing now, or "" when none shows. */
    protected static String dialogText() {
        Host.waitFor(() -> Host.latestDialog() != null && !Host.texts(Host.latestDialog().getWindow().getDecorView()).isEmpty());
        Dialog dialog = Host.latestDialog();
        return dialog == null ? "" : String.join("|", Host.texts(dialog.getWindow().getDecorView()));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row of a list in the view tree that shows the text (waiting for it to show). */
    protected static View row(View root, String text) {
        View[] found = new View[1];
        assertTrue("no row " + text, Host.waitFor(() -> (found[0] = findRow(root, text)) != null));
        return found[0];
    }

    private static View findRow(View view, String text) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof ListView || view instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = list ? group.getChildAt(i) : findRow(group.getChildAt(i), text);
                if (row != null && (!list || Host.texts(row).contains(text))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows the text: by its radio button where it shows one (add-ons), else the row. */
    protected static void tapRow(Activity screen, String text) {
        View row = row(screen.getWindow().getDecorView(), text);
        View radio = row.findViewById(R.id.radio_select_product);
        if (radio != null && radio.getVisibility() == View.VISIBLE) {
            radio.performClick();
        } else if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        } else {
            row.performClick();
        }
    }

    /** Taps a field of the screen, picks the named entry on the list it opens (then Done where the list stays,
     *  as the add-on list does) and brings the choice back. */
    protected static void choose(Activity screen, int field, String name) {
        screen.findViewById(field).performClick();
        Activity list = Host.follow(screen);
        tapRow(list, name);
        if (!list.isFinishing()) {
            shadowOf(list).clickMenuItem(1);
        }
        Host.returnTo(screen, list);
    }

    /** Opens the profile from the main screen's menu and waits for it to load. */
    protected static View openProfile(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Host.idle(800);
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(profile instanceof ProfileFragmentNew);
        return profile.getView();
    }

    /** With the network gone, opens this tab, goes back Home before its load ends, and checks Home stands. */
    protected void leaveTabBeforeAFailedLoadEnds(int tab) {
        MainActivity main = logIn();
        server.stop(); // the network goes away
        FragmentManager tabs = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
        main.findViewById(tab).performClick();
        tabs.executePendingTransactions();
        main.findViewById(R.id.bb_menu_home).performClick();
        tabs.executePendingTransactions();
        Host.idle(1000); // the left tab's load ends unseen
        assertTrue(tabs.findFragmentById(R.id.mainContainer) instanceof HomeFragmentNew);
    }

    /** Opens Records from the main screen's menu. */
    protected static void openRecords(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.nav_records);
        Host.idle(1000);
    }

    /** The list of the Records' Current (0) or Past (1) tab. */
    protected static RecyclerView tab(Activity main, int index) {
        return main.findViewById(index == 0 ? R.id.rvCurrentRecord : R.id.rvPastRecord);
    }

    /** Taps a row of a list the way a finger does. */
    protected static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A pending booking of the Basic Service, made as the app's booking makes it. */
    protected static int book(BackendServer server, String plate) throws Exception {
        return server.createBookingForTest(EMAIL, new JSONObject().put("client_carplate", plate).put("package_id", 11)
                .put("date", "01-06-2030 10:00").put("servicelocation", "Jalan Telawi").put("servicelocation_lat", 3.13)
                .put("servicelocation_lng", 101.671));
    }

    /** Calls the backend's API with the logged-in user's token, posting the JSON when given; returns the answer. */
    protected static String call(String path, Object json) throws Exception {
        Request.Builder request = new Request.Builder().url(Constants.SERVER + path)
                .addHeader("Token", CommonHelper.pref.getApiToken());
        if (json != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), json.toString()));
        }
        try (Response answer = new OkHttpClient().newCall(request.build()).execute()) {
            return answer.body().string();
        }
    }
}
