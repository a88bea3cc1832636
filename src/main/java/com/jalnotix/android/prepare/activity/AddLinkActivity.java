/*
 * Screen for entering or editing a web link that answers its caller through setResult. When
 * started with an itemModel extra that has a url, the fields are prefilled and the delete button
 * is enabled. Delete answers RESULT_OK with is_delete true, after a confirmation dialog. Add
 * validates the text and answers RESULT_OK with url and description extras. A picker opened
 * through tv_add_publish can fill both fields from a chosen Scope.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;
import com.jalnotix.shared.dto.Scope;

public class AddLinkActivity extends Activity implements View.OnClickListener {

    /**
     * Request code used to recognise the picker's answer in onActivityResult.
     */
    private final int Request_Go_Publish = 100;

    private EditText mUrlEditText, mUrlDescriptionEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_link_layout);
        findViewById(R.id.tv_add_publish).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mUrlEditText = (EditText) findViewById(R.id.et_link_url);
        mUrlDescriptionEt = (EditText) findViewById(R.id.et_link_description);

        PictureTextEditAdapter.ItemModel mItemModel = (PictureTextEditAdapter.ItemModel) getIntent().getSerializableExtra("itemModel");
        // An item with an empty url counts as new, so the fields stay blank and the delete button
        // keeps its layout state.
        if (mItemModel != null && !TextUtils.isEmpty(mItemModel.url)) {
            findViewById(R.id.tv_delete).setEnabled(true);
            mUrlEditText.setText(mItemModel.url);
            mUrlDescriptionEt.setText(mItemModel.description);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_delete:
                new AlertDialog.Builder(this).setMessage(R.string.dialog_delete_link).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mResultIntent = new Intent();
                        mResultIntent.putExtra("is_delete", true);
                        setResult(Activity.RESULT_OK, mResultIntent);
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
                break;
            case R.id.tv_add_publish:
                startActivityForResult(new Intent(this, SelectMyPublishActivity.class), Request_Go_Publish);
                break;
            case R.id.btn_add:
                if (TextUtils.isEmpty(mUrlEditText.getText())) {
                    Toast.makeText(this, R.string.link_input_url, Toast.LENGTH_SHORT).show();
                    break;
                }
                String urlString = mUrlEditText.getText().toString();
                if (!urlString.startsWith("http")) {
                    urlString = "http://" + urlString;
                }

                if (!Patterns.WEB_URL.matcher(urlString).matches()) {
                    Toast.makeText(this, R.string.error_link, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent mResultIntent = new Intent();
                mResultIntent.putExtra("url", urlString);
                // An empty description input is replaced by the web_link string, so the caller
                // never receives the empty text.
                mResultIntent.putExtra("description", TextUtils.isEmpty(mUrlDescriptionEt.getText()) ? getString(R.string.web_link) : mUrlDescriptionEt.getText().toString());
                setResult(Activity.RESULT_OK, mResultIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, not resultCode; a returned Intent carrying a
        // select_result Scope is enough to fill the fields.
        switch (requestCode) {
            case Request_Go_Publish:
                if (data != null) {
                    Scope selectScope = (Scope) data.getSerializableExtra("select_result");
                    if (selectScope != null) {
                        // The url is built from the chosen Scope id and the description from its
                        // caption; both stay in the edit fields until add is pressed.
                        mUrlEditText.setText("http://event.app.example/custom-link.html?id=" + selectScope.getId());
                        mUrlDescriptionEt.setText(selectScope.getCaption());
                    }
                }
                break;
        }
    }

}
