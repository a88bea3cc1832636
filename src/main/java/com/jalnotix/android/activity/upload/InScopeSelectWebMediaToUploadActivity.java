/*
 * Shows a grid of web images passed in as "WebShareMedia" and lets the user toggle a selection. On
 * upload it downloads each selected image and starts UploadMediaService once per finished
 * download, for the "Scope" given in the intent. The selection list is shared with the grid
 * adapter. mPending counts downloads still outstanding; onDownloadImageAsyncTaskFinished
 * decrements it and closes the screen with RESULT_OK once every download has reported back,
 * whether it succeeded or failed.
 */
package com.jalnotix.android.activity.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;

/**
 * Pick images of a web page ("WebShareMedia") to upload into "Scope": each one picked is
 * downloaded, then handed to UploadMediaService.
 */
public class InScopeSelectWebMediaToUploadActivity extends AsyncAppCompatWithTransitionActivity implements DownloadImageAsyncTaskCallback {

    /**
     * The adapter holds this same list, so toggles here decide which cells show as chosen.
     */
    private final ArrayList<WebShareMediaItem> mSelected = new ArrayList<WebShareMediaItem>();
    private ScopeBase mScope;
    /**
     * Downloads started but not yet reported back; set to the selection size when the upload
     * begins.
     */
    private int mPending;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScope = (ScopeBase) getIntent().getSerializableExtra("Scope");
        ArrayList<WebShareMediaItem> entries = (ArrayList<WebShareMediaItem>) getIntent().getSerializableExtra("WebShareMedia");
        // A missing extra yields an empty grid rather than a null list inside the adapter.
        final SelectWebMediaToUploadImageAdapter adapter = new SelectWebMediaToUploadImageAdapter(this,
                entries == null ? new ArrayList<WebShareMediaItem>() : entries, mSelected);

        setContentView(R.layout.in_scope_select_web_media_to_upload_activity_layout);
        GridView grid = (GridView) findViewById(R.id.web_media_grid);
        grid.setAdapter(adapter);
        final Button upload = (Button) findViewById(R.id.web_media_upload);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebShareMediaItem item = adapter.getItem(position);
                // remove returns false when the item was not chosen, so one tap toggles it in or
                // out.
                if (!mSelected.remove(item))
                    mSelected.add(item);
                adapter.setMediaToBeUploaded(mSelected);
                // Upload is enabled only while at least one image is chosen.
                upload.setEnabled(!mSelected.isEmpty());
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without pat or a scope the tap does nothing, and the button stays enabled.
                if (pat == null || mScope == null)
                    return;
                // Disabled first so that a second tap cannot start the same downloads again.
                upload.setEnabled(false);
                showLoadingProgressDialog();
                mPending = mSelected.size();
                for (WebShareMediaItem item : mSelected)
                    pat.downloadImage(InScopeSelectWebMediaToUploadActivity.this, getBaseContext(), item.getUrl(),
                            item.getMimeType(), item.getShareText(), getString(R.string.web_share_image), true);
            }
        });
    }

    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem item, String shareText) {
        if (item != null) {
            ArrayList<ImageUploadItem> uploadList = new ArrayList<ImageUploadItem>();
            ImageUploadItem uploadItem = new ImageUploadItem();
            String path = item.getPath();
            uploadItem.setFilePath(path.startsWith("file://") ? path.substring(7) : path);
            // Share text is cut to its first 1024 characters to become the media description.
            if (shareText != null)
                uploadItem.setMediaDescription(shareText.length() > 1024 ? shareText.substring(0, 1024) : shareText);
            uploadList.add(uploadItem);
            // Starts the service once per image, each time with a one-item list.
            startService(new Intent(getBaseContext(), UploadMediaService.class)
                    .putExtra("UserId", mScopeUserSharedPreference.getUserId()).putExtra("ScopeId", mScope.getId())
                    .putExtra("ScopeName", mScope.getCaption()).putExtra("MediaUploadShareList", uploadList));
        } else {
            // A failed download only shows a toast; it still counts toward mPending below.
            ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
        }
        // With two images picked, the first callback leaves mPending at 1 and the second at 0,
        // which closes the dialog and the screen.
        if (--mPending <= 0) {
            dismissProgressDialog();
            setResult(RESULT_OK);
            finish();
        }
    }
}
