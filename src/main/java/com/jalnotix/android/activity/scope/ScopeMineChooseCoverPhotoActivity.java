/*
 * Lets the user pick a cover image from a scope's photos. onCreate builds an ArrayAdapter that
 * draws each photo as a square, center-cropped thumbnail, binds it to the grid, and starts
 * GetPhotosTask with the "ScopeId" extra (-1 if it is missing). The task shows a progress dialog,
 * fetches up to 1000 photos and adds them to the adapter. A tap returns the tapped ImageInfo and
 * finishes.
 */
package com.jalnotix.android.activity.scope;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.Date;

/**
 * Grid of the photos of the scope "ScopeId"; the one tapped goes back as the new cover
 * ("ScopeChangeCoverPhotoResult" 0, "MediaItem").
 */
public class ScopeMineChooseCoverPhotoActivity extends AsyncAppCompatWithTransitionActivity {

    private ArrayAdapter<ImageInfo> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each cell edge is a third of the screen width, e.g. 360 px on a 1080 px wide screen.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        // Resource id 0 is passed because getView below builds its own ImageViews and never
        // inflates a layout.
        mAdapter = new ArrayAdapter<ImageInfo>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused only if it is an ImageView; layout params and scale
                // type are set on every bind.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageInfo item = getItem(position);
                // A photo without a thumbnail passes a null url to the loader.
                ScopeImageUtils.getImageLoader(getContext()).displayImage(
                        item.getThumbnail() == null ? null : item.getThumbnail().getUrl(), view);
                return view;
            }
        };
        setContentView(R.layout.scope_mine_choose_cover_photo_activity_layout);
        GridView grid = (GridView) findViewById(R.id.gv_cover_photos);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // "ScopeChangeCoverPhotoResult" set to 0 marks that a photo was chosen.
                setResult(RESULT_OK, new Intent().putExtra("ScopeChangeCoverPhotoResult", 0)
                        .putExtra("MediaItem", mAdapter.getItem(position)));
                finish();
            }
        });
        new GetPhotosTask().execute(getIntent().getLongExtra("ScopeId", -1));
    }

    private class GetPhotosTask extends AsyncTask<Long, Void, ScopeImageList> {

        @Override
        protected void onPreExecute() {
            showLoadingProgressDialog();
        }

        @Override
        protected ScopeImageList doInBackground(Long... params) {
            try {
                // Any exception becomes null, which onPostExecute reports with a toast.
                return pantoOperations.getJalnoTix(params[0], new Date(), 0, 1000);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ScopeImageList result) {
            dismissProgressDialog();
            // The progress dialog is dismissed first on every path; a result with a null image
            // list leaves the grid empty without any message.
            if (result == null)
                Toast.makeText(ScopeMineChooseCoverPhotoActivity.this, "Could not load the photos", Toast.LENGTH_LONG).show();
            else if (result.getImages() != null)
                mAdapter.addAll(result.getImages());
        }
    }
}
