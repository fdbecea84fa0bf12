/*
 * The start: runs the app in its host (Robolectric) against the backend stand-in. It launches the
 * manifest's launcher activity, follows the screens the app opens, saves each as a PNG under
 * target/screens/ and prints its texts. With -Dstart.user and -Dstart.password it logs in on the
 * login screen and goes on through the main screen's tabs.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.LoginScreen;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.service.SignalRService;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private int step = 0;

    @Test
    public void start() throws Exception {
        int port = URI.create(System.getProperty("calrador.server", "http://127.0.0.1:8089")).getPort();
        BackendServer server = BackendServer.start(port);
        Host.serve(SignalRService.class);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
            Activity screen = Host.launch(SplashScreen.class, launcher);
            show(screen);
            screen = Host.follow(screen);
            if (screen == null) {
                return;
            }
            show(screen);
            String user = System.getProperty("start.user");
            String password = System.getProperty("start.password");
            if (screen instanceof LoginScreen && user != null && password != null) {
                ((EditText) screen.findViewById(R.id.login_email_et)).setText(user);
                ((EditText) screen.findViewById(R.id.login_password_et)).setText(password);
                screen.findViewById(R.id.login_btn).performClick();
                Activity next = Host.follow(screen);
                if (next == null) {
                    show(screen);
                    return;
                }
                screen = next;
                Host.idle(1500);
                show(screen);
            }
            if (screen instanceof MainActivity) {
                for (int tab : new int[]{R.id.bb_menu_mycar, R.id.bb_menu_enquiry, R.id.bb_menu_deals}) {
                    View tabView = screen.findViewById(tab);
                    if (tabView != null) {
                        tabView.performClick();
                        Host.idle(1500);
                        show(screen);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    private void show(Activity screen) throws Exception {
        Host.idle(300);
        String name = (++step) + "_" + screen.getClass().getSimpleName();
        System.out.println("== screen " + name + " -> " + Host.screenshot(screen.getWindow().getDecorView(), name));
        System.out.println("   texts: " + Host.texts(screen.getWindow().getDecorView()));
        Dialog dialog = Host.latestDialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            System.out.println("== dialog " + name + " -> " + Host.screenshot(decor, name + "_dialog"));
            System.out.println("   texts: " + Host.texts(decor));
        }
    }
}
