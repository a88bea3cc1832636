/*
 * Lets the user edit one text item's content and styling (color, alignment, size, bold) and hands
 * the edited model back to the caller. onCreate reads the model and an optional length limit from
 * the launching Intent, then runs initView, initColorLayout and initTextProperty in that order,
 * because the last two use views found by initView. Every control changes the shared mItemModel in
 * place and restyles the EditText at once. The model is returned only when the user completes with
 * non-empty text within the limit.
 */
package com.jalnotix.android.prepare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotix.android.R;

public class EditCustomTextActivity extends Activity implements View.OnClickListener{

    private EditText mTextEditView;
    private RadioGroup mPositionRg;
    private LinearLayout mColorLayout;
    private PictureTextEditAdapter.ItemModel mItemModel;
    private ImageView changeSizeView;
    private ImageView changeBoldView;

    /**
     * Maximum number of characters accepted on completion; -1, also used when the "limit_count"
     * extra is absent, turns the check off.
     */
    private int limitCount = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_text);

        // A missing "itemModel" extra gives null, so a fresh default model is edited instead.
        mItemModel = (PictureTextEditAdapter.ItemModel) getIntent().getSerializableExtra("itemModel");
        if (mItemModel == null) {
            mItemModel = new PictureTextEditAdapter.ItemModel();
        }
        limitCount = getIntent().getIntExtra("limit_count",-1);

        initView();
        initColorLayout();
        initTextProperty();
    }

    private void initView() {
        mTextEditView = (EditText) findViewById(R.id.et_text);
        mPositionRg = (RadioGroup) findViewById(R.id.rg_position);
        mPositionRg.setOnCheckedChangeListener(mCheckedChangeListener);
        mColorLayout = (LinearLayout) findViewById(R.id.ll_color_container);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        changeSizeView = (ImageView)findViewById(R.id.iv_change_size);
        changeSizeView.setOnClickListener(this);
        changeBoldView = (ImageView)findViewById(R.id.iv_bold);
        changeBoldView.setOnClickListener(this);
        findViewById(R.id.iv_change_position).setOnClickListener(this);
        findViewById(R.id.iv_change_color).setOnClickListener(this);
    }

    /**
     * Builds one square swatch per color string in R.array.array_color. Each swatch is 25dp on a
     * side with 10dp left and right margins (at density 2.0 that is 50px with 20px margins), and
     * all swatches share one LayoutParams object. The color string is kept as the tag that
     * mChangeColorClickListener reads back.
     */
    private void initColorLayout() {
        DisplayMetrics met = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams((int) (25 * met.density),
                (int) (25 * met.density));
        int defaultSize = (int) (10 * met.density);
        mParams.leftMargin = defaultSize;
        mParams.rightMargin = defaultSize;
        String[] colorList = getResources().getStringArray(R.array.array_color);
        for (String itemColor : colorList){
            TextView itemTextView = new TextView(EditCustomTextActivity.this);
            itemTextView.setLayoutParams(mParams);
            itemTextView.setTag(itemColor);
            itemTextView.setOnClickListener(mChangeColorClickListener);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // every array entry has to be a valid color.
            itemTextView.setBackgroundColor(Color.parseColor(itemColor));
            mColorLayout.addView(itemTextView);
        }
    }

    /**
     * Copies the incoming model's state into the EditText and the size and bold icons, so editing
     * starts from the caller's existing styling.
     */
    private void initTextProperty() {
        mTextEditView.setText(mItemModel.text);
        // A null or empty color keeps the layout's default text color.
        if (!TextUtils.isEmpty(mItemModel.textColor)){
            mTextEditView.setTextColor(Color.parseColor(mItemModel.textColor));
        }
        // Flags 0, 1 and 2 mean left, center and right; any other value leaves the gravity set by
        // the layout.
        switch (mItemModel.flag){
            case 0 :
                mTextEditView.setGravity(Gravity.LEFT);
                break;
            case 1:
                mTextEditView.setGravity(Gravity.CENTER);
                break;
            case 2:
                mTextEditView.setGravity(Gravity.RIGHT);
                break;
        }

        // Size has only two values: 20sp when isBig, otherwise 16sp; the size toggle repeats the
        // same mapping.
        mTextEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP,mItemModel.isBig ? 20:16);
        mTextEditView.getPaint().setFakeBoldText(mItemModel.isBold);
        changeSizeView.setImageResource(mItemModel.isBig ? R.drawable.icon_change_size_big : R.drawable.icon_change_size_small);
        changeBoldView.setImageResource(mItemModel.isBold ? R.drawable.icon_change_bold_true : R.drawable.icon_change_bold_false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The color and position panels exclude each other, so opening one hides the other.
            case R.id.iv_change_color:
                mColorLayout.setVisibility(View.VISIBLE);
                mPositionRg.setVisibility(View.GONE);
                break;
            case R.id.iv_change_position:
                mPositionRg.setVisibility(View.VISIBLE);
                mColorLayout.setVisibility(View.GONE);
                // Reapplies the gravity for the stored flag, since the panel itself changes it
                // only through mCheckedChangeListener.
                switch (mItemModel.flag){
                    case 0 :
                        mTextEditView.setGravity(Gravity.LEFT);
                        break;
                    case 1:
                        mTextEditView.setGravity(Gravity.CENTER);
                        break;
                    case 2:
                        mTextEditView.setGravity(Gravity.RIGHT);
                        break;
                }
                break;
            case R.id.tv_cancel:
                // Cancel finishes without setResult, so no Intent carrying the model is returned.
                finish();
                break;
            case R.id.tv_complete:
                String textString = mTextEditView.getText().toString();
                // Empty text skips setResult and just finishes, with the same outcome as
                // cancelling.
                if (!TextUtils.isEmpty(textString)){
                    // Over-long text keeps the screen open with a toast. With a limit of 10, 12
                    // characters are rejected while exactly 10 pass, because the test is strictly
                    // greater.
                    if (limitCount != -1 && textString.length() > limitCount){
                        Toast.makeText(EditCustomTextActivity.this, String.format(getString(R.string.text_count_limit),limitCount) , Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mItemModel.text = textString;
                    Intent mIntent = new Intent();
                    mIntent.putExtra("itemModel",mItemModel);
                    // Result code 100 with the whole model under "itemModel" marks a completed
                    // edit, including any color, alignment, size or bold changes made earlier on
                    // this screen.
                    setResult(100,mIntent);
                }
                finish();
                break;
            case R.id.iv_change_size:
                // Flips between 16sp and 20sp and swaps the icon to match.
                mItemModel.isBig = !mItemModel.isBig;
                mTextEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP,mItemModel.isBig ? 20:16);
                changeSizeView.setImageResource(mItemModel.isBig ? R.drawable.icon_change_size_big : R.drawable.icon_change_size_small);
                break;
            case R.id.iv_bold:
                // Flips fake bold on the EditText's paint and swaps the icon to match.
                mItemModel.isBold = !mItemModel.isBold;
                mTextEditView.getPaint().setFakeBoldText(mItemModel.isBold);
                changeBoldView.setImageResource(mItemModel.isBold ? R.drawable.icon_change_bold_true : R.drawable.icon_change_bold_false);
                break;
        }
    }

    /**
     * Maps the chosen radio button to flag 0, 1 or 2 and the matching gravity, then hides the
     * panel so one pick closes it.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId){
                case R.id.item_rb_left:
                    mItemModel.flag = 0;
                    mTextEditView.setGravity(Gravity.LEFT);
                    break;
                case R.id.item_rb_middle:
                    mItemModel.flag = 1;
                    mTextEditView.setGravity(Gravity.CENTER);
                    break;
                case R.id.item_rb_right:
                    mItemModel.flag = 2;
                    mTextEditView.setGravity(Gravity.RIGHT);
                    break;
            }
            mPositionRg.setVisibility(View.GONE);
        }
    };

    /**
     * Reads the color string that initColorLayout stored as the swatch's tag, saves it on the
     * model, applies it and closes the palette.
     */
    private View.OnClickListener mChangeColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String color = (String) v.getTag();
            mItemModel.textColor = color;
            mTextEditView.setTextColor(Color.parseColor(mItemModel.textColor));
            mColorLayout.setVisibility(View.GONE);
        }
    };
}
