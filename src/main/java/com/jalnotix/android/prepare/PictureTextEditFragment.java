/*
 * Edits a post made of ordered picture and text items and publishes it as a new scope, or updates
 * an existing one. onCreate reads the arguments and picks one of three modes: new local paths,
 * ImageInfo entries from a scope change, or an existing ScopeImageList. onCreateView builds the
 * adapter for that mode and adds a header holding the cover and title. Item clicks, through
 * mAddListener, first store currentPosition and then start a child activity with a request code.
 * onActivityResult applies the returned data to the adapter at that stored position. Publishing
 * runs an AsyncTask off the UI thread that uploads local files, calls PantoOperations and finishes
 * the activity with a result intent.
 */
package com.jalnotix.android.prepare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.customview.cardview.AspectRatioCardView;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.TextImage;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One onClick handles the buttons of the main layout, the header and the footer, dispatching on
 * view id.
 */
public class PictureTextEditFragment extends Fragment implements View.OnClickListener {
    private PictureTextEditAdapter mAdapter;
    private Context mContext;
    private ScopeImageList mScopeImageList;
    private String scopeTitle;
    /**
     * Item index that the next onActivityResult applies to; it starts at -1 and is overwritten by
     * every mAddListener callback before its activity starts.
     */
    private int currentPosition = -1;
    private TextView mTitleTv;
    private LinearLayout mEmptyTitleLayout;
    private ImageView coverView;
    /**
     * Holds either an http URL or a local file path; publishTextImage checks for the "http" prefix
     * to decide whether the cover must be uploaded first.
     */
    private String coverPath;
    private ImageLoader mImageLoader;
    private PantoOperations pantoOperations;
    private ArrayList<String> pathArray;
    private ArrayList<ImageInfo> dataArray;
    /**
     * Set only when a "dataList" argument is present; it decides which picker opens and which
     * result extra ("checked_path" or "pic_files") is read for added or changed pictures.
     */
    private boolean isFromScopeChange = false;
    private ProgressDialog progressDialog;
    /**
     * Maps a thumbnail URL to its ImageInfo, so getTextImages can rebuild URL items with their
     * original info; it stays null for plain local paths, and then URL items are skipped.
     */
    private Map<String, ImageInfo> imageUrlInfoMap;
    /**
     * Thumbnail URLs of dataArray, in order, offered as the choices in ChoosePictureActivity;
     * filled only in scope-change mode.
     */
    private ArrayList<String> pathUrlArray;

