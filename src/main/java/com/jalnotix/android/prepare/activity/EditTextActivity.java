package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnotix.android.R;

/**
 * Edits one plain text ("content", at most "limit_count" characters when given) and hands it back
 * as "content".
 */
public class EditTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText text = new EditText(this);
        int limitCount = getIntent().getIntExtra("limit_count", -1);
        if (limitCount > 0)
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitCount)});
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            text.setText(content);
            text.setSelection(text.length());
        }
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        Button complete = new Button(this);
        complete.setText(android.R.string.ok);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(complete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        root.addView(text);
        setContentView(root);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("content", text.getText().toString().trim()));
                finish();
            }
        });
    }
}
