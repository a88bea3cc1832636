/*
 * Lets the user edit the content and style of one text item, then hands the item back to the
 * caller. The item model comes from the Serializable "itemModel" extra, or from saved state after
 * the activity is recreated. Each toolbar or swatch click updates that model and the EditText
 * together, so the preview follows the model. On completion the optional length limit is checked,
 * the typed text is copied into the model, and the model is returned with result code 100. The
 * link button sends the same model to AddLinkActivity, and onActivityResult applies whatever that
 * screen returns.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotix.android.R;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;

/**
 * 编辑自定义文字
 */

public class EditCustomTextActivity extends Activity implements View.OnClickListener {

    private EditText mTextEditView;

    private LinearLayout mColorLayout;

    private ImageView changeSizeView;

    private ImageView changeBoldView;

    private ImageView changeColorView;

    private ImageView changePositionView;

    private ImageView addLinkView;

    private View mLinkLayout;

    private TextView mLinkTextView;

    /**
     * Item being edited; every style change writes here, and this object is what
     * onSaveInstanceState stores and what completion returns.
     */
    private PictureTextEditAdapter.ItemModel mItemModel;

    /**
     * 文字长度限制
     */
    private int limitCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_text);
        mItemModel = (PictureTextEditAdapter.ItemModel) getIntent().getSerializableExtra("itemModel");
        // A model from saved state replaces the intent's copy, so edits made before recreation
        // survive; with neither present, an empty model is used instead.
        if (savedInstanceState != null && savedInstanceState.getSerializable("itemModel") != null) {
            mItemModel = (PictureTextEditAdapter.ItemModel) savedInstanceState.getSerializable("itemModel");
        }
        if (mItemModel == null) {
            mItemModel = new PictureTextEditAdapter.ItemModel();
        }
        // -1, the default when the extra is absent, means no length check on completion.
        limitCount = getIntent().getIntExtra("limit_count", -1);
        // initView must run first, because the two calls after it use the views it looks up.
        initView();
        initColorLayout();
        initTextProperty();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate checks, so the edited model is restored after
        // recreation.
        outState.putSerializable("itemModel", mItemModel);
    }

    private void initView() {
        mTextEditView = (EditText) findViewById(R.id.et_text);
        mColorLayout = (LinearLayout) findViewById(R.id.ll_color_container);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);

        changeSizeView = (ImageView) findViewById(R.id.iv_change_size);
        changeSizeView.setOnClickListener(this);
        changeBoldView = (ImageView) findViewById(R.id.iv_bold);
        changeBoldView.setOnClickListener(this);
        changeColorView = (ImageView) findViewById(R.id.iv_change_color);
        changeColorView.setOnClickListener(this);
        changePositionView = (ImageView) findViewById(R.id.iv_change_position);
        changePositionView.setOnClickListener(this);
        addLinkView = (ImageView) findViewById(R.id.iv_add_link);
        addLinkView.setOnClickListener(this);
        mLinkLayout = findViewById(R.id.ll_link);
        mLinkTextView = (TextView) findViewById(R.id.tv_link_description);

        mTextEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows a warning on every change while the text is 4000 characters or longer; the
                // input itself is not blocked.
                if (s.length() >= 4000) {
                    ToastUtil.show(EditCustomTextActivity.this, "输入已达上限");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 初始化默认文字颜色布局
     */
    private void initColorLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each swatch is 25dp square with 10dp margins on both sides, converted by screen density;
        // at density 2.0 that is 50x50 px with 20 px margins.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams((int)(25 * metrics.density), (int)(25 * metrics.density));
        int marginSize = (int)(10 * metrics.density);
        mParams.leftMargin = marginSize;
        mParams.rightMargin = marginSize;
        String[] colorList = getResources().getStringArray(R.array.array_color);
        for (String itemColor : colorList) {
            TextView itemTextView = new TextView(this);
            itemTextView.setLayoutParams(mParams);
            // The color string is kept as the tag so the shared swatch listener can read it back
            // and parse it.
            itemTextView.setTag(itemColor);
            itemTextView.setOnClickListener(mChangeColorClickListener);
            itemTextView.setBackgroundColor(Color.parseColor(itemColor));
            mColorLayout.addView(itemTextView);
        }
    }

    /**
     * 初始化文字属性
     */
    private void initTextProperty() {
        mTextEditView.setText(mItemModel.text);
        // Without a stored color, the EditText keeps the color from its layout.
        if (!TextUtils.isEmpty(mItemModel.textColor)) {
            mTextEditView.setTextColor(Color.parseColor(mItemModel.textColor));
        }

        // flag encodes alignment: 0 left, 1 center, 2 right; any other value leaves gravity and
        // icon as the layout set them.
        switch (mItemModel.flag) {
            case 0 :
                changePositionView.setImageResource(R.drawable.icon_position_left);
                mTextEditView.setGravity(Gravity.LEFT);
                break;
            case 1 :
                changePositionView.setImageResource(R.drawable.icon_position_middle);
                mTextEditView.setGravity(Gravity.CENTER);
                break;
            case 2:
                changePositionView.setImageResource(R.drawable.icon_position_right);
                mTextEditView.setGravity(Gravity.RIGHT);
                break;
        }

        // isBig selects 20sp, otherwise 16sp; the size toggle uses the same mapping.
        mTextEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mItemModel.isBig ? 20 : 16);

        mTextEditView.getPaint().setFakeBoldText(mItemModel.isBold);

        changeSizeView.setImageResource(mItemModel.isBig ? R.drawable.icon_change_size_big : R.drawable.icon_change_size_small);
        changeBoldView.setImageResource(mItemModel.isBold ? R.drawable.icon_change_bold_true : R.drawable.icon_change_bold_false);
        // The link row is shown only when a URL exists, and it displays the description rather
        // than the URL.
        if (!TextUtils.isEmpty(mItemModel.url)) {
            mLinkLayout.setVisibility(View.VISIBLE);
            mLinkTextView.setText(mItemModel.description);
            addLinkView.setImageResource(R.drawable.icon_add_link_added);
        }
    }

    /**
     * Swatch tap: stores the tag string as the model's color, recolors the text, collapses the
     * palette and resets the color button icon.
     */
    private View.OnClickListener mChangeColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String color = (String) v.getTag();
            mItemModel.textColor = color;
            mTextEditView.setTextColor(Color.parseColor(mItemModel.textColor));
            changeColorView.setImageResource(R.drawable.icon_change_color);
            mColorLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel :
                finish();
                break;
            case R.id.tv_complete :
                String textString = mTextEditView.getText().toString();
                // Checked only for non-empty text with a limit set; e.g. with limit 10, an
                // 11-character text shows the formatted warning and the break leaves the screen
                // open without saving.
                if (!TextUtils.isEmpty(textString) && limitCount != -1) {
                    if (textString.length() > limitCount) {
                        Toast.makeText(this, String.format(getString(R.string.text_count_limit), limitCount), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                mItemModel.text = textString;
                Intent mIntent = new Intent();
                mIntent.putExtra("itemModel", mItemModel);
                // The caller receives result code 100 with the updated model under "itemModel";
                // cancel finishes without setting a result.
                setResult(100, mIntent);
                finish();
                break;
            case R.id.iv_bold:
                mItemModel.isBold = !mItemModel.isBold;
                mTextEditView.getPaint().setFakeBoldText(mItemModel.isBold);
                changeBoldView.setImageResource(mItemModel.isBold ? R.drawable.icon_change_bold_true : R.drawable.icon_change_bold_false);
                break;
            case R.id.iv_change_size:
                mItemModel.isBig = !mItemModel.isBig;
                mTextEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mItemModel.isBig ? 20 : 16);
                changeSizeView.setImageResource(mItemModel.isBig ? R.drawable.icon_change_size_big : R.drawable.icon_change_size_small);
                break;
            case R.id.iv_change_color:
                changeColorView.setImageResource(R.drawable.icon_change_color_select);
                mColorLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_change_position:
                // Changing alignment also closes the color palette if it is open.
                changeColorView.setImageResource(R.drawable.icon_change_color);
                mColorLayout.setVisibility(View.GONE);
                // Steps 0 to 1 to 2 and back to 0, updating gravity and icon each time; a flag
                // outside 0 to 2 stays unchanged.
                switch (mItemModel.flag) {
                    case 0:
                        mItemModel.flag = 1;
                        mTextEditView.setGravity(Gravity.CENTER);
                        changePositionView.setImageResource(R.drawable.icon_position_middle);
                        break;
                    case 1:
                        mItemModel.flag = 2;
                        mTextEditView.setGravity(Gravity.RIGHT);
                        changePositionView.setImageResource(R.drawable.icon_position_right);
                        break;
                    case 2:
                        mItemModel.flag = 0;
                        mTextEditView.setGravity(Gravity.LEFT);
                        changePositionView.setImageResource(R.drawable.icon_position_left);
                        break;
                }
                break;
            case R.id.iv_add_link:
                Intent mAddIntent = new Intent(this, AddLinkActivity.class);
                // The current model, including any existing link, is sent along.
                mAddIntent.putExtra("itemModel", mItemModel);
                startActivityForResult(mAddIntent, Request_Add_Link);
                break;
        }
    }

    private final int Request_Add_Link = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked; the result code is ignored, and a null data intent
        // leaves the link as it was.
        switch (requestCode) {
            case Request_Add_Link :
                if (data != null) {
                    // An "is_delete" flag clears both link fields, hides the link row and restores
                    // the empty link icon.
                    if (data.getBooleanExtra("is_delete", false)) {
                        mItemModel.url = null;
                        mItemModel.description = null;
                        mLinkLayout.setVisibility(View.GONE);
                        addLinkView.setImageResource(R.drawable.icon_add_link);
                    } else {
                        // Otherwise the returned url and description overwrite the model, but the
                        // row and icon are updated only when the new URL is non-empty.
                        mItemModel.url = data.getStringExtra("url");
                        mItemModel.description = data.getStringExtra("description");
                        if (!TextUtils.isEmpty(mItemModel.url)) {
                            mLinkLayout.setVisibility(View.VISIBLE);
                            mLinkTextView.setText(mItemModel.description);
                            addLinkView.setImageResource(R.drawable.icon_add_link_added);
                        }
                    }
                }
                break;
        }
    }
}
