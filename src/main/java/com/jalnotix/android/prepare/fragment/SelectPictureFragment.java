/*
 * Shows a grid of the picture paths given in the arguments and lets the user pick some. On "next"
 * it routes the picks by mode. With a Scope argument it opens the picture info editor for that
 * scope, passing the scope's id, caption and the user id. In add mode it returns the picks to the
 * calling activity. Otherwise it opens the picture-and-text editor. Both editors are started for a
 * result under one request code, and when one reports finish, the fragment passes a finish flag,
 * plus any created Scope, back to its own caller and closes its activity.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.PictureEditInfoFragmentActivity;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.adapter.SelectPictureAdapter;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;

import java.util.ArrayList;

/**
 * 照片选择FragmentView
 * mAdapter           显示图片选择列表的adapter
 * dataList           用于处理图片url的arrayList
 * mContext           上下文变量
 */
public class SelectPictureFragment extends Fragment implements View.OnClickListener {
    private SelectPictureAdapter mAdapter;
    private String title;
    private ArrayList<String> dataList;
    private Context mContext;
    /**
     * Request code used for both editors; onActivityResult acts only on this code.
     */
    private final int Request_Media_Add = 100;

    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private long mMyUserId;
    private ScopeBase mScopeBase;

    /**
     * Read from "is_add"; checked only when no Scope was passed.
     */
    private boolean isAddPicture = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Without arguments, dataList stays null and onCreateView wires nothing, leaving a bare
        // layout.
        if (getArguments() != null) {
            dataList = getArguments().getStringArrayList("pathUriArray");
            title = getArguments().getString("title");
            isAddPicture = getArguments().getBoolean("is_add", false);
            mScopeBase = (ScopeBase) getArguments().getSerializable("Scope");
        }

        // The preference singleton is initialized with the activity context if needed, before the
        // user id is read for the scope branch.
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        if (mScopeUserSharedPreference != null) {
            mMyUserId = mScopeUserSharedPreference.getUserId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_media_layout, null);
        if (dataList != null) {
            GridView itemGridView = (GridView) view.findViewById(R.id.gv_media);
            mAdapter = new SelectPictureAdapter(mContext, dataList);
            itemGridView.setAdapter(mAdapter);
            // The adapter also handles taps on grid items and tracks the picks that getSelectData
            // returns.
            itemGridView.setOnItemClickListener(mAdapter);
            view.findViewById(R.id.iv_back).setOnClickListener(this);
            view.findViewById(R.id.tv_cancel).setOnClickListener(this);
            view.findViewById(R.id.tv_next).setOnClickListener(this);
            ((TextView)view.findViewById(R.id.tv_title)).setText(title);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_cancel:
                getActivity().finish();
                break;
            case R.id.tv_next:
                // With nothing selected, "next" does nothing.
                if(mAdapter.getSelectData().size() != 0){
                    // A passed Scope takes priority over the add-mode flag.
                    if(mScopeBase==null){
                        if (isAddPicture) {
                            Intent mAddedIntent = new Intent();
                            mAddedIntent.putExtra("pic_files", mAdapter.getSelectData());
                            mAddedIntent.putExtra("finish", true);
                            getActivity().setResult(Activity.RESULT_OK, mAddedIntent);
                            getActivity().finish();
                        } else {
                            Intent mIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
                            mIntent.putExtra("pic_files", mAdapter.getSelectData());
                            startActivityForResult(mIntent,Request_Media_Add);
                        }
                    }else{
                        Intent mIntent = new Intent(getActivity(), PictureEditInfoFragmentActivity.class);
                        mIntent.putExtra("ScopeId", mScopeBase.getId());
                        mIntent.putExtra("ScopeName", mScopeBase.getCaption());
                        mIntent.putExtra("UserId", mMyUserId);
                        mIntent.putExtra("pic_files", mAdapter.getSelectData());
                        startActivityForResult(mIntent, Request_Media_Add);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case Request_Media_Add:
                // If there is no result data, or no finish=true, the picker stays open; the result
                // code is not checked.
                if(data != null){
                    boolean over = data.getBooleanExtra("finish",false);
                    if(over){
                        //返回创建的Scope
                        Scope scope = (Scope) data.getSerializableExtra("create_scope");
                        Intent mIntent = new Intent();
                        // "CreateScope" and "Scope" are added only when the editor returned a
                        // created scope, while finish=true is always sent.
                        if(scope!=null){
                            mIntent.putExtra("CreateScope",0);
                            mIntent.putExtra("Scope", scope);
                        }
                        mIntent.putExtra("finish", true);
                        getActivity().setResult(Activity.RESULT_OK,mIntent);
                        getActivity().finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
