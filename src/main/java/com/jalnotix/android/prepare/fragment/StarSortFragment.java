/*
 * Loads the star ranking from NetworkApi into a grid and opens a star's tree screen on a tap.
 * getInstance hands out one shared instance. onCreate shows a progress dialog and then starts the
 * request; either listener or onDestroy dismisses the dialog. The adapter built in initView and
 * the click handler both read the field list, which each non-null reply replaces. Coming back from
 * a screen started with request code 100 reloads the ranking.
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
import com.jalnotix.android.prepare.adapter.StarSortAdapter;
import com.jalnotix.android.prepare.bean.StarItemBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.util.ArrayList;
import java.util.List;

public class StarSortFragment extends Fragment{
    private static StarSortFragment mStarSortFragment;
    private Context mContext;
    private GridView mGridView;
    private List<StarItemBean> mStarItemBeanList=new ArrayList<>();
    private StarSortAdapter starSortAdapter;
    private ProgressDialog progressDialog;
    /**
     * One instance is shared by every caller until that instance is destroyed.
     */
    public static StarSortFragment getInstance(){
        if (mStarSortFragment==null){
            mStarSortFragment=new StarSortFragment();
        }
        return mStarSortFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        if (mStarSortFragment == this) {
            mStarSortFragment = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=getActivity();
        // The dialog is shown before the request starts, so it already exists when either listener
        // dismisses it.
        progressDialog=new ProgressDialog(mContext);
        progressDialog.show();
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View containView=View.inflate(mContext,R.layout.fragment_star_sort,null);
        initView(containView);
        return containView;
    }

    private void initView(View containView){
        mGridView= (GridView) containView.findViewById(R.id.gv_star_sort);
        starSortAdapter=new StarSortAdapter(mStarItemBeanList,mContext);
        mGridView.setAdapter(starSortAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, StarTreeActivity.class);
                intent.putExtra("StarId",mStarItemBeanList.get(position).id);
                intent.putExtra("StarName",mStarItemBeanList.get(position).name);
                startActivityForResult(intent,100);            }
        });
    }

    public void getData(){
        NetworkApi.getStarRankList(new Response.Listener<ArrayList<StarItemBean>>() {
            @Override
            public void onResponse(ArrayList<StarItemBean> response) {
                progressDialog.dismiss();
                // A null reply leaves the old ranking in place. Any non-null list, even an empty
                // one, replaces it.
                if (response!=null){
                    mStarItemBeanList=response;
                    starSortAdapter.updateData(mStarItemBeanList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                // A fragment closed before the failure came has no resources for the message.
                if (isAdded()) {
                    ToastUtil.show(mContext,getString(R.string.network_over_time));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check is on request code 100, so returning from the tree screen reloads the ranking
        // whatever result code it sets.
        if (requestCode==100) {
            getData();
        }
    }
}
