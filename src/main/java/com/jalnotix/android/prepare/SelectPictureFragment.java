/*
 * Shows a grid of candidate pictures, lets the user choose some, then opens
 * PictureEditInfoFragmentActivity with the chosen paths, the scope and the user id. onCreate reads
 * the arguments (path list, title and Scope). onCreateView wires the grid and the back, cancel and
 * next buttons only when a path list came in. When the edit screen reports back with a finish
 * flag, the result is passed on to whoever started the host activity and the host is closed.
 */
package com.jalnotix.android.prepare;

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
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;

import java.util.ArrayList;

public class SelectPictureFragment extends Fragment implements View.OnClickListener{
    /****上下文***/
    private Context mContext;
    /****标题****/
    private String title;
    /****图片适配器****/
    private SelectPictureAdapter mAdapter;
    /****数据****/
    private ArrayList<String> dataList;
    /***Scope 信息***/
    private ScopeBase mScopeBase;
    /*****照片上传成功****/
    private final int Request_Media_Add = 100;
    /***Scope首选项****/
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    /***个人信息Id***/
    private long mMyUserId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            dataList = getArguments().getStringArrayList("pathUriArray");
            title = getArguments().getString("title");
            mScopeBase = (ScopeBase) getArguments().getSerializable("Scope");
        }
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The shared-preference singleton is initialised with this fragment's context when it is
        // not yet initialised, before the user id is read from it.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        if(mScopeUserSharedPreference != null){
            mMyUserId = mScopeUserSharedPreference.getUserId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_media_layout, null);
        // With no path list, the layout is returned with no adapter or click listeners, so onClick
        // never runs and mAdapter stays null.
        if(dataList != null){
            //查看取消、下一步
            GridView itemGridView = (GridView) view.findViewById(R.id.gv_media);
            mAdapter = new SelectPictureAdapter(mContext ,dataList);
            itemGridView.setAdapter(mAdapter);
            itemGridView.setOnItemClickListener(mAdapter);
            view.findViewById(R.id.iv_back).setOnClickListener(this);
            view.findViewById(R.id.tv_cancel).setOnClickListener(this);
            view.findViewById(R.id.tv_next).setOnClickListener(this);
            TextView itemTitle = (TextView) view.findViewById(R.id.tv_title);
            itemTitle.setText(title);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //取消
            case R.id.iv_back:
            case R.id.tv_cancel:
                getActivity().finish();
                break;
            //下一步
            case R.id.tv_next:
                // Next does nothing until at least one picture is chosen. mAdapter is non-null
                // here because this listener is set only when the adapter is built.
                if(mAdapter.getSelectData().size() != 0){
                    /*******界面跳转********/
                    Intent uploadIntent = new Intent(getActivity(), PictureEditInfoFragmentActivity.class);
                    // The scope id and name are sent only when a Scope argument was given; the
                    // user id and the selected paths are always sent.
                    if(mScopeBase != null){
                        uploadIntent.putExtra("ScopeId", mScopeBase.getId());
                        uploadIntent.putExtra("ScopeName", mScopeBase.getCaption());
                    }
                    uploadIntent.putExtra("UserId" ,mMyUserId);
                    uploadIntent.putExtra("pic_files" ,mAdapter.getSelectData());
                    startActivityForResult(uploadIntent ,Request_Media_Add);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; only the data's finish flag decides whether to close.
        switch (requestCode){
            case Request_Media_Add:
                if(data != null){
                    // A missing intent or a false finish flag leaves this screen open for further
                    // choices.
                    if(data.getBooleanExtra("finish" ,false)){
                        Intent intent = new Intent();

                        Scope returnScope = (Scope) data.getSerializableExtra("create_scope");
                        if (returnScope != null) {
                            // A scope created on the edit screen is forwarded under Scope, with
                            // CreateScope set to 0, alongside finish.
                            intent.putExtra("CreateScope", 0);
                            intent.putExtra("Scope", returnScope);
                        }

                        intent.putExtra("finish", true);

                        getActivity().setResult(Activity.RESULT_OK, intent);

                        getActivity().finish();
                    }
                }
                break;
        }
    }
}
