/*
 * Feedback form: a tap on send takes the trimmed message and contact text and posts them through
 * NetworkApi.postFeedback. Once the reply comes, it shows a thanks toast and closes the screen.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.network.NetworkApi;

/**
 * Sends the user's feedback and a way to reach them with NetworkApi's feedback call.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final EditText message = (EditText) findViewById(R.id.et_feedback_message);
        final EditText contact = (EditText) findViewById(R.id.et_feedback_contact);
        final Button send = (Button) findViewById(R.id.btn_feedback_send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = message.getText().toString().trim();
                // A message that is empty after trimming sends nothing; the contact text may be
                // empty.
                if (TextUtils.isEmpty(msg))
                    return;
                // Disabled before the request, so further taps cannot post the same feedback again
                // while it is pending.
                send.setEnabled(false);
                NetworkApi.postFeedback(FeedbackActivity.this, msg, contact.getText().toString().trim(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Runs only on a successful reply; the screen closes right after
                                // the toast.
                                Toast.makeText(FeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
            }
        });
    }
}
