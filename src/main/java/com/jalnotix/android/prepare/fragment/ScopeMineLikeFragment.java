/*
 * Shows the users from a serialized list in the arguments, one per row; tapping a row opens that
 * user's MeActivity. When the list is empty, a "no like" text is shown instead. updateListData
 * later replaces the list's contents in place and builds the adapter if the first view did not
 * create one.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.prepare.adapter.ScopeMineListViewAdapter;
import com.jalnotix.android.prepare.view.ShowAllListView;
import com.jalnotix.shared.dto.UserItem;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineLikeFragment extends Fragment {

  private List<UserItem> likedList;
  private ShowAllListView likedListView;
  private ScopeMineListViewAdapter scopeMineListViewAdapter;
  private Context mContext;
  private TextView noLike;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getActivity();

    Bundle bundle = getArguments();

    if (bundle != null) {
      // The cast is unchecked. If the bundle lacks this key, the result is null, and the null
      // check below replaces it with an empty list.
      likedList = (List<UserItem>) bundle.getSerializable("LikedList");
    }

    if (likedList == null) {
      likedList = new ArrayList<>();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = View.inflate(getContext(), R.layout.fragment_scope_mine_like, null);
    likedListView = (ShowAllListView) view.findViewById(R.id.lv_liked);
    noLike = (TextView) view.findViewById(R.id.tv_no_like);

    // The adapter and click listener are set up only for a non-empty list. updateListData creates
    // them later if data arrives afterwards.
    if (likedList.size() > 0) {
      noLike.setVisibility(View.GONE);
      scopeMineListViewAdapter = new ScopeMineListViewAdapter(getContext(), likedList);
      likedListView.setAdapter(scopeMineListViewAdapter);
      likedListView.setOnItemClickListener(mItemClickListener);
    } else {
      noLike.setVisibility(View.VISIBLE);
    }


    return view;
  }

  private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Intent mAvatarIntent = new Intent(mContext, MeActivity.class);
      // The row position indexes likedList directly, and the user's id is passed under the
      // "UserId" extra.
      mAvatarIntent.putExtra("UserId", likedList.get(position).getId());
      mContext.startActivity(mAvatarIntent);
    }
  };

  public void updateListData(ArrayList<UserItem> dataList) {
    if (dataList == null) return;

    // The list object the adapter holds is cleared and refilled in place, so notifyDataSetChanged
    // sees the new data.
    likedList.clear();
    likedList.addAll(dataList);
    // The adapter only exists if the list was non-empty when the view was created
    if (scopeMineListViewAdapter == null) {
      // Before onCreateView there is no list view to bind. The data stays in likedList, and
      // onCreateView shows it when the view is created.
      if (likedListView == null) return;
      scopeMineListViewAdapter = new ScopeMineListViewAdapter(getContext(), likedList);
      likedListView.setAdapter(scopeMineListViewAdapter);
      likedListView.setOnItemClickListener(mItemClickListener);
    } else {
      scopeMineListViewAdapter.notifyDataSetChanged();
    }
    noLike.setVisibility(likedList.size() > 0 ? View.GONE : View.VISIBLE);
  }

}
