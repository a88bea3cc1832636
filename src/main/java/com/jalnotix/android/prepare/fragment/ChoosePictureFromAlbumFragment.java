/*
 * Reads the paths of all images in the media store when its view is built, newest first, and
 * groups them by parent folder into mAlbums and mAlbumPaths. The list's first row stands for every
 * picture and later rows for the albums in order. A tap at position p opens the picker on the
 * album at p - 1, and row 0 opens it with no path list at all. The picker is started from this
 * fragment under REQUEST_PICK, and any result but a cancel becomes the host activity's result
 * before it closes.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.prepare.adapter.AlbumListAdapter;
import com.jalnotix.android.prepare.bean.PhotoAlbumLVItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The device's photo albums (folders of the media store), newest first, after an "all pictures"
 * row; the album tapped opens the photo picker on its pictures, with this fragment's arguments,
 * and the picker's result is handed back by the host.
 */
public class ChoosePictureFromAlbumFragment extends Fragment {

    private static final int REQUEST_PICK = 300;

    private final ArrayList<PhotoAlbumLVItem> mAlbums = new ArrayList<PhotoAlbumLVItem>();
    /**
     * Maps a folder path to its image URIs, newest first; insertion order keeps the folders
     * ordered by their newest image, and mAlbums follows that order.
     */
    private final LinkedHashMap<String, ArrayList<String>> mAlbumPaths = new LinkedHashMap<String, ArrayList<String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<LocalMediaItem> all = loadAlbums();
        ListView list = (ListView) inflater.inflate(R.layout.choose_picture_from_album_fragment_layout, container, false);
        // With no images no adapter is set, so the list stays empty.
        if (!all.isEmpty())
            list.setAdapter(new AlbumListAdapter(getActivity(), mAlbums, all));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), InScopeSelectMediaToUploadActivity.class);
                if (getArguments() != null)
                    intent.putExtras(getArguments());
                if (position > 0)
                    intent.putStringArrayListExtra("pathUriArray", mAlbumPaths.get(mAlbums.get(position - 1).pathName));
                startActivityForResult(intent, REQUEST_PICK);
            }
        });
        return list;
    }

    // Groups the media store's images by folder, newest image first; returns all of them.
    private ArrayList<LocalMediaItem> loadAlbums() {
        ArrayList<LocalMediaItem> all = new ArrayList<LocalMediaItem>();
        mAlbums.clear();
        mAlbumPaths.clear();
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null)
            return all;
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows without a file path are skipped.
            if (path == null)
                continue;
            String uri = "file://" + path;
            all.add(new LocalMediaItem("", uri));
            String dir = new File(path).getParent();
            if (!mAlbumPaths.containsKey(dir))
                mAlbumPaths.put(dir, new ArrayList<String>());
            mAlbumPaths.get(dir).add(uri);
        }
        cursor.close();
        for (String dir : mAlbumPaths.keySet())
            mAlbums.add(new PhotoAlbumLVItem(dir, mAlbumPaths.get(dir).size(), mAlbumPaths.get(dir).get(0)));
        return all;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or foreign results are left alone; getActivity is checked because the fragment
        // may be detached when the result arrives.
        if (requestCode == REQUEST_PICK && resultCode != Activity.RESULT_CANCELED && getActivity() != null) {
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }
    }
}
