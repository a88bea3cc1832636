/*
 * Lets the current user change their avatar, display name and signature. onCreate binds the views
 * and fills them from mCurrentUser, and only then attaches the text watchers, so the prefilled
 * text does not mark anything as changed. The watchers and the avatar result set the
 * avatarChanged, nameChanged and descibeChanged flags. The save button, and the back button
 * through isDataChanged, read these flags to decide what to upload. UpdateUserNameTask sends the
 * name or the signature, using the shared isSign flag to pick the call; after a successful name
 * upload it starts the signature upload itself if descibeChanged is still set, and the last
 * success broadcasts DataUpdate and leaves the screen.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.activity.settings.ScopeUserEditProfileChoosePhotoActivity;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;

public class ScopeUserInfoEditActivity extends AsyncAppCompatWithTransitionActivity implements View.OnClickListener{
    /**
     * -11 is the fallback when the intent has no "UserID" extra. The id is used only to tag the
     * User passed to the album chooser.
     */
    private long mUserId = -11L;

    private ImageView back;
    private TextView save;
    private RelativeLayout rlAvatar;
    private RoundImageView avatarImage;
    private TextView descriptionNumber;
    private EditText name,describe;

    /**
     * Dirty flags. The text watchers set nameChanged and descibeChanged on any edit, and a
     * successful avatar result sets avatarChanged; together they decide what save and back do.
     */
    private boolean avatarChanged = false, nameChanged = false, descibeChanged = false;

    private String uri;
    /**
     * Action of the broadcast sent once the last requested upload succeeds. It carries the extra
     * "Updated" = true.
     */
    private String Action_Update = "DataUpdate";

    /**
     * Set to true when an upload task starts, and set back to false only when one fails.
     */
    private boolean mUpdating = false;
    /**
     * Picks the server call UpdateUserNameTask makes: true means signature, false means name. It
     * must be set before updateUserName is called, because the background thread reads it when the
     * task runs.
     */
    private boolean isSign = false;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scope_userinfo_edit);

        Intent intent = getIntent();
        if (intent != null){
            mUserId = intent.getLongExtra("UserID",-11);
        }

        mImageLoader = ScopeImageUtils.getImageLoader(this);

        initView();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.iv_myself_back);
        save = (TextView) findViewById(R.id.tv_myself_save);

        rlAvatar = (RelativeLayout) findViewById(R.id.rl_myself_avatar);
        avatarImage = (RoundImageView) findViewById(R.id.riv_myself_avatar);
        descriptionNumber = (TextView) findViewById(R.id.tv_description_number);

        name = (EditText) findViewById(R.id.et_myself_name);
        describe = (EditText) findViewById(R.id.et_myself_describe);

        back.setOnClickListener(this);
        save.setOnClickListener(this);
        rlAvatar.setOnClickListener(this);

        // initData must run before editTextChange. If the fields were filled after the watchers
        // were attached, onTextChanged would fire and mark both fields changed with no user edit.
        initData();
        editTextChange();
    }

    private void editTextChange() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only shows a toast and does not enforce the length. For example, typing the
                // 16th character shows the max-length message, and so does every later change
                // while the text has 16 or more characters.
                if (s.length()>=16){
                    ToastUtil.show(ScopeUserInfoEditActivity.this,ScopeUserInfoEditActivity.this.getString(R.string.input_out_max));
                }
                // Any change counts, even typing a character and deleting it again. The watcher
                // never clears this flag.
                nameChanged = true;
                if (nameChanged||descibeChanged){
                    save.setTextColor(getResources().getColor(R.color.changepassowrd_save));
                }else {
                    save.setTextColor(getResources().getColor(R.color.edittextnome));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so a name made only of spaces also triggers the
                // warning.
                if (TextUtils.isEmpty(name.getText().toString().trim()))
                    ToastUtil.show(ScopeUserInfoEditActivity.this,ScopeUserInfoEditActivity.this.getString(R.string.name_cannot_num));
            }
        });
        describe.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sets the counter colour. At exactly 64 characters it uses the highlight colour
                // and shows a toast; any other length uses the editing colour, and the zero check
                // below then overrides it with the idle colour. For example, 10 characters shows
                // "10" in the editing colour.
                if (s.length()==64){
                    ToastUtil.show(ScopeUserInfoEditActivity.this,ScopeUserInfoEditActivity.this.getString(R.string.input_out_max));
                    descriptionNumber.setTextColor(getResources().getColor(R.color.changepassowrd_save));
                }else {
                    descriptionNumber.setTextColor(getResources().getColor(R.color.edittextediting));
                }
                if (s.length()==0){
                    descriptionNumber.setTextColor(getResources().getColor(R.color.edittextnome));
                }
                descriptionNumber.setText(""+s.length());
                descibeChanged = true;

                if (nameChanged||descibeChanged){
                    save.setTextColor(getResources().getColor(R.color.changepassowrd_save));
                }else {
                    save.setTextColor(getResources().getColor(R.color.edittextnome));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initData() {
        if (mCurrentUser != null){
            name.setText(mCurrentUser.getName());
            describe.setText(mCurrentUser.getSignature());
            mImageLoader.displayImage(mCurrentUser.getAvatar(),avatarImage);
        }
    }
    private void updateData() {
        if (uri != null){
            mImageLoader.displayImage(uri,avatarImage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.iv_myself_back:
                isDataChanged();
                break;
            case R.id.tv_myself_save:

                // The name goes first. If both fields changed, only the name is sent here, and
                // UpdateUserNameTask.onPostExecute sends the signature after it succeeds. An
                // avatar-only change reaches the last branch, because avatarChanged is not
                // checked.
                if (nameChanged){
                    isSign = false;
                    if (!TextUtils.isEmpty(name.getText().toString().trim())){
                        updateUserName(name.getText().toString().trim());
                    }else {
                        ToastUtil.show(ScopeUserInfoEditActivity.this,ScopeUserInfoEditActivity.this.getString(R.string.name_cannot_num));
                    }
                }else if (descibeChanged){
                    isSign = true;
                    updateUserName(describe.getText().toString().trim());
                    // Cleared now so that onPostExecute does not send the signature a second time.
                    // onPostExecute sets it again if the upload fails.
                    descibeChanged = false;
                }else {
                    onBackPressed();
                }
                break;
            case R.id.rl_myself_avatar:
                // Bottom sheet offering camera, album or cancel. Both picks start with request
                // code 140, and onActivityResult handles the answer.
                final Dialog dialog = new Dialog(this, R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialogView = View.inflate(this, R.layout.dialog_me_change_avatar,null);
                TextView camera = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                TextView cameraRoll = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action1);
                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);

                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(true);
                // 相机
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ScopeUserInfoEditActivity.this, CameraFragmentActivity.class);
                        intent.putExtra("TakePhotoForAvatar",true);
                        startActivityForResult(intent,140);
                        dialog.dismiss();
                    }
                });
                // 相册
                cameraRoll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = new User();
                        user.setId(mUserId);
                        Intent intent = new Intent(ScopeUserInfoEditActivity.this, ScopeUserEditProfileChoosePhotoActivity.class);
                        intent.putExtra("User",user);
                        startActivityForResult(intent,140);
                        dialog.dismiss();
                    }
                });
                // 取消
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        avatarChanged = false;
                    }
                });

                // Copies the window's current attributes, then makes the dialog full width and
                // anchors it at the bottom. These are applied after show(), together with a
                // transparent background.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                break;
            default:break;
        }
    }

    /**
     * Runs when the back arrow is tapped. If any flag is set it asks whether to save; otherwise it
     * leaves at once.
     */
    public void isDataChanged() {
        if (avatarChanged||nameChanged||descibeChanged){
            View dialogView = View.inflate(this, R.layout.dialog_save_change,null);
            TextView positive = (TextView) dialogView.findViewById(R.id.tv_positive);
            TextView negative = (TextView) dialogView.findViewById(R.id.tv_negative);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(true);

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Follows the same order as the save button, but calls onBackPressed right
                    // after starting the task instead of waiting for its result. If the name is
                    // empty, the dialog closes and the user stays on the screen.
                    if (nameChanged){
                        isSign = false;
                        if (!TextUtils.isEmpty(name.getText().toString().trim())){
                            updateUserName(name.getText().toString().trim());
                            onBackPressed();
                        }else {
                            ToastUtil.show(ScopeUserInfoEditActivity.this,ScopeUserInfoEditActivity.this.getString(R.string.name_cannot_num));
                            alertDialog.dismiss();
                        }
                    }else if (descibeChanged) {
                        isSign = true;
                        updateUserName(describe.getText().toString().trim());
                        descibeChanged = false;
                        onBackPressed();
                    }else {onBackPressed();}
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    onBackPressed();
                }
            });
        }else {
            onBackPressed();
        }
    }
    /**
     * Runs one name or signature upload. The call's Boolean result, or null after an exception,
     * drives onPostExecute.
     */
    private class UpdateUserNameTask extends AsyncTask<String, Void, Boolean>{
        String name = "";
        @Override
        protected void onPreExecute() {
            mUpdating = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                name = params[0];
                // isSign is read here on the background thread, so its value when the task runs
                // decides which call is made.
                return isSign?pantoOperations.updateSignature(params[0]) : pantoOperations.updateName(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success with descibeChanged still set means the name was just saved and a signature
            // is waiting, so a second task is started for it. Otherwise this was the last upload:
            // the DataUpdate broadcast goes out and the screen closes.
            if (result != null && result.equals(true)) {
                if (descibeChanged){
                    isSign = true;
                    updateUserName(describe.getText().toString().trim());
                    descibeChanged = false;
                }else {
                    Intent intent3 = new Intent(Action_Update);
                    intent3.putExtra("Updated",true);
                    sendBroadcast(intent3);
                    onBackPressed();
                }
            } else {
                mUpdating = false;
                // A failed signature upload restores the flag so the next save retries it. A
                // failed name upload leaves nameChanged set in any case.
                if (isSign) descibeChanged = true;
            }
        }
    }

    private void updateUserName(String name) {
        // From API 11, plain execute runs tasks one at a time, so the thread pool executor is
        // requested explicitly.
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateUserNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
        } else {
            new UpdateUserNameTask().execute(name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 100 is handled, whatever the request code. The "new_avatar" URL is
        // shown at once, the avatar is marked changed and the save button is highlighted.
        if (resultCode == 100){
            String url = data.getStringExtra("new_avatar");
            mImageLoader.displayImage(url,avatarImage);
            avatarChanged = true;
            save.setTextColor(getResources().getColor(R.color.changepassowrd_save));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
