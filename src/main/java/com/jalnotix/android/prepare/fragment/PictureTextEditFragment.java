/*
 * Edits a mixed picture-and-text post before it is published as a Scope, and edits an already
 * published Scope. onCreate picks a data source from the arguments: local picture paths, a server
 * ImageInfo list, an existing ScopeImageList, or the id of a saved draft row. It also makes sure a
 * draft row exists in DbManager. onCreateView builds the matching PictureTextEditAdapter under a
 * header holding the title and cover. Clicks and adapter callbacks record currentPosition and
 * start picker or editor activities with request codes, and onActivityResult applies their results
 * to the adapter and the draft row. Publishing runs an AsyncTask that uploads local images, then
 * creates or updates the Scope on the server and deletes the draft on success.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.blog.www.guideview.GuideBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.customview.cardview.AspectRatioCardView;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.prepare.activity.ChoosePictureActivity;
import com.jalnotix.android.prepare.activity.EditCustomTextActivity;
import com.jalnotix.android.prepare.activity.EditTextActivity;
import com.jalnotix.android.prepare.activity.PictureTextShowActivity;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.LocalShared;
import com.jalnotix.android.prepare.utils.QiniuUtils;
import com.jalnotix.android.prepare.utils.SimpleGuideComponent;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.TextImage;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureTextEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Character limit passed to EditCustomTextActivity, both when a text item is added and when
     * one is changed.
     */
    private final int LimitTextCount = 4000;

    /**
     * Each request code tells onActivityResult which launched activity is returning, so the values
     * must stay distinct within this fragment.
     */
    private final int Request_Code_Change_Text = 100;
    private final int Request_Code_Title = 101;
    private final int Request_Code_Add_Picture = 102;
    private final int Request_Code_Change_Cover = 103;
    private final int Request_Code_Change_Item_Picture = 104;
    private final int Request_Code_Add_Text = 105;

    private Context mContext;
    private TextView mTitleTv;
    private ImageView coverView;
    private PictureTextEditAdapter mAdapter;
    private View changeCoverView;
    private ListView contentLv;
    /**
     * Local paths from "pic_files". When no source argument is present, onCreate sets this to a
     * one-element list holding an empty string, so the adapter starts with a single item that has
     * no picture.
     */
    private ArrayList<String> pathArray;
    /**
     * Prefix for activity submissions. When set, it overrides any stored title in onCreateView,
     * and checkActivityTitle requires new posts to start with it.
     */
    private String activityHeader;
    /**
     * Adapter position targeted by the picker or editor currently open. mAddListener sets it
     * before each launch and onActivityResult reads it. The footer add button outside scope-change
     * mode leaves it at its last value, which starts at -1.
     */
    private int currentPosition = -1;

    private ScopeImageList mScopeImageList;
    /**
     * Thumbnail URLs taken from dataArray in list order. In scope-change mode they are offered as
     * the choices in ChoosePictureActivity.
     */
    private ArrayList<String> pathUrlArray;
    private ArrayList<ImageInfo> dataArray;
    /**
     * Set only when "dataList" was passed. It routes picture picking through ChoosePictureActivity
     * over pathUrlArray and selects the "checked_path" result extra instead of "pic_files".
     */
    private boolean isFromScopeChange = false;
    /**
     * Maps a thumbnail URL to its ImageInfo so getTextImages can send server metadata for items
     * whose path is an http URL. An http item whose URL is missing from the map is left out of the
     * publish.
     */
    private Map<String, ImageInfo> imageUrlInfoMap;
    private PantoOperations pantoOperations;
    private Gson mGson;
    private ProgressDialog progressDialog;
    private DbManager mDbManager;
    /**
     * Draft row id in DbManager, or -1 when there is no row. Edit results are written to this row
     * only when it is not -1.
     */
    private long cursorId = -1;
    /**
     * True when only a draft id was passed. onCreateView then rebuilds the adapter from that
     * stored row, and onCreate does not insert a new one.
     */
    private boolean isDataFromCursor = false;
    private ImageLoader mImageLoader;
    /**
     * Formats the creation-time date shown in the header as year, month and day separated by dots.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy.MM.dd");
    private String scopeTitle;
    /**
     * Either a local file path or an http URL. configCoverImage uploads the first kind and passes
     * the second through unchanged.
     */
    private String coverPath;
    /**
     * Owner id for new draft rows and image uploads. It is -1 when the "UserId" argument is
     * absent.
     */
    private long userId;

    /**
     * Resolves the API client, reads the arguments, fills the URL-to-ImageInfo map for
     * server-backed sources and creates the draft row. All of this finishes before onCreateView,
     * which reads the fields set here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mDbManager = DbManager.getInstance(mContext);
        mGson = new Gson();
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        // A failure here is only logged, and pantoOperations stays null.
        try {
            pantoOperations = MainApplication.getContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            userId = mBundle.getLong("UserId", -1L);
            pathArray = mBundle.getStringArrayList("pic_files");
            dataArray = (ArrayList<ImageInfo>) mBundle.getSerializable("dataList");
            mScopeImageList = (ScopeImageList) mBundle.getSerializable("scope_info");
            activityHeader = mBundle.getString("activity_header", null);
            cursorId = mBundle.getLong("cursor_id", -1L);
            // In this method "dataList" is checked first, then "scope_info", then the path list,
            // then the draft id. onCreateView checks the path list first.
            if (dataArray != null) {
                isFromScopeChange = true;
                imageUrlInfoMap = new HashMap<>();
                pathUrlArray = new ArrayList<>();
                for (ImageInfo itemInfo : dataArray) {
                    // Items without a thumbnail have no URL to key on, so they appear in neither
                    // the map nor the picker URL list.
                    if (itemInfo.getThumbnail() == null) {
                        continue;
                    }
                    imageUrlInfoMap.put(itemInfo.getThumbnail().getUrl(), itemInfo);
                    pathUrlArray.add(itemInfo.getThumbnail().getUrl());
                }
            } else if (mScopeImageList != null) {
                configInfoMap(mScopeImageList.getImages());
            } else if (pathArray == null) {
                // With no content arguments but a draft id, the stored row is reused. With nothing
                // at all, the editor starts with one empty item.
                if (cursorId != -1) {
                    isDataFromCursor = true;
                } else {
                    pathArray = new ArrayList<>();
                    pathArray.add("");
                }
            }
            // A new row is inserted for every case except a reopened draft. Server-backed sources
            // also store their ImageInfo list as extra info, so configInfoMap can rebuild the URL
            // map when the draft is reopened later.
            if (!isDataFromCursor) {
                cursorId = mDbManager.insertItem(userId);
                if (dataArray != null) {
                    mDbManager.updateItemExtraInfo(cursorId, mGson.toJson(dataArray));
                } else if (mScopeImageList != null) {
                    mDbManager.updateItemExtraInfo(cursorId, mGson.toJson(mScopeImageList.getImages()));
                }
            }
        }
    }

    /**
     * Builds the layout and the list header, then creates the adapter from whichever source is
     * present. The initial title, cover and items are written to the draft row here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_text, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_publish).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.iv_preview).setOnClickListener(this);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);
        // The header is inflated before the source branches below because they set text on
        // mTitleTv and later display into coverView.
        View header = initHeaderView(inflater);
        View footer = inflater.inflate(R.layout.layout_footer_edit_picture_text, null);
        footer.findViewById(R.id.iv_add_picture).setOnClickListener(this);
        // The local path list wins when present, even if other arguments were also passed. The
        // cover defaults to its first entry, which is an empty string in the blank-editor case, so
        // no cover image is shown.
        if (pathArray != null && pathArray.size() > 0) {
            coverPath = pathArray.get(0);
            mAdapter = new PictureTextEditAdapter(mContext, pathArray);
        } else if (dataArray != null) {
            if (dataArray.get(0).getThumbnail() != null) {
                coverPath = dataArray.get(0).getThumbnail().getUrl();
            }
            // The boolean constructor argument is true here and false for an existing scope. The
            // adapter's own code gives its meaning.
            mAdapter = new PictureTextEditAdapter(mContext, dataArray, true);
        } else if (mScopeImageList != null) {
            // The delete button is shown only when an existing scope is being edited, because
            // DeleteScopeTask needs that scope's id.
            view.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
            scopeTitle = mScopeImageList.getScope().getCaption();
            coverPath = mScopeImageList.getScope().getCoverImage();
            mTitleTv.setText(scopeTitle);
            mAdapter = new PictureTextEditAdapter(mContext, (ArrayList<ImageInfo>) mScopeImageList.getImages(), false);
        } else if (isDataFromCursor) {
            // Reopened draft: the "content" column is parsed as JSON into the list of ItemModel
            // objects. The "extra_info" column, when present, is parsed back into the ImageInfo
            // list and used to rebuild the URL map.
            Cursor mCursor = mDbManager.getInfo(cursorId);
            if (mCursor.moveToFirst()) {
                scopeTitle = mCursor.getString(mCursor.getColumnIndex("cover_path"));
                if (!TextUtils.isEmpty(scopeTitle)) {
                    mTitleTv.setText(scopeTitle);
                }
                coverPath = mCursor.getString(mCursor.getColumnIndex("title"));
                String content = mCursor.getString(mCursor.getColumnIndex("content"));
                mAdapter = new PictureTextEditAdapter((ArrayList<PictureTextEditAdapter.ItemModel>)
                        mGson.fromJson(content, new TypeToken<ArrayList<PictureTextEditAdapter.ItemModel>>() {
                        }.getType()), mContext);
                ArrayList<ImageInfo> extraImageInfo = (ArrayList<ImageInfo>) mGson.fromJson(
                        mCursor.getString(mCursor.getColumnIndex("extra_info")), new TypeToken<ArrayList<ImageInfo>>() {
                        }.getType());
                if (extraImageInfo != null) {
                    configInfoMap(extraImageInfo);
                }
            }
            // The cursor is closed whether or not a row was found. If no row was found, mAdapter
            // stays null and no list is set up.
            mCursor.close();
        }
        // An activity header replaces whatever title the source supplied.
        if (!TextUtils.isEmpty(activityHeader)) {
            scopeTitle = activityHeader;
            mTitleTv.setText(scopeTitle);
        }
        // Saving right away means the draft row holds the starting title, cover and items even if
        // the user leaves before editing anything.
        if (mAdapter != null) {
            mDbManager.updateItemInfo(cursorId, scopeTitle, coverPath, mAdapter.getItems());
            displayImage(coverPath, coverView);
            mAdapter.setAddItemListener(mAddListener);
            contentLv = (ListView) view.findViewById(R.id.lv_picture);
            // The header sits at list position 0, so the first adapter item is child 1. showGuide
            // relies on this.
            contentLv.addHeaderView(header);
            contentLv.setAdapter(mAdapter);
        }
        return view;
    }

    /**
     * Inflates the header with the cover card, title and change-cover button, and wires the title
     * and change-cover clicks back to onClick.
     */
    @NonNull
    private View initHeaderView(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.layout_header_edit_picture_text, null);
        ((AspectRatioCardView) header.findViewById(R.id.view_card)).setBasedOnWidth();
        coverView = (ImageView) header.findViewById(R.id.iv_cover);
        mTitleTv = (TextView) header.findViewById(R.id.tv_title);
        mTitleTv.setOnClickListener(this);
        changeCoverView = header.findViewById(R.id.iv_change_cover);
        changeCoverView.setOnClickListener(this);
        ((TextView) header.findViewById(R.id.tv_time)).setText(mTimeFormat.format(new Date()));
        return header;
    }

    /**
     * Shows the first-run edit guide once. The shared flag is cleared before the guide is queued,
     * so a crash during the guide does not make it show again.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (LocalShared.getInstance(mContext).isShowEditGuide()) {
            LocalShared.getInstance(mContext).haveShowEditGuide();
            final View mDecorView = getActivity().getWindow().getDecorView();
            mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // A global layout callback fires on every layout pass, so the listener removes
                    // itself first to start the guide chain only once.
                    mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Waiting for the first layout pass ensures the title view and the first list
                    // row exist and have positions to highlight.
                    showGuide(KeyGuide.Guide_Title);
                }
            });
        }
    }

    /**
     * Guide steps in display order. Each step's onDismiss shows the next one, and Guide_Publish
     * sets no listener, so the chain ends there.
     */
    private enum KeyGuide {
        Guide_Title, Guide_Cover, Guide_Add_Item, Guide_Delete_Item, Guide_Edit_Picture,
        Guide_Move_Item, Guide_Publish
    }

    /**
     * Builds one dimmed, non-touchable overlay that highlights a single target view with a fade-in
     * and fade-out. The overlay is attached to the hosting activity.
     */
    private void showGuide(KeyGuide key) {
        GuideBuilder builder = new GuideBuilder();
        builder.setAlpha(200)
                .setHighTargetCorner(10)
                .setHighTargetPadding(5)
                .setOutsideTouchable(false)
                .setEnterAnimationId(android.R.anim.fade_in)
                .setExitAnimationId(android.R.anim.fade_out);
        switch (key) {
            case Guide_Title:
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_edit_title,
                        32)).setTargetView(mTitleTv);
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Cover);
                    }
                });
                break;
            case Guide_Cover:
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_change_cover,
                        48)).setTargetView(changeCoverView);
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Add_Item);
                    }
                });
                break;
            case Guide_Add_Item:
                // Child 1 is the first item row below the header. This and the next three steps
                // require that row to be laid out.
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_add_item,
                        32)).setTargetView(contentLv.getChildAt(1)
                        .findViewById(R.id.ll_add_item));
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Delete_Item);
                    }
                });
                break;
            case Guide_Delete_Item:
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_delete_item,
                        16)).setTargetView(contentLv.getChildAt(1)
                        .findViewById(R.id.iv_delete));
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Edit_Picture);
                    }
                });
                break;
            case Guide_Edit_Picture:
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_edit_picture,
                        16)).setTargetView(contentLv.getChildAt(1)
                        .findViewById(R.id.item_iv_cover));
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Move_Item);
                    }
                });
                break;
            case Guide_Move_Item:
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_move_item,
                        48)).setTargetView(contentLv.getChildAt(1)
                        .findViewById(R.id.item_iv_down));
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismiss() {
                        showGuide(KeyGuide.Guide_Publish);
                    }
                });
                break;
            case Guide_Publish:
                // The publish button is targeted by id rather than by a view reference, because no
                // field holds it.
                builder.addComponent(new SimpleGuideComponent(mContext, R.string.guide_publish,
                        48, 2)).setTargetViewId(R.id.tv_publish);
                break;
            default:
                break;
        }
        builder.createGuide().show(getActivity());
    }

    /**
     * Opens the read-only preview with the current title, items and cover. It shows a toast
     * instead when no title is set, and does nothing when there is no adapter.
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

    /**
     * Replaces the map rather than merging into it. When two entries share a URL, the later one
     * wins, and entries without a thumbnail are skipped.
     */
    private void configInfoMap(List<ImageInfo> dataList) {
        imageUrlInfoMap = new HashMap<>();
        for (ImageInfo itemInfo : dataList) {
            if (itemInfo.getThumbnail() != null) {
                imageUrlInfoMap.put(itemInfo.getThumbnail().getUrl(), itemInfo);
            }
        }
    }

    /**
     * Single click handler for the header, footer and toolbar views. It dispatches on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                dreftDeleteOrSave();
                break;
            case R.id.tv_cancel:
                // Cancel offers two choices. Save writes the draft, sets result code 100 with
                // "finish", broadcasts the update and closes. Delete removes the draft row and
                // reports its id as "ScopeId" with RESULT_OK.
                final AlertDialog temDialog = new AlertDialog.Builder(mContext).setMessage(R.string.cancel_to_edit).setPositiveButton(R.string.store_info,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDbManager.updateItemInfo(cursorId, scopeTitle, coverPath, mAdapter.getItems());
                                Intent finishIntent = new Intent();
                                finishIntent.putExtra("finish", true);
                                getActivity().setResult(100, finishIntent);
                                // The broadcast flag asks receivers to refresh scope and draft
                                // counts after the draft was saved.
                                Intent intent = new Intent(Action_Update);
                                intent.putExtra("UpdatedScopeAndMixedNumber", true);
                                getActivity().sendBroadcast(intent);
                                getActivity().finish();
                            }
                        }).setNegativeButton(R.string.delete_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDbManager.deleteItemInfo(cursorId);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("DeleteScope", 0);
                        resultIntent.putExtra("ScopeId", cursorId);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                }).create();
                temDialog.show();
                break;
            case R.id.tv_title:
            case R.id.ll_empty_title:
                Intent mIntent = new Intent(mContext, EditTextActivity.class);
                mIntent.putExtra("content", scopeTitle);
                // Titles are limited to 30 characters in the editor.
                mIntent.putExtra("limit_count", 30);
                startActivityForResult(mIntent, Request_Code_Title);
                break;
            case R.id.tv_publish:
                // Publishing needs a title and, for new activity posts, the required prefix. The
                // progress dialog stays up until the task's onPostExecute dismisses it.
                if (TextUtils.isEmpty(scopeTitle)) {
                    Toast.makeText(mContext, R.string.please_set_title, Toast.LENGTH_SHORT).show();
                } else if (!checkActivityTitle()) {
                    showProgressDialog(getString(R.string.release_ing));
                    // Without an existing scope a new one is created; otherwise the existing scope
                    // is updated.
                    if (mScopeImageList == null) {
                        new CreateTextImageTask().execute();
                    } else {
                        new UpdateScopeInfoTask().execute();
                    }
                }
                break;
            case R.id.iv_delete:
                showDeleteDialog(v);
                break;
            case R.id.iv_preview:
                turnToPreview();
                break;
            case R.id.iv_add_picture:
                // In scope-change mode the footer goes through the same listener path as an item's
                // add button, using the stored currentPosition. Otherwise the media selector opens
                // without touching currentPosition.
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
                    Intent changeCoverIntent = new Intent(mContext, ChoosePictureActivity.class);
                    // Cover candidates are the adapter's current item paths, and cropping is
                    // requested for the chosen one.
                    changeCoverIntent.putStringArrayListExtra("path_array", mAdapter.getPaths());
                    changeCoverIntent.putExtra("need_crop", true);
                    startActivityForResult(changeCoverIntent, Request_Code_Change_Cover);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same save-or-delete choice as the cancel button, except that saving sets no activity result
     * before finishing.
     */
    private void dreftDeleteOrSave() {
        final AlertDialog temDialog = new AlertDialog.Builder(mContext).setMessage(R.string.cancel_to_edit).setPositiveButton(R.string.store_info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDbManager.updateItemInfo(cursorId, scopeTitle, coverPath, mAdapter.getItems());
                        Intent intent = new Intent(Action_Update);
                        intent.putExtra("UpdatedScopeAndMixedNumber", true);
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.delete_edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDbManager.deleteItemInfo(cursorId);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("DeleteScope", 0);
                resultIntent.putExtra("ScopeId", cursorId);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        }).create();
        temDialog.show();
    }

    /**
     * Returns true, after showing a toast, when the title would be rejected. For example, with
     * header "#Run#": "#Run# morning" passes, while "#Run#" (same length) and "Morning #Run#" are
     * blocked. Edits of an existing scope and posts without a header always pass.
     */
    private boolean checkActivityTitle() {
        if (mScopeImageList == null && !TextUtils.isEmpty(activityHeader)
                && (!scopeTitle.startsWith(activityHeader) || scopeTitle.length() <= activityHeader.length())) {
            Toast.makeText(mContext, String.format(getString(R.string.format_activity_title), activityHeader), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Runs on the AsyncTask background thread because the cover and image uploads inside it block.
     * The caption is read from the title view's text, not from scopeTitle.
     */
    private Scope publishTextImage() {
        Scope createScope = new Scope();
        createScope.contentType = "MIXED";
        createScope.setCaption(mTitleTv.getText().toString());
        configCoverImage(createScope);
        String firstText = getFirstText();
        if (!TextUtils.isEmpty(firstText)) {
            createScope.setDescription(firstText);
        }
        createScope.imageList = getTextImages();
        return createScope;
    }

    /**
     * Cover paths starting with "http" are used as is. Anything else is uploaded first, and an
     * empty upload result leaves the scope's existing cover untouched.
     */
    private void configCoverImage(Scope scope) {
        if (!TextUtils.isEmpty(coverPath)) {
            if (coverPath.startsWith("http")) {
                scope.setCoverImage(coverPath);
            } else {
                String coverUrl = QiniuUtils.getInstance(pantoOperations).uploadImage(coverPath);
                if (!TextUtils.isEmpty(coverUrl)) {
                    scope.setCoverImage(coverUrl);
                }
            }
        }
    }

    /**
     * Returns the first item with non-empty text, in list order, for use as the scope description.
     * Returns null when no item has text or there is no adapter.
     */
    private String getFirstText() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getItems().size(); i++) {
                if (!TextUtils.isEmpty(mAdapter.getItems().get(i).text)) {
                    return mAdapter.getItems().get(i).text;
                }
            }
            return null;
        } else {
            return null;
        }
    }


    /**
     * Converts adapter items into TextImage entries. Text-only items carry no image info, URL
     * items reuse their mapped ImageInfo, and local files are uploaded. The list index is passed
     * as each entry's position, so dropped items leave gaps: for [text, unknown URL, local file],
     * the entries sent are 0 and 2.
     */
    @NonNull
    private ArrayList<TextImage> getTextImages() {
        QiniuUtils utils = QiniuUtils.getInstance(pantoOperations);
        ArrayList<TextImage> textImages = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItems().size(); i++) {
            PictureTextEditAdapter.ItemModel itemModel = mAdapter.getItems().get(i);
            if (TextUtils.isEmpty(itemModel.path)) {
                TextImage itemTextImage = utils.getTextImage(itemModel, i, null);
                if (itemTextImage != null) {
                    textImages.add(itemTextImage);
                }
            } else if (itemModel.path.startsWith("http")) {
                if (imageUrlInfoMap != null && imageUrlInfoMap.containsKey(itemModel.path)) {
                    TextImage itemTextImage = utils.getTextImage(itemModel, i, imageUrlInfoMap.get(itemModel.path));
                    if (itemTextImage != null) {
                        textImages.add(itemTextImage);
                    }
                }
            } else {
                TextImage itemTextImage = utils.uploadImage(userId, i, itemModel);
                if (itemTextImage != null) {
                    textImages.add(itemTextImage);
                }
            }
        }
        return textImages;
    }

    /**
     * Applies picker and editor results at currentPosition. resultCode is not checked, only
     * whether data is present. Of these results, only text, title and cover changes are written to
     * the draft row here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Request_Code_Change_Text:
                if (data != null) {
                    PictureTextEditAdapter.ItemModel itemModel = (PictureTextEditAdapter.ItemModel) data.getSerializableExtra("itemModel");
                    mAdapter.updateItemText(currentPosition, itemModel);
                    if (cursorId != -1) {
                        mDbManager.updateItemContent(cursorId, mGson.toJson(mAdapter.getItems()));
                    }
                }
                break;
            case Request_Code_Title:
                if (data != null) {
                    scopeTitle = data.getStringExtra("content");
                    // An emptied title resets the header to the "set title" prompt while
                    // scopeTitle stays empty, which blocks publishing and previewing.
                    if (TextUtils.isEmpty(scopeTitle)) {
                        mTitleTv.setText(R.string.set_title);
                    } else {
                        mTitleTv.setText(scopeTitle);
                    }
                    if (cursorId != -1) {
                        mDbManager.updateItemTitle(cursorId, scopeTitle);
                    }
                }
                break;
            case Request_Code_Add_Picture:
                if (data != null) {
                    ArrayList<String> addedPath;
                    // The extra name matches the picker that addPictureClick started in each mode.
                    if (isFromScopeChange) {
                        addedPath = data.getStringArrayListExtra("checked_path");
                    } else {
                        addedPath = data.getStringArrayListExtra("pic_files");
                    }
                    if (addedPath != null) {
                        mAdapter.addPaths(currentPosition, addedPath);
                    }
                }
                break;
            case Request_Code_Change_Cover:
                if (data != null) {
                    String changeCover = data.getStringExtra("checked_path");
                    if (!TextUtils.isEmpty(changeCover)) {
                        coverPath = changeCover;
                        displayImage(coverPath, coverView);
                        if (cursorId != -1) {
                            mDbManager.updateItemCoverPath(cursorId, coverPath);
                        }
                    }
                }
                break;
            case Request_Code_Change_Item_Picture:
                if (data != null) {
                    if (isFromScopeChange) {
                        if (!TextUtils.isEmpty(data.getStringExtra("checked_path"))) {
                            mAdapter.updateItemImagePath(currentPosition, data.getStringExtra("checked_path"));
                        }
                    } else {
                        // Only the first path is used, since the selector was launched with a
                        // limit of one.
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
                    mAdapter.addItemText(currentPosition, itemModel);
                    if (cursorId != -1) {
                        mDbManager.updateItemContent(cursorId, mGson.toJson(mAdapter.getItems()));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks from adapter rows. Each stores the row position first, because the matching
     * onActivityResult branch reads currentPosition to know which item to change.
     */
    private PictureTextEditAdapter.AddItemListener mAddListener = new PictureTextEditAdapter.AddItemListener() {
        @Override
        public void addPictureClick(int position) {
            currentPosition = position;
            if (isFromScopeChange) {
                Intent addScopePictureIntent = new Intent(mContext, ChoosePictureActivity.class);
                // In scope-change mode only pictures already in the scope can be picked, with
                // multi-select enabled.
                addScopePictureIntent.putStringArrayListExtra("path_array", pathUrlArray);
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
            Intent addTextIntent = new Intent(mContext, EditCustomTextActivity.class);
            addTextIntent.putExtra("limit_count", LimitTextCount);
            startActivityForResult(addTextIntent, Request_Code_Add_Text);
        }

        @Override
        public void changeItemImageClick(int position) {
            currentPosition = position;
            if (isFromScopeChange) {
                Intent addScopePictureIntent = new Intent(mContext, ChoosePictureActivity.class);
                addScopePictureIntent.putStringArrayListExtra("path_array", pathUrlArray);
                startActivityForResult(addScopePictureIntent, Request_Code_Change_Item_Picture);
            } else {
                Intent addPictureIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                addPictureIntent.putExtra("is_add", true);
                addPictureIntent.putExtra("limit_count", 1);
                startActivityForResult(addPictureIntent, Request_Code_Change_Item_Picture);
            }
        }

        @Override
        public void changeItemTextClick(int position) {
            currentPosition = position;
            // Nothing is launched when the adapter has no item at that position.
            PictureTextEditAdapter.ItemModel itemModel = mAdapter.getItem(position);
            if (itemModel != null) {
                Intent mIntent = new Intent(mContext, EditCustomTextActivity.class);
                mIntent.putExtra("itemModel", itemModel);
                mIntent.putExtra("limit_count", LimitTextCount);
                startActivityForResult(mIntent, Request_Code_Change_Text);
            }
        }
    };

    /**
     * Broadcast action sent after a draft is saved. Being an instance field, it is set before any
     * click can use it.
     */
    private String Action_Update = "DataUpdate";

    /**
     * Bottom-anchored, full-width confirmation dialog for deleting the published scope. The window
     * width, gravity and transparent background are applied after show() using a copy of the
     * current attributes.
     */
    private void showDeleteDialog(View v) {
        final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
        TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
        delete.setText(R.string.deletemixed);
        TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // mScopeImageList is set here, because the delete button is only made visible when
                // a scope was passed in.
                new DeleteScopeTask().execute(mScopeImageList.getScope().getId());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        dialog.show();

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Deletes the scope on the server by id. An exception yields null, which onPostExecute treats
     * like false: nothing happens and no message is shown.
     */
    private class DeleteScopeTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                return pantoOperations.deleteScope(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result.equals(true)) {
                    // On success the draft row is removed, the activity backend is told (its reply
                    // is ignored), and the deleted scope id is returned to the caller with
                    // RESULT_OK.
                    mDbManager.deleteItemInfo(cursorId);
                    NetworkApi.deleteActivityInfo(mContext, mScopeImageList.getScope().getId(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    });
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("DeleteScope", 0);
                    resultIntent.putExtra("ScopeId", mScopeImageList.getScope().getId());
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Empty or null paths are skipped, so the view keeps whatever it last showed.
     */
    private void displayImage(String path, ImageView view) {
        if (!TextUtils.isEmpty(path)) {
            mImageLoader.displayImage(path, view);
        }
    }

    /**
     * Keeps a single dialog instance. Later calls only change its message and show it again.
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

    /**
     * Does nothing if the dialog was never created.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the Scope, including blocking uploads, and creates it on the server in the
     * background. Any exception is logged and yields a null response, which is reported as a
     * failed release.
     */
    private class CreateTextImageTask extends AsyncTask<Void, Void, ScopeResponse> {

        @Override
        protected ScopeResponse doInBackground(Void... params) {
            Scope scope = publishTextImage();
            ScopeResponse response = null;
            try {
                // 创建Scope
                response = pantoOperations.createScope(scope);
            } catch (PantoClientException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ScopeResponse scopeResponse) {
            // If the fragment is detached when the task ends, nothing is done, not even dismissing
            // the dialog.
            if (getActivity() != null) {
                dismissProgressDialog();
                if (scopeResponse != null && scopeResponse.getResult() == PantoErrorCode.OK) {
                    mDbManager.deleteItemInfo(cursorId);
                    UmengClickUtils.publishTextSuccess(mContext);
                    Toast.makeText(getActivity(), R.string.release_success, Toast.LENGTH_SHORT).show();
                    Scope scope = scopeResponse.getScope();
                    if (scope != null) {
                        // 更新活动，跳转至详情
                        if (!TextUtils.isEmpty(activityHeader)) {
                            // Activity posts also trigger a "web_reload" broadcast and register
                            // the new scope with the activity backend. That request's reply is
                            // ignored.
                            mContext.sendBroadcast(new Intent("web_reload"));
                            NetworkApi.postActivityInfo(mContext, scope, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                }
                            });
                        }
                        Intent scopeMineIntent = new Intent(mContext, ScopeMineActivity.class);
                        scopeMineIntent.putExtra("Scope", scope);
                        scopeMineIntent.putExtra("ScopeId", scope.getId());
                        startActivity(scopeMineIntent);
                    }
                    // The result carries the created scope and the draft id, so the caller can
                    // drop the draft from its own list.
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("finish", true);
                    finishIntent.putExtra("create_scope", scope);
                    finishIntent.putExtra("DeleteScope", 0);
                    finishIntent.putExtra("ScopeId", cursorId);
                    getActivity().setResult(Activity.RESULT_OK, finishIntent);
                    getActivity().finish();
                    // The scope is saved to the app's current group unless groupId is "-1".
                    if (!"-1".equals(MainApplication.getInstance().groupId)) {
                        NetworkApi.postGroupSave(MainApplication.getInstance().groupId, scope.getId(), false, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.release_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Updates an existing scope. Caption, cover and description are sent only when one of them
     * changed, but the image list is always replaced. An empty title or any exception gives false.
     */
    private class UpdateScopeInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set on the background thread and read in onPostExecute. AsyncTask makes the value
         * written in doInBackground visible there.
         */
        private boolean hasChangeTitle = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mScopeImageList == null) {
                return false;
            } else {
                try {
                    if (!TextUtils.isEmpty(scopeTitle)) {
                        String firstText = getFirstText();
                        // Example: same caption, same cover URL, first text "Hello" against the
                        // stored description "Hi" triggers a metadata update. An empty first text
                        // never counts as a change.
                        if (!scopeTitle.equals(mScopeImageList.getScope().getCaption())
                                || !TextUtils.equals(coverPath, mScopeImageList.getScope().getCoverImage())
                                || (!TextUtils.isEmpty(firstText) && !firstText.equals(mScopeImageList.getScope().getDescription()))) {
                            mScopeImageList.getScope().setCaption(scopeTitle);
                            configCoverImage(mScopeImageList.getScope());
                            mScopeImageList.getScope().setDescription(firstText);
                            pantoOperations.updateScope(mScopeImageList.getScope());
                            hasChangeTitle = true;
                        }
                        // The image list update's result becomes the task result, so a failed
                        // metadata update that throws skips it entirely.
                        return pantoOperations.updateScopeImage(mScopeImageList.getScope().getId(),
                                getTextImages());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dismissProgressDialog();
            if (aBoolean) {
                mDbManager.deleteItemInfo(cursorId);
                Toast.makeText(mContext, R.string.update_scope_success, Toast.LENGTH_SHORT).show();
                // The activity backend is updated only when the metadata changed.
                if (hasChangeTitle) {
                    // 更新活动
                    NetworkApi.postActivityInfo(mContext, mScopeImageList.getScope(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    });
                }
                // Result code 101 with "have_update" tells the caller to reload the scope.
                Intent mEditResult = new Intent();
                mEditResult.putExtra("have_update", true);
                if (getActivity() != null) {
                    getActivity().setResult(101, mEditResult);
                    getActivity().finish();
                }
            } else {
                Toast.makeText(mContext, R.string.update_scope_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
