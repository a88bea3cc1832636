/*
 * Loads the full star list from NetworkApi into a grid and opens a star's tree screen on a tap.
 * getInstance hands out one shared instance. onCreate starts the request and shows a progress
 * dialog, which either listener or onDestroy dismisses. initView builds the adapter over the field
 * list. onResponse replaces that list and passes it to the adapter, and the click handler reads
 * the same field, so taps match what the adapter was last given. A result code of 100 from an
 * opened screen triggers a fresh load.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.activity.StarTreeActivity;
import com.jalnotix.android.prepare.adapter.StarListAdapter;
import com.jalnotix.android.prepare.bean.StarItemBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.util.ArrayList;
import java.util.List;

public class StarListFragment extends Fragment{
    private static StarListFragment mStarListFragment;
    private Context mContext;
    private GridView mGridView;
    private List<StarItemBean> mStarItemBeanList=new ArrayList<>();
    private ProgressDialog loading;
    private StarListAdapter starListAdapter;
    /**
     * One instance is shared by every caller until that instance is destroyed.
     */
    public static StarListFragment getInstance(){
        if (mStarListFragment==null){
            mStarListFragment=new StarListFragment();
        }
        return mStarListFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loading.dismiss();
        if (mStarListFragment == this) {
            mStarListFragment = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=getActivity();
        getData();
        // The dialog stays up until a reply, a failure or onDestroy dismisses it.
        loading=new ProgressDialog(mContext);
        loading.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View containView=View.inflate(mContext,R.layout.fragment_star_list,null);
        initView(containView);
        return containView;
    }

    private void initView(View containView){
        mGridView= (GridView) containView.findViewById(R.id.gv_star_list);
        starListAdapter=new StarListAdapter(mStarItemBeanList,mContext);
        mGridView.setAdapter(starListAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions inside the current list open a screen. With 5 items, positions 0
                // to 4 work and position 5 does nothing.
                if (position<mStarItemBeanList.size()){
                    Intent intent = new Intent(mContext, StarTreeActivity.class);
                    // The star's id and name travel under the keys StarId and StarName, and the
                    // launch uses request code 100.
                    intent.putExtra("StarId",mStarItemBeanList.get(position).id);
                    intent.putExtra("StarName",mStarItemBeanList.get(position).name);
                    startActivityForResult(intent,100);
                }
            }
        });
    }

    public void getData(){
        NetworkApi.getStarList(new Response.Listener<ArrayList<StarItemBean>>() {
            @Override
            public void onResponse(ArrayList<StarItemBean> response) {
                loading.dismiss();
                // A null reply keeps the old list. Any non-null list, even an empty one, replaces
                // it and is handed to the adapter.
                if (response!=null){
                    mStarItemBeanList=response;
                    starListAdapter.updataData(mStarItemBeanList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                loading.dismiss();
                // A fragment closed before the failure came has no resources for the message.
                if (isAdded()) {
                    ToastUtil.show(mContext,getString(R.string.network_over_time));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is tested here, so any launched screen that returns 100 reloads the
        // list, whatever the request code.
        if (resultCode==100) {
            getData();
        }
    }
}
