/*
 * Walks the membership purchase from the home screen: package choice, terms page, vehicle, promo
 * code, confirmation and the payment web page. The test server decides whether the gateway ends
 * paid or unpaid. Robolectric web views load nothing, so the tests fetch gateway URLs with OkHttp
 * to learn where a redirect ends, then call the page client's onPageFinished themselves; the
 * payment screen reacts to the URL it is told has finished. Back on the details screen, a dialog
 * reports success, failure or cancellation, and a paid membership appears on the profile.
 */
package com.calrador.mobile.customer.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.data.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class MembershipTest extends AppTest {

    @Test
    public void subscribeWithPromoCodeUntilTheGatewayAnswersUnpaid() throws Exception {
        MainActivity main = logIn();
        SubscriptionDetailsActivity details = openMembership(main);
        assertEquals("Saver Membership (1 year)", text(details, R.id.sub_title_tv));
        assertEquals("MYR 99.00", text(details, R.id.sub_total_tv));
        WebView terms = details.findViewById(R.id.terms_webview);
        String termsUrl = shadowOf(terms).getLastLoadedUrl();
        assertEquals(Constants.SERVER + "/html/SubscriptionTnC.html", termsUrl);
        // The terms URL is also fetched over HTTP to prove the server serves that page, since the
        // web view loads nothing here.
        assertTrue(get(termsUrl).body().string().contains("Membership Terms and Conditions"));
        assertTrue(details.dialog.isShowing());
        // A progress dialog shows while the terms load, and reporting the page as finished must
        // dismiss it.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, termsUrl);
        assertFalse("the page's end closes the progress", details.dialog.isShowing());

        // Confirming checks the terms first and then the vehicle, each with its own toast and no
        // confirmation dialog yet.
        details.findViewById(R.id.sub_confirm_tv).performClick();
        assertEquals("Please agree terms and conditions", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.sub_agrre_terms_cb).performClick();
        details.findViewById(R.id.sub_confirm_tv).performClick();
        assertEquals("Please select vehicle", ShadowToast.getTextOfLatestToast());
        assertNull(Host.latestDialog());

        choose(details, R.id.sub_vehicle_layout, "WXY 1234");
        assertEquals("WXY 1234", text(details, R.id.sub_vehicle_number_tv));
        // MEMBER15 takes 15% off the MYR 99.00 price: 99.00 × 0.15 = 14.85, which leaves 84.15.
        applyCode(details, "MEMBER15");
        assertEquals("MYR 84.15", text(details, R.id.sub_total_tv));
        assertEquals("Promo Code Applied. Discount is MYR 14.85", text(details, R.id.sub_voucher_msg_tv));

        details.findViewById(R.id.sub_confirm_tv).performClick();
        // The expected text lists the question, the discounted price, then the No and Yes labels,
        // separated by bars.
        assertEquals("Are you sure want to subscribe Saver Membership (1 year)?|MYR 84.15|No|Yes", dialogText());
        Host.latestDialog().findViewById(R.id.sub_dialog_yes_tv).performClick();
        Activity payment = Host.follow(details);
        // The first order placed in the test is expected to be numbered ORD000001.
        assertEquals(Constants.SERVER + "/gateway/pay?order=ORD000001", payment.getIntent().getStringExtra("url"));
        // Reporting the unpaid redirect's end page as finished ends the payment screen, and the
        // details screen then shows the failure dialog.
        pageFinished(payment, gatewayEnd(payment));
        Host.returnTo(details, payment);
        assertEquals("Oops! We have encountered an issue with your payment. Please try again|OK", dialogText());

        Host.latestDialog().dismiss();
        Host.returnTo(main);
        // No membership was bought, so the profile keeps its membership section hidden.
        assertEquals(View.GONE, openProfile(main).findViewById(R.id.maxxsaver_layout).getVisibility());
    }

    @Test
    public void paidGatewayShowsSuccessAndTheMembershipOnTheProfile() throws Exception {
        // With the gateway set to paid, the redirect is expected to end on the success page.
        server.setGatewayPaid(true);
        MainActivity main = logIn();
        SubscriptionDetailsActivity details = openMembership(main);
        Activity payment = toPayment(details);
        String end = gatewayEnd(payment);
        assertTrue(end, end.startsWith(Constants.SERVER + "/gateway/Success"));
        pageFinished(payment, end);
        Host.returnTo(details, payment);
        assertEquals("Your payment is successfully placed for Saver Membership (1 year).",
                ((TextView) Host.latestDialog().findViewById(R.id.sub_dialog_desc_tv)).getText().toString());
        Host.latestDialog().findViewById(R.id.sub_payment_success_dialog_continue_tv).performClick();
        // Continue on the success dialog finishes the details screen.
        assertTrue(details.isFinishing());

        Host.returnTo(main);
        View profile = openProfile(main);
        assertTrue(Host.waitFor(() -> profile.findViewById(R.id.maxxsaver_layout).getVisibility() == View.VISIBLE));
        // The shown start date is today's date, formatted dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), text(main, R.id.start_date));
    }

    @Test
    public void promoCodeNeedsTermsCarAndCodeAndCanBeRemoved() {
        SubscriptionDetailsActivity details = openMembership(logIn());
        // Apply checks the terms, then the vehicle, then for an empty code. These toasts end with
        // a period, unlike the confirm button's toasts.
        details.findViewById(R.id.sub_voucher_apply_tv).performClick();
        assertEquals("Please agree terms and conditions.", ShadowToast.getTextOfLatestToast());
        // The code field stays disabled until the terms box is ticked.
        assertFalse(details.findViewById(R.id.sub_voucher_code_edt).isEnabled());
        details.findViewById(R.id.sub_agrre_terms_cb).performClick();
        assertTrue(details.findViewById(R.id.sub_voucher_code_edt).isEnabled());
        details.findViewById(R.id.sub_voucher_apply_tv).performClick();
        assertEquals("Please select vehicle.", ShadowToast.getTextOfLatestToast());
        choose(details, R.id.sub_vehicle_layout, "WXY 1234");
        details.findViewById(R.id.sub_voucher_apply_tv).performClick();
        assertEquals("Please enter promo code.", ShadowToast.getTextOfLatestToast());

        applyCode(details, "NOPE");
        assertEquals("Invalid promo code", text(details, R.id.sub_voucher_msg_tv));
        // An invalid code is reported both under the field and in a dialog, and the price stays at
        // MYR 99.00.
        assertTrue(dialogText().contains("Invalid promo code"));
        Host.latestDialog().dismiss();
        assertEquals("MYR 99.00", text(details, R.id.sub_total_tv));

        applyCode(details, "RM20OFF");
        assertTrue(dialogText().contains("RM20 off has been applied to your booking."));
        // RM20OFF takes a flat 20: 99.00 − 20.00 = 79.00, and the Apply button turns into Remove.
        assertEquals("MYR 79.00", text(details, R.id.sub_total_tv));
        assertEquals("Remove", text(details, R.id.sub_voucher_apply_tv));
        // Remove undoes the discount, clears the code and restores the Apply label.
        details.findViewById(R.id.sub_voucher_apply_tv).performClick();
        assertEquals("MYR 99.00", text(details, R.id.sub_total_tv));
        assertEquals("", text(details, R.id.sub_voucher_code_edt));
        assertEquals("Apply", text(details, R.id.sub_voucher_apply_tv));
        details.findViewById(R.id.sub_confirm_tv).performClick();
        Host.latestDialog().findViewById(R.id.sub_dialog_yes_tv).performClick();
        assertNotNull("the order goes without the removed discount", Host.follow(details));
    }

    @Test
    public void paymentPageGuardsTheBackKeyAndEndsCancelled() {
        SubscriptionDetailsActivity details = openMembership(logIn());
        Activity payment = toPayment(details);
        // While the payment form is open, back asks before ending the payment, and No keeps the
        // payment screen open.
        payment.onBackPressed();
        assertEquals("Are you sure you want to terminate payment?|No|Yes", dialogText());
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(payment.isFinishing());

        // Once the completion page has finished loading, back warns that payment was already
        // submitted, and OK leaves the screen open.
        pageFinished(payment, Constants.SERVER + "/gateway/payComp");
        payment.onBackPressed();
        assertTrue(dialogText().startsWith("You have already submitted payment"));
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(payment.isFinishing());

        // Reporting the form page again brings back the termination question. Yes ends the
        // payment, and the details screen reports it as cancelled.
        pageFinished(payment, Constants.SERVER + "/gateway/payForm");
        payment.onBackPressed();
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.returnTo(details, payment);
        assertEquals("Oops! Your payment has been terminated or cancelled. Please try again.|OK", dialogText());
    }

    /** Agrees to the terms, chooses a car, subscribes and confirms: the payment page opens. */
    private static Activity toPayment(SubscriptionDetailsActivity details) {
        details.findViewById(R.id.sub_agrre_terms_cb).performClick();
        choose(details, R.id.sub_vehicle_layout, "WXY 1234");
        details.findViewById(R.id.sub_confirm_tv).performClick();
        Host.latestDialog().findViewById(R.id.sub_dialog_yes_tv).performClick();
        return Host.follow(details);
    }

    /** Types the code and taps Apply; waits for the answer's message under the field. */
    private static void applyCode(Activity details, String code) {
        // Reading the old message first stops the wait from passing on text left by an earlier
        // attempt, such as the invalid-code message before RM20OFF.
        String before = text(details, R.id.sub_voucher_msg_tv);
        ((EditText) details.findViewById(R.id.sub_voucher_code_edt)).setText(code);
        details.findViewById(R.id.sub_voucher_apply_tv).performClick();
        assertTrue(Host.waitFor(() -> details.findViewById(R.id.sub_voucher_msg_tv).getVisibility() == View.VISIBLE
                && !text(details, R.id.sub_voucher_msg_tv).equals(before)));
    }

    private static okhttp3.Response get(String url) throws Exception {
        // The caller owns the returned response. body().string() reads and closes it, and
        // gatewayEnd closes it with try-with-resources.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    /** Where the gateway page the payment screen loads ends, following its redirect as the web view would. */
    private static String gatewayEnd(Activity payment) throws Exception {
        WebView web = payment.findViewById(R.id.sub_payment_webview);
        // OkHttp follows redirects by default, so the response's request carries the final URL
        // after every redirect.
        try (okhttp3.Response page = get(shadowOf(web).getLastLoadedUrl())) {
            return page.request().url().toString();
        }
    }

    /** The web view tells the payment screen's client that a page finished loading. */
    private static void pageFinished(Activity payment, String url) {
        WebView web = payment.findViewById(R.id.sub_payment_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Idling 100 ms lets work posted by the client run before the test checks the result.
        Host.idle(100);
    }

    /** From Home: Car Service, a car, then the membership product on the package list. */
    private static SubscriptionDetailsActivity openMembership(MainActivity main) {
        main.findViewById(R.id.carservice_box_layout).performClick();
        Activity booking = Host.follow(main);
        choose(booking, R.id.vehicle_layout, "WXY 1234");
        booking.findViewById(R.id.service_layout).performClick();
        Activity packages = Host.follow(booking);
        tapRow(packages, "Saver Membership (1 year)");
        return (SubscriptionDetailsActivity) Host.follow(packages);
    }
}