    /**
     * Request codes for startActivityForResult; code 100 is also the result code this fragment
     * sets when cancelling or after a successful create.
     */
    private final int Request_Code_Change_Text = 100;
    private final int Request_Code_Title = 101;
    private final int Request_Code_Add_Picture = 102;
    private final int Request_Code_Change_Cover = 103;
    private final int Request_Code_Change_Item_Picture = 104;
    private final int Request_Code_Add_Text = 105;
    /**
     * Passed to each upload call; it is -1 when the "UserId" argument is missing and stays 0 when
     * there are no arguments at all.
     */
    private long userId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        try {
            // If the connection lookup throws, the exception is only printed and pantoOperations
            // stays null.
            pantoOperations = ((MainApplication) MainApplication.getContext()).getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            pathArray = mBundle.getStringArrayList("pic_files");
            dataArray = (ArrayList<ImageInfo>) mBundle.getSerializable("dataList");
            mScopeImageList = (ScopeImageList) mBundle.getSerializable("scope_info");
            // With none of the three arguments, the list starts as one item with an empty path;
            // coverPath then becomes "" and displayImage draws nothing.
            if (pathArray == null && dataArray == null && mScopeImageList == null) {
                pathArray = new ArrayList<>();
                pathArray.add("");
            } else if (dataArray != null) {
                isFromScopeChange = true;
                imageUrlInfoMap = new HashMap<>();
                pathUrlArray = new ArrayList<>();
                // Each thumbnail URL becomes both a map key and a picker choice; a repeated URL
                // keeps the last ImageInfo in the map but is listed twice.
                for (ImageInfo itemInfo : dataArray) {
                    imageUrlInfoMap.put(itemInfo.getThumbnail().getUrl(), itemInfo);
                    pathUrlArray.add(itemInfo.getThumbnail().getUrl());
                }
            } else if (mScopeImageList != null) {
                imageUrlInfoMap = new HashMap<>();
                // Images without a thumbnail get no key, so getTextImages later drops any URL item
                // it cannot find here.
                for (ImageInfo itemInfo : mScopeImageList.getImages()) {
                    if (itemInfo.getThumbnail() != null) {
                        imageUrlInfoMap.put(itemInfo.getThumbnail().getUrl(), itemInfo);
                    }
                }
            }
            userId = mBundle.getLong("UserId", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_text, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_publish).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.iv_preview).setOnClickListener(this);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);

        /* 设置Header*/
        View header = inflater.inflate(R.layout.layout_header_edit_picture_text, null);
        ((AspectRatioCardView) header.findViewById(R.id.view_card)).setBasedOnWidth();
        coverView = (ImageView) header.findViewById(R.id.iv_cover);
        mTitleTv = (TextView) header.findViewById(R.id.tv_title);
        mTitleTv.setOnClickListener(this);
        header.findViewById(R.id.iv_change_cover).setOnClickListener(this);
        mEmptyTitleLayout = (LinearLayout) header.findViewById(R.id.ll_empty_title);
        mEmptyTitleLayout.setOnClickListener(this);

        /* 设置Footer*/
        View footer = inflater.inflate(R.layout.layout_footer_edit_picture_text, null);
        footer.findViewById(R.id.iv_add_picture).setOnClickListener(this);
        // Sources are tried in order: a non-empty pathArray, then dataArray, then the existing
        // scope; the first item becomes the default cover.
        if (pathArray != null && pathArray.size() > 0) {
            coverPath = pathArray.get(0);
            mAdapter = new PictureTextEditAdapter(mContext, pathArray);
        } else if (dataArray != null) {
            if (dataArray.get(0).getThumbnail() != null)
                coverPath = dataArray.get(0).getThumbnail().getUrl();
            mAdapter = new PictureTextEditAdapter(mContext, dataArray, true);
        } else if (mScopeImageList != null) {
            // Existing-scope mode shows the delete button and the saved caption, and uses the
            // scope's saved cover instead of the first image.
            view.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
            mEmptyTitleLayout.setVisibility(View.GONE);
            mTitleTv.setVisibility(View.VISIBLE);
            scopeTitle = mScopeImageList.getScope().getCaption();
            coverPath = mScopeImageList.getScope().getCoverImage();
            mTitleTv.setText(scopeTitle);
            mAdapter = new PictureTextEditAdapter(mContext, (ArrayList<ImageInfo>) mScopeImageList.getImages(), false);
        }
        displayImage(coverPath, coverView);
        // The listener must be attached before the list is shown, because every item action goes
        // through it to set currentPosition.
        mAdapter.setAddItemListener(mAddListener);
        ListView contentLv = (ListView) view.findViewById(R.id.lv_picture);
        contentLv.addHeaderView(header);
        contentLv.setAdapter(mAdapter);
        return view;

    }

    /**
     * Preview needs a title; it passes the adapter items, title and cover to
     * PictureTextShowActivity and expects no result back.
     */
    public void turnToPreview() {
        if (mAdapter != null) {
            if (TextUtils.isEmpty(scopeTitle)) {
                Toast.makeText(mContext, R.string.please_set_title, Toast.LENGTH_SHORT).show();
            } else {
                Intent mIntent = new Intent(mContext, PictureTextShowActivity.class);
                mIntent.putExtra("title", scopeTitle);
                mIntent.putExtra("image_list", mAdapter.getItems());
                mIntent.putExtra("cover_path", coverPath);
                startActivity(mIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // After confirmation, the activity finishes with result code 100 and "finish"=true;
            // iv_back below finishes without setting any result.
            case R.id.tv_cancel:
                new AlertDialog.Builder(mContext).setMessage(R.string.cancel_to_edit).setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent finishIntent = new Intent();
                        finishIntent.putExtra("finish", true);
                        getActivity().setResult(Request_Code_Change_Text, finishIntent);
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
                break;
            case R.id.tv_title:
            case R.id.ll_empty_title:
                // Title and placeholder both open the text editor with the current title, capped
                // at 30 characters by "limit_count".
                Intent mIntent = new Intent(mContext, EditTextActivity.class);
                mIntent.putExtra("content", scopeTitle);
                mIntent.putExtra("limit_count", 30);
                startActivityForResult(mIntent, Request_Code_Title);
                break;
            case R.id.iv_back:
                new AlertDialog.Builder(mContext).setMessage(R.string.cancel_to_edit).setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
                break;
            case R.id.iv_delete:
                showDeleteDialog(v);
                break;
            case R.id.iv_preview:
                turnToPreview();
                break;
            // A title is required; the progress dialog shown here is dismissed in the task's
            // onPostExecute, and the existing scope decides between update and create.
            case R.id.tv_publish:
                if (TextUtils.isEmpty(scopeTitle)) {
                    Toast.makeText(mContext, R.string.please_set_title, Toast.LENGTH_SHORT).show();
                } else {
                    showProgressDialog(getString(R.string.release_ing));
                    if (mScopeImageList == null) {
                        new CreateTextImageTask().execute();
                    } else {
                        new UpdateScopeInfoTask().execute();
                    }
                }
                break;
            case R.id.iv_add_picture:
                // In scope-change mode, the footer reuses the adapter's add path at the last
                // stored position instead of opening the media picker.
                if (isFromScopeChange) {
                    mAddListener.addPictureClick(currentPosition);
                    break;
                }
                Intent addPictureIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                addPictureIntent.putExtra("is_add", true);
                startActivityForResult(addPictureIntent, Request_Code_Add_Picture);
                break;
            case R.id.iv_change_cover:
                if (mAdapter != null) {
                    // The cover is picked from every current adapter path; the choice comes back
                    // as one string in "checked_path".
                    Intent changeCoverIntent = new Intent(mContext, ChoosePictureActivity.class);
                    changeCoverIntent.putStringArrayListExtra("path_array", mAdapter.getPaths());
                    startActivityForResult(changeCoverIntent, Request_Code_Change_Cover);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs inside CreateTextImageTask.doInBackground, so the upload below blocks only the worker
     * thread. Cover rule: an http cover is kept as is, a local path is uploaded, and an empty
     * upload result leaves the scope without a cover.
     */
    private Scope publishTextImage() {
        Scope createScope = new Scope();
        createScope.contentType = "MIXED";
        createScope.setCaption(mTitleTv.getText().toString());
        if (!TextUtils.isEmpty(coverPath))
            if (coverPath.startsWith("http")) {
                createScope.setCoverImage(coverPath);
            } else {
                String coverUrl = QiniuUtils.getInstance(pantoOperations).uploadImage(userId, coverPath);
                if (!TextUtils.isEmpty(coverUrl)) {
                    createScope.setCoverImage(coverUrl);
                }
            }
        createScope.imageList = getTextImages();
        return createScope;
    }

    /**
     * Walks the adapter items in order and passes each index i as the position. Empty path gives a
     * text-only entry, a known http URL reuses its ImageInfo, and anything else is uploaded. Null
     * results are dropped while the others keep their original index, so [text, local file,
     * unknown URL] yields entries for positions 0 and 1 only.
     */
    @NonNull
    private ArrayList<TextImage> getTextImages() {
        QiniuUtils utils = QiniuUtils.getInstance(pantoOperations);
        ArrayList<TextImage> textImages = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItems().size(); i++) {
            PictureTextEditAdapter.ItemModel itemModel = mAdapter.getItems().get(i);
            if (TextUtils.isEmpty(itemModel.path)) {
                TextImage itemTextImage = utils.getTextImage(itemModel, i, null);
                if (itemTextImage != null)
                    textImages.add(itemTextImage);
            } else if (itemModel.path.startsWith("http")) {
                if (imageUrlInfoMap != null && imageUrlInfoMap.containsKey(itemModel.path)) {
                    TextImage itemTextImage = utils.getTextImage(itemModel, i, imageUrlInfoMap.get(itemModel.path));
                    if (itemTextImage != null)
                        textImages.add(itemTextImage);
                }
            } else {
                TextImage itemTextImage = utils.uploadImage(userId, i, itemModel);
                if (itemTextImage != null)
                    textImages.add(itemTextImage);
            }
        }
        return textImages;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never checked; any non-null data intent is applied to the item at
        // currentPosition.
        switch (requestCode) {
            case Request_Code_Change_Text:
                if (data != null) {
                    PictureTextEditAdapter.ItemModel itemModel = (PictureTextEditAdapter.ItemModel) data.getSerializableExtra("itemModel");
                    mAdapter.updateItemText(currentPosition, itemModel);
                }
                break;
            case Request_Code_Title:
                if (data != null) {
                    // An empty returned title brings back the placeholder layout, so publish and
                    // preview are refused again until a title is set.
                    scopeTitle = data.getStringExtra("content");
                    mTitleTv.setText(scopeTitle);
                    if (TextUtils.isEmpty(scopeTitle)) {
                        mTitleTv.setVisibility(View.GONE);
                        mEmptyTitleLayout.setVisibility(View.VISIBLE);
                    } else {
                        mTitleTv.setVisibility(View.VISIBLE);
                        mEmptyTitleLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case Request_Code_Add_Picture:
                if (data != null) {
                    ArrayList<String> addedPath;
                    // ChoosePictureActivity and the media picker return the chosen paths under
                    // different keys, so the key follows the mode.
                    if (isFromScopeChange)
                        addedPath = data.getStringArrayListExtra("checked_path");
                    else
                        addedPath = data.getStringArrayListExtra("pic_files");
                    if (addedPath != null)
                        mAdapter.addPaths(currentPosition, addedPath);
                }
                break;
            case Request_Code_Change_Cover:
                if (data != null) {
                    String changeCover = data.getStringExtra("checked_path");
                    if (!TextUtils.isEmpty(changeCover)) {
                        coverPath = changeCover;
                        displayImage(coverPath, coverView);
                    }
                }
                break;
            case Request_Code_Change_Item_Picture:
                if (data != null) {
                    // Scope-change mode returns a single path string; the media picker returns a
                    // list, and it was asked for at most one, so only the first entry is used.
                    if (isFromScopeChange) {
                        mAdapter.updateItemImagePath(currentPosition, data.getStringExtra("checked_path"));
                    } else {
                        ArrayList<String> choosePath = data.getStringArrayListExtra("pic_files");
                        if (choosePath != null && choosePath.size() > 0) {
                            mAdapter.updateItemImagePath(currentPosition, choosePath.get(0));
                        }
                    }

                }
                break;
            case Request_Code_Add_Text:
                if (data != null) {
                    PictureTextEditAdapter.ItemModel itemModel = (PictureTextEditAdapter.ItemModel) data.getSerializableExtra("itemModel");
                    // Inserts the new text item relative to the position stored by addTextClick.
                    mAdapter.addItemText(currentPosition, itemModel);
                }
                break;
        }
    }


    /**
     * The delete button is only made visible in existing-scope mode, so mScopeImageList is set
     * whenever this dialog can be opened.
     */
    private void showDeleteDialog(View v) {
        final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
        TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
        TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new DeleteScopeTask().execute(mScopeImageList.getScope().getId());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Copies the window attributes, widens them to full width and anchors them at the bottom;
        // they are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void displayImage(String path, ImageView view) {
        if (!TextUtils.isEmpty(path))
            mImageLoader.displayImage(path, view);
    }

    /**
     * Any exception leaves the result null, which counts as failure; only true finishes the
     * activity with RESULT_OK, "DeleteScope"=0 and the scope id, and failure shows nothing.
     */
    private class DeleteScopeTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean b = null;
            try {
                b = pantoOperations.deleteScope(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result.equals(true)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("DeleteScope", 0);
                resultIntent.putExtra("ScopeId", mScopeImageList.getScope().getId());
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        }
    }

    /**
     * Uploads and the create call both run off the UI thread; any exception returns null, and the
     * post-step treats null like a non-OK result.
     */
    private class CreateTextImageTask extends AsyncTask<Void, Void, ScopeResponse> {

        @Override
        protected ScopeResponse doInBackground(Void... params) {

            Scope scope = publishTextImage();

            try {
                return pantoOperations.createScope(scope);
            } catch (PantoClientException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ScopeResponse scopeResponse) {
            // If the fragment lost its activity while the task ran, nothing is done, not even
            // dismissing the progress dialog.
            if (getActivity() != null) {
                dismissProgressDialog();
                if (scopeResponse == null || scopeResponse.getResult() != PantoErrorCode.OK) {
                    Toast.makeText(getActivity(), getString(R.string.release_failed), Toast.LENGTH_SHORT).show();

                } else {
                    UmengClickUtils.publishTextSuccess(mContext);
                    Toast.makeText(getActivity(), getString(R.string.release_success), Toast.LENGTH_SHORT).show();
                    Scope scope = scopeResponse.getScope();
                    // ScopeMineActivity opens only when the response carries a scope, but the
                    // finish result is always set and "create_scope" may be null.
                    if(scope != null) {
                        Intent scopeMineIntent = new Intent(mContext, ScopeMineActivity.class);
                        scopeMineIntent.putExtra("Scope", scope);
                        scopeMineIntent.putExtra("ScopeId", scope.getId());
                        startActivity(scopeMineIntent);
                    }
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("finish", true);
                    finishIntent.putExtra("create_scope", scope);
                    getActivity().setResult(Request_Code_Change_Text, finishIntent);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * One ProgressDialog is created lazily and then reused, with only its message changing on
     * later calls.
     */
    public void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Updates an existing scope: the caption and cover go up only when either one changed, and the
     * image list is always replaced. TextUtils.equals accepts a null cover on either side. The
     * cover is sent as coverPath holds it, with no upload step in this task.
     */
    private class UpdateScopeInfoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mScopeImageList == null || TextUtils.isEmpty(scopeTitle))
                return false;
            try {
                if (!scopeTitle.equals(mScopeImageList.getScope().getCaption()) || !TextUtils.equals(coverPath, mScopeImageList.getScope().getCoverImage())) {
                    mScopeImageList.getScope().setCaption(scopeTitle);
                    mScopeImageList.getScope().setCoverImage(coverPath);
                    pantoOperations.updateScope(mScopeImageList.getScope());
                }
                // The result of updateScope is ignored; success depends only on updateScopeImage,
                // and any exception returns false.
                return pantoOperations.updateScopeImage(mScopeImageList.getScope().getId(), getTextImages());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (getActivity() == null)
                return;
            dismissProgressDialog();
            if (aBoolean) {
                Intent mEditResult = new Intent();
                mEditResult.putExtra("have_update", true);
                // Result code 101 with "have_update"=true tells the caller to reload; the toast
                // uses mContext, which stays valid after finish().
                getActivity().setResult(101, mEditResult);
                getActivity().finish();
                Toast.makeText(mContext, R.string.update_scope_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.update_scope_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every callback stores position first, because onActivityResult reads currentPosition to
     * place or replace items. Scope-change mode picks from the existing thumbnail URLs, with
     * multiple choice for add and single for change; otherwise the media picker opens, limited to
     * one file when changing a picture.
     */
    private PictureTextEditAdapter.AddItemListener mAddListener  = new PictureTextEditAdapter.AddItemListener() {
        @Override
        public void addPictureClick(int position) {
            currentPosition = position;
            if (isFromScopeChange) {
                Intent addScopePictureIntent = new Intent(mContext, ChoosePictureActivity.class);
                addScopePictureIntent.putStringArrayListExtra("path_array",pathUrlArray);
                addScopePictureIntent.putExtra("is_multi", true);
                startActivityForResult(addScopePictureIntent, Request_Code_Add_Picture);
            } else {
                Intent addPictureIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                addPictureIntent.putExtra("is_add", true);
                startActivityForResult(addPictureIntent, Request_Code_Add_Picture);
            }
        }

        @Override
        public void addTextClick(int position) {
            currentPosition = position;
            // No extras are sent; the new text comes back as "itemModel" for
            // Request_Code_Add_Text.
            startActivityForResult(new Intent(mContext, EditCustomTextActivity.class), Request_Code_Add_Text);
        }

        @Override
        public void changeItemImageClick(int position) {
            currentPosition = position;
            if (isFromScopeChange) {
                Intent addScopePictureIntent = new Intent(mContext, ChoosePictureActivity.class);
                addScopePictureIntent.putStringArrayListExtra("path_array",pathUrlArray);
                startActivityForResult(addScopePictureIntent, Request_Code_Change_Item_Picture);
            } else {
                Intent addPictureIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                addPictureIntent.putExtra("is_add", true);
                addPictureIntent.putExtra("limit_count",1);
                startActivityForResult(addPictureIntent, Request_Code_Change_Item_Picture);
            }
        }

        @Override
        public void changeItemTextClick(int position) {
            currentPosition = position;
            // If the adapter has no item there, nothing is launched, but currentPosition has
            // already been updated.
            PictureTextEditAdapter.ItemModel itemModel = mAdapter.getItem(position);
            if (itemModel != null) {
                Intent mIntent = new Intent(mContext, EditCustomTextActivity.class);
                mIntent.putExtra("itemModel", itemModel);
                startActivityForResult(mIntent, Request_Code_Change_Text);
            }
        }
    };
}
