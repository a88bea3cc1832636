/*
 * Shows images in a three-column grid through ShowMediaRecyclerAdapter, which onCreateView builds
 * from mPhotoList. updateList replaces that list's contents and refreshes the adapter once it
 * exists. The click listener opens SingleMediaActivity at the tapped photo and passes the whole
 * list.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.shared.dto.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class MainPictureFragment extends Fragment {

    private Context mContext;
    /**
     * One list instance for the fragment's whole life; updateList refills it in place rather than
     * replacing it.
     */
    private ArrayList<ImageInfo> mPhotoList = new ArrayList<>();
    private ShowMediaRecyclerAdapter mPhotoAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Log.i("mylog", "picture create");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("mylog", "picture view create");
        // Inflated with a null parent, so the root's layout_* attributes are not applied against
        // the container.
        View photoLayout = inflater.inflate(R.layout.layout_home_photo, null);
        RecyclerView mPhotoView = (RecyclerView) photoLayout.findViewById(R.id.gv_home_photos);
        mPhotoAdapter = new ShowMediaRecyclerAdapter(mContext, mPhotoList);

        // Three columns per row; for example, seven photos fill three rows, with one photo in the
        // last row.
        mPhotoView.setLayoutManager(new GridLayoutManager(mContext, 3));
        mPhotoView.setAdapter(mPhotoAdapter);

        return photoLayout;
    }

    public void updateList(List<ImageInfo> dataList){
        Log.i("mylog", "picture list add");
        // Data arriving before onCreateView has created the adapter is kept in the list and shown
        // once the adapter is built.
        if (dataList != null) {
            // A null argument keeps the current photos, while an empty list clears them.
            mPhotoList.clear();
            mPhotoList.addAll(dataList);
            if (mPhotoAdapter != null) {
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Calls homePhotoClick first, then opens the viewer with the tapped photo's id, its position
     * as the start index and the full list. The position must index mPhotoList.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UmengClickUtils.homePhotoClick(mContext);
            ImageInfo itemInfo = mPhotoList.get(position);
            Intent intent = new Intent(view.getContext(), SingleMediaActivity.class);
            intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
            intent.putExtra("MediaSearchId", itemInfo.getId());
            intent.putExtra("Position", position);
            // mPhotoList is an ArrayList, so it is sent through the Serializable putExtra
            // overload.
            intent.putExtra("MediaDetailsSerialized", mPhotoList);
            startActivity(intent);
        }
    };
}
