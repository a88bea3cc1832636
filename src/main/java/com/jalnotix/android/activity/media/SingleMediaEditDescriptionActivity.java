/*
 * Lets the user edit a media item's description and sends the change to the server. onCreate reads
 * the ImageInfo and scope id from the launching Intent, fills the text box with the current
 * description, and wires the cancel and save buttons. Save starts UpdateMediaDescriptionTask only
 * when the text differs from what was loaded. The task sends a rebuilt Image through the API on a
 * background thread and, on success, returns the updated ImageInfo to the caller as the activity
 * result under the same "EditMediaDetails" key. The mUpdating flag blocks back navigation while a
 * save is in flight.
 */
package com.jalnotix.android.activity.media;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;

public class SingleMediaEditDescriptionActivity extends AsyncAppCompatWithTransitionActivity
{

    private long mScopeId = 0L;
    private TextView mEditCancel;
    private TextView mEditSave;
    private ImageInfo mMediaDetails;
    private String mDescriptionText;
    private EditText mEditDescription;
    private Scope mScope;
    /**
     * Set in the task's onPreExecute and cleared in its onPostExecute. While it is true,
     * onBackPressed ignores the back key and the cancel button.
     */
    private boolean mUpdating = false;
    private PantoOperations pantoOperations;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    @Override
    public void onStart(){
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    @Override
    public void onBackPressed() {
        // Keeping the activity open while saving lets onPostExecute still set the result before
        // closing.
        if (mUpdating)
            return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSharedPreferences("JalnoTixPrefsFile", MODE_PRIVATE);
        setContentView(R.layout.single_media_edit_description_activity_layout);

        //--------------------------------------
        // create api object
        //--------------------------------------
        try {
            // If this fails the field stays null. A later save then throws inside doInBackground's
            // try block, which returns null and shows the error toast.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            Log.e(TAG, "Could not create API object", e);
        }

        Intent intent = this.getIntent();
        mScopeId = intent.getLongExtra("ScopeId", mScopeId);
        mMediaDetails = (ImageInfo)intent.getSerializableExtra("EditMediaDetails");
        // Without the extra, both mMediaDetails and mDescriptionText stay null, and save takes the
        // plain back path because its null check comes first.
        if (mMediaDetails != null){
            mDescriptionText = mMediaDetails.getDescription();
            // A null description is normalized to an empty string, so the comparison in save never
            // runs on null and an empty box counts as unchanged.
            if (mDescriptionText == null){
                mDescriptionText = "";
            }
        }

        mEditCancel = (TextView) findViewById(R.id.single_media_edit_description_cancel);
        mEditSave = (TextView) findViewById(R.id.single_media_edit_description_save);
        mEditDescription = (EditText) findViewById(R.id.single_media_edit_description);
        mEditDescription.setText(mDescriptionText);

        mEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the text captured at creation. For example, if "Sunset" was
                // loaded and the box still reads "Sunset", the activity closes without a network
                // call. The short-circuit on mMediaDetails keeps a null mDescriptionText from
                // being dereferenced.
                if (mMediaDetails != null && !mDescriptionText.equals(mEditDescription.getText().toString())) {
                    // The ImageInfo is modified in place before the request, so after a failed
                    // save it holds the new text while mDescriptionText still holds the old one.
                    mMediaDetails.setDescription(mEditDescription.getText().toString());
                    updateMediaDescription(mMediaDetails);
                } else{
                    onBackPressed();
                }
            }
        });
    }

    private void updateMediaDescription(ImageInfo mediaDetails) {
        // From API 11 on, the thread pool executor runs the request in parallel instead of
        // queueing it behind other AsyncTasks. Older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateMediaDescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaDetails);
        } else {
            new UpdateMediaDescriptionTask().execute(mediaDetails);
        }
    }

    private class UpdateMediaDescriptionTask extends AsyncTask<ImageInfo, Void, ImageInfo> {
        @Override
        protected void onPreExecute() {
            mUpdating = true;
        }

        @Override
        protected ImageInfo doInBackground(ImageInfo... params) {
            ImageInfo result = null;
            try {
                // Builds a fresh Image from the edited ImageInfo, carrying every field listed
                // here, so the update sends the whole record with the new description.
                Image updatedMedia = new Image();
                updatedMedia.setId(params[0].getId());
                updatedMedia.setMediaType(params[0].getMediaType());
                updatedMedia.setCaption(params[0].getCaption());
                updatedMedia.setDescription(params[0].getDescription());
                updatedMedia.setShotTime(params[0].getShotTime());
                updatedMedia.setUploadTime(params[0].getUploadTime());
                updatedMedia.setLocation(params[0].getLocation());
                updatedMedia.setOwner(params[0].getOwner());
                updatedMedia.setOriginalOwnerName(params[0].getOriginalOwnerName());
                updatedMedia.setScopes(params[0].getScopes());
                updatedMedia.setTags(params[0].getTags());

                // Any exception, including a null API object, is logged and leaves result null,
                // which onPostExecute treats as failure.
                result = pantoOperations.updateMedia(updatedMedia);

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ImageInfo result) {
            // No result, toast or navigation happens once the activity is already finishing.
            if (isFinishing() == false) {
                if (result != null) {
                    Intent _result = new Intent();
                    _result.putExtra("EditMediaDetails", result);
                    setResult(RESULT_OK, _result);
                    // The flag must be cleared before onBackPressed; otherwise the guard there
                    // would swallow the call and the activity would stay open.
                    mUpdating = false;
                    onBackPressed();
                } else {
                    // On failure the activity stays open with the edited text, so save can be
                    // pressed again.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.single_media_edit_description_activity_error_message), Toast.LENGTH_SHORT).show();
                    mUpdating = false;
                }
            }
        }

    }
}
