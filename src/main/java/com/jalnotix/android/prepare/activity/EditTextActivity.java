/*
 * Edits one text for a caller. The caller's starting text and optional length cap come in as
 * extras. Done returns the trimmed text, while Cancel sets no result.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.jalnotix.android.R;

/**
 * Edits one plain text ("content", at most "limit_count" characters when given) and hands it back
 * as "content".
 */
public class EditTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        final EditText text = (EditText) findViewById(R.id.et_text);
        // The default -1, and any zero or negative value, leaves the length unlimited; with 20,
        // typing stops at 20 characters.
        int limitCount = getIntent().getIntExtra("limit_count", -1);
        if (limitCount > 0)
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitCount)});
        // The filter is set first, so a longer starting text is cut to the limit as well; the
        // cursor is then put at its end.
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            text.setText(content);
            text.setSelection(text.length());
        }

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("content", text.getText().toString().trim()));
                finish();
            }
        });
    }
}
