/*
 * Stand-in for Google Play services' account chooser (play-services-auth, not available here): a
 * dialog that asks for the Google account's e-mail address and hands it to the callback on OK.
 * Its text field has the id ACCOUNT_FIELD_ID.
 */
package com.google.android.gms.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public final class GoogleAccountPicker {
    public static final int ACCOUNT_FIELD_ID = View.generateViewId();

    private GoogleAccountPicker() {
    }

    public interface Callback {
        void onAccountPicked(String accountName);
    }

    public static void pick(Activity activity, final Callback cb) {
        final EditText accountField = new EditText(activity);
        accountField.setId(ACCOUNT_FIELD_ID);
        accountField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        accountField.setHint("Google account e-mail");

        new AlertDialog.Builder(activity)
                .setTitle("Choose a Google account")
                .setView(accountField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.onAccountPicked(accountField.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
