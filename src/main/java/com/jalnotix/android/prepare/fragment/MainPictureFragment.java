/*
 * Shows ImageInfo entries in a three-column grid through ShowMediaRecyclerAdapter, filled from
 * outside through updateList. onCreateView builds the adapter over mPhotoList, which updateList
 * refills in place. A click listener also logs the tap and opens SingleMediaActivity in feed mode
 * at the tapped photo, passing the whole list.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.prepare.adapter.ShowMediaRecyclerAdapter;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class MainPictureFragment extends Fragment {

    private Context mContext;

    /**
     * This is the adapter's data object, so updateList edits it in place instead of replacing it.
     */
    private ArrayList<ImageInfo> mPhotoList = new ArrayList<ImageInfo>();
    private ShowMediaRecyclerAdapter mPhotoAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View photoLayout = inflater.inflate(R.layout.layout_home_photo, null);

        RecyclerView mPhotoView = (RecyclerView) photoLayout.findViewById(R.id.gv_home_photos);
        mPhotoAdapter = new ShowMediaRecyclerAdapter(mContext, mPhotoList);
        mPhotoView.setLayoutManager(new GridLayoutManager(mContext, 3));
        mPhotoView.setAdapter(mPhotoAdapter);

        return photoLayout;
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UmengClickUtils.homePhotoClick(mContext);
            ImageInfo itemInfo = mPhotoList.get(position);
            Intent intent = new Intent(view.getContext(), SingleMediaActivity.class);
            // Passes the tapped id, its index and the full ArrayList as a Serializable extra. For
            // example, tapping the fifth of 12 photos sends Position 4 with all 12 entries.
            intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
            intent.putExtra("MediaSearchId", itemInfo.getId());
            intent.putExtra("Position", position);
            intent.putExtra("MediaDetailsSerialized", mPhotoList);
            startActivity(intent);
        }
    };

    public void updateList(List<ImageInfo> dataList) {
        // Data that arrives before onCreateView is dropped here, because nothing is copied while
        // mPhotoAdapter is null.
        if(dataList != null && mPhotoAdapter != null) {
            mPhotoList.clear();
            mPhotoList.addAll(dataList);

            if(mPhotoAdapter != null) {
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
    }
}
