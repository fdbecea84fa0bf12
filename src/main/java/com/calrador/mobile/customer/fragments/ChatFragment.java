/*
 * The Enquiry tab builds its view in onCreateView and wires the Send button. An empty or
 * whitespace-only message is refused with an inline error on the field. Otherwise a SENDTO intent
 * with a mailto URI goes to a mail app, with the subject and body carried as extras.
 */
package com.calrador.mobile.customer.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calrador.mobile.customer.R;

/**
 * The Enquiry tab: the user types a message and Send hands it to the mail app, addressed to
 * support with the app name as the subject.
 */
public class ChatFragment extends Fragment {

    EditText mMessageEdt;
    Button mSendBtn;

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        mMessageEdt = (EditText) view.findViewById(R.id.chat_message_edt);
        mSendBtn = (Button) view.findViewById(R.id.chat_send_btn);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim() makes "   " count as empty, and the trimmed text is what goes into the
                // body.
                String message = mMessageEdt.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    mMessageEdt.setError(getString(R.string.chat_error_empty));
                    return;
                }

                // ACTION_SENDTO with a mailto: URI restricts the target to apps that handle mailto
                // links. When no app handles them, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
        });

        return view;
    }
}
