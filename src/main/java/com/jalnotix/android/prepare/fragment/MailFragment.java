/*
 * Lists GoBuyBean entries fetched through NetworkApi and offers a photo button. onCreate starts
 * the fetch, onCreateView builds the list over mGoBuyBeens, and getData swaps in each non-null
 * response. Tapping a row builds a Scope from the entry and opens ScopeMineActivity with the
 * Is_From_Mail flag set. The photo button opens a bottom dialog that starts either the camera or
 * the picture chooser for a result. One instance is cached in a static field, and onDestroy clears
 * it.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.prepare.activity.MailChoosePictureActivity;
import com.jalnotix.android.prepare.adapter.MailAdapter;
import com.jalnotix.android.prepare.bean.GoBuyBean;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.FeatureItemType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeConstants;

import java.util.ArrayList;

public class MailFragment extends Fragment implements View.OnClickListener {

    /**
     * Cache behind getNewInstace. It keeps the fragment, and with it its Context, until onDestroy
     * clears the field.
     */
    private static MailFragment mMailFragment;
    private Context mContext;
    private ListView mailContain;
    /**
     * The adapter and the row click handler both read this list. getData replaces the reference,
     * so positions index into the list last passed to the adapter.
     */
    private ArrayList<GoBuyBean> mGoBuyBeens = new ArrayList<>();
    private ImageView mailChoosePhoto;
    private MailAdapter mailAdapter;

    /**
     * Once created, the same instance is returned on every call until that instance is destroyed.
     */
    public static MailFragment getNewInstace() {
        if(mMailFragment == null) {
            mMailFragment = new MailFragment();
        }
        return mMailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        // The fetch starts before onCreateView creates mailAdapter, which the response callback
        // refreshes.
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view  = View.inflate(mContext, R.layout.fragment_mail, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mailChoosePhoto = (ImageView) view.findViewById(R.id.iv_choose_photo);
        mailChoosePhoto.setOnClickListener(this);

        mailContain = (ListView) view.findViewById(R.id.lv_mail);
        mailAdapter = new MailAdapter(mContext, mGoBuyBeens);
        mailContain.setAdapter(mailAdapter);
        mailContain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a Scope that carries the tapped entry's id, caption, cover and content
                // type into ScopeMineActivity.
                Scope scope = new Scope();
                scope.setId(mGoBuyBeens.get(position).id);
                scope.setCaption(mGoBuyBeens.get(position).caption);
                scope.setCoverImage(mGoBuyBeens.get(position).cover);
                // Only an exact match with FeatureItemType.MIXED's name gives "MIXED", and every
                // other type string becomes "PHOTO". A null type throws NullPointerException here.
                scope.contentType = mGoBuyBeens.get(position).type.equals(FeatureItemType.MIXED.name()) ? "MIXED" : "PHOTO";

                UmengClickUtils.mainItemClick(mContext,scope.getId());
                Intent intent = new Intent(mContext, ScopeMineActivity.class);
                intent.putExtra("Scope", scope);
                intent.putExtra("ScopeId", scope.getId());
                // A null caption is sent as an empty string, so ScopeName is never null, though
                // the Scope's own caption can still be null.
                intent.putExtra("ScopeName", mGoBuyBeens.get(position).caption==null ? "" : mGoBuyBeens.get(position).caption);
                // The camera intent below sets the same Is_From_Mail flag.
                intent.putExtra("Is_From_Mail", true);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * A non-null response replaces the list and refreshes the adapter. A null response or a
     * network error leaves the current rows as they are, and errors produce no message.
     */
    public void getData() {
        NetworkApi.getGoBuyList(new Response.Listener<ArrayList<GoBuyBean>>() {
            @Override
            public void onResponse(ArrayList<GoBuyBean> response) {
                if(response != null) {
                    mGoBuyBeens = response;
                    mailAdapter.setNewData(mGoBuyBeens);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only iv_choose_photo is handled here; any other id reaches default and does nothing.
        switch (v.getId()) {
            case R.id.iv_choose_photo:
                // Reuses the avatar-change layout, whose two positive actions serve as camera and
                // camera roll.
                final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View view = View.inflate(mContext, R.layout.dialog_me_change_avatar, null);
                TextView camera = (TextView) view.findViewById(R.id.dialog_common_postive_action);
                TextView cameraRoll = (TextView) view.findViewById(R.id.dialog_common_postive_action1);
                TextView cancel = (TextView) view.findViewById(R.id.dialog_common_negative_action);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, CameraFragmentActivity.class);
                        intent.putExtra("Is_From_Mail", true);
                        // Started from the fragment, so the result is delivered to this fragment's
                        // onActivityResult. Request code Mail_Tack_Picture marks the camera and 1001 the
                        // gallery picker.
                        startActivityForResult(intent, ScopeConstants.Mail_Tack_Picture);
                        dialog.dismiss();
                    }
                });
                cameraRoll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, MailChoosePictureActivity.class);
                        startActivityForResult(intent, 1001);
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Full width, content height and bottom centre, with the attributes and a
                // transparent background applied after show().
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                dialog.show();

                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check leaves the field alone when it holds null or a different instance.
        if (mMailFragment == this) {
            mMailFragment = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
