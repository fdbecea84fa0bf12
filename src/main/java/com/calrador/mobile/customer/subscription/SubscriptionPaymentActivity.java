/*
 * Hosts an external payment page in a WebView, loaded from the "url" intent extra, and infers a
 * payment status from the URL of each page that finishes loading. onPageFinished maps URL
 * fragments to PaymentStatus values. For success, fail and cancel pages it calls onBackPressed
 * itself, and that method also handles the back key. onBackPressed then asks the user to confirm,
 * warns them, or finishes with a result intent whose "payment_status" extra is "success", "fail"
 * or "cancel". The paymentStatus field is shared by the web client callbacks, the confirmation
 * dialog and onBackPressed, so the order in which pages load decides what back does.
 */
package com.calrador.mobile.customer.subscription;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

public class SubscriptionPaymentActivity extends AppCompatActivity {
    WebView webView;
    String url;
    /**
     * Starts as STARTED so a back press before any page has finished loading asks for confirmation
     * instead of leaving.
     */
    PaymentStatus paymentStatus = PaymentStatus.STARTED;
    String paymentReferenceNumber;
    Dialog dialog;

    /**
     * REJECTED is set only when the user confirms termination in the dialog. The caller sees it
     * the same way as CANCELED.
     */
    private enum PaymentStatus {
        STARTED, CANCELED, SUBMITTED, SUCCESS, FAIL, REJECTED
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcription_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The spinner is dismissed only when a "/payForm" page finishes, so it is made cancelable
        // to let the user close it if that page never arrives.
        dialog = ProgressDialogManager.build(this).show();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        webView = findViewById(R.id.sub_payment_webview);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts can reach the WebAppInterface instance under the name "Android". Its only
        // script-callable method, showToast, has an empty body.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView and reported as handled, so
                // links stay inside the activity and each page still reaches onPageFinished below.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {


                    Log.e("MNGURL", url);

                    // Matching uses contains and the first matching branch wins, so the order of
                    // these checks matters when one fragment is a prefix of another.
                    if (url.contains("/Payment?token")) {
                        // processing payment
                        paymentStatus = PaymentStatus.STARTED;
                    } else if (url.contains("/payForm")) {
                        // show form
                        if(dialog !=null && dialog.isShowing() ) dialog.dismiss();
                        paymentStatus = PaymentStatus.STARTED;
                    } else if (url.contains("/payForm2")) {
                        paymentStatus = PaymentStatus.STARTED;
                    } else if (url.contains("/Success")) {
                        // payment has been completed
                        paymentStatus = PaymentStatus.SUCCESS;
                        // The activity finishes without user input: onBackPressed switches on the
                        // just-set status and takes the matching goBack path.
                        onBackPressed();
                    } else if (url.contains("/Fail")) {
                        // unable to process payment
                        paymentStatus = PaymentStatus.FAIL;
                        onBackPressed();
                    } else if (url.contains("/payComp")) {
                        // payment has been successfully submitted
                        paymentStatus = PaymentStatus.SUBMITTED;
                    } else if (url.contains("/Cancel")) {
                        // payment has been canceled
                        paymentStatus = PaymentStatus.CANCELED;
                        onBackPressed();
                    }


                } catch (Exception e) {
                    // Any exception is only printed, so paymentStatus keeps whatever value it had
                    // before this page.
                    e.printStackTrace();
                }
            }
        });

        if(getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so system back never closes the screen directly.
        // Only the goBack methods call finish.
        switch (paymentStatus) {
            case STARTED:
                // The user has not submitted yet. Answering Yes in the dialog sets REJECTED and
                // re-enters this method.
                showPaymentTerminateDialog();
                break;
            case SUBMITTED:
                // After "/payComp" the user is kept on the page with a warning, because leaving
                // could interrupt a payment already sent.
                showPaymentSubmittedDialog();
                break;
            case SUCCESS:
                goBackWithSuccess();
                break;
            case CANCELED:
                goBackWithCancel();
                break;
            case FAIL:
                goBackWithFail();
                break;
            case REJECTED:
                goBackWithCancel();
                break;
            default:
                break;
        }

    }

    /**
     * The dialog is made non-cancelable so the user must choose Yes or No instead of dismissing it
     * by touching outside.
     */
    private void showPaymentTerminateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Are you sure you want to terminate payment?");
        builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The status must change before onBackPressed is called again, otherwise the
                // switch would land on STARTED and reopen this dialog.
                paymentStatus = PaymentStatus.REJECTED;
                onBackPressed();
            }
        });
        builder.setNegativeButton(getString(R.string.btnNo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showPaymentSubmittedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("You have already submitted payment do not refresh the page or don not go back.");
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void goBackWithSuccess() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("payment_status", "success");
        // Success is the only outcome reported with RESULT_OK. Fail and cancel both use
        // RESULT_CANCELED and differ only in the extra.
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    private void goBackWithFail() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("payment_status", "fail");
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    private void goBackWithCancel() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("payment_status", "cancel");
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
        }
    }
}
