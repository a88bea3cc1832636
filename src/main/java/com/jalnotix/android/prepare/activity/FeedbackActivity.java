package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalnotix.android.prepare.network.NetworkApi;

/**
 * Sends the user's feedback and a way to reach them with NetworkApi's feedback call.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText message = new EditText(this);
        message.setHint("请输入您的意见或建议");
        message.setMinLines(4);
        final EditText contact = new EditText(this);
        contact.setHint("邮箱或手机号（选填）");
        final Button send = new Button(this);
        send.setText("提交");
        root.addView(message);
        root.addView(contact);
        root.addView(send);
        setContentView(root);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = message.getText().toString().trim();
                if (TextUtils.isEmpty(msg))
                    return;
                send.setEnabled(false);
                NetworkApi.postFeedback(FeedbackActivity.this, msg, contact.getText().toString().trim(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
            }
        });
    }
}
