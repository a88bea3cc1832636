/*
 * Collects a description and tags for one file path or a list of picture paths, shows the media,
 * then sends it on for upload. Arguments read in onCreate decide what onCreateView shows: a video
 * player for an .mp4 path, or otherwise an image grid. Preset tags, a free-text tag field and tag
 * views with delete buttons keep tagList in step with the tag views inside mTagHolder. On Next,
 * tagList and the description go into ImageUploadItem objects. With no usable scope id, these go
 * to a scope-picking activity; with one, they go straight to UploadMediaService and the host
 * activity finishes.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.customview.TagView;
import com.jalnotix.android.prepare.activity.PreviewActivity;
import com.jalnotix.android.prepare.adapter.AddInfoImageAdapter;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.Tag;

import java.util.ArrayList;

/**
 * Description:
 * Lets the user add a description and tags to the selected pictures or video before uploading.
 *
 */

public class PictureAddInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared layout params for every view added to mTagHolder, both the tag input field and each
     * added TagView.
     */
    final FlowLayout.LayoutParams flowTagLP = new FlowLayout.LayoutParams(5, 5);
    private PLVideoTextureView mVideoView;
    private FlowLayout mTagHolder;
    private FlowLayout mOriginalLayout;
    private EditText mAddTag;
    private EditText mDescriptionEt;
    private String filePath;
    private String scopeName;
    private ArrayList<String> picturePaths;

    /**
     * Parallel to the TagViews in mTagHolder: entry i matches child i, because tags are only
     * appended and the input field is always the last child.
     */
    private ArrayList<Tag> tagList = new ArrayList<>();
    private AddInfoImageAdapter mAdapter;
    /**
     * -1 (the argument default) and 0 both mean no scope was given; this changes the Next button
     * label and where onClick sends the items.
     */
    private long scopeId;
    private long userId;
    private final int Code_Request_addPic = 100;
    private final int Code_Request_preView = 101;
    private final int Code_Request_Select_Scope = 102;

    private Context mContext;
    private DisplayMetrics dm;
    /**
     * When true, a direct upload of a picture list also opens ScopeMineActivity for scopeId before
     * finishing.
     */
    private boolean isStartActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context and display metrics are cached here because onCreateView uses them to build
        // views and convert dp values to pixels.
        mContext = getActivity();
        dm = mContext.getResources().getDisplayMetrics();
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            filePath = mBundle.getString("file_path");
            picturePaths = mBundle.getStringArrayList("pic_files");
            // Ids default to -1 when missing, which onCreateView and onClick treat the same as 0.
            userId = mBundle.getLong("UserId", -1);
            scopeId = mBundle.getLong("ScopeId", -1);
            scopeName = mBundle.getString("ScopeName");
            isStartActivity = mBundle.getBoolean("is_start_me_activity", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_add_info_layout, null);
        mDescriptionEt = (EditText) view.findViewById(R.id.et_description);

        view.findViewById(R.id.tv_next).setOnClickListener(this);
        // With a known scope the button reads "complete", because Next uploads directly instead of
        // opening scope selection.
        if (scopeId != -1 && scopeId != 0) {
            ((TextView) view.findViewById(R.id.tv_next)).setText(R.string.complete);
        }
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);

        GridView mGridView = (GridView) view.findViewById(R.id.gv_pictures);

        // A single filePath takes priority over picturePaths; if both are empty or null, the grid
        // gets no adapter.
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.endsWith(".mp4")) {
                mGridView.setVisibility(View.GONE);
                mVideoView = (PLVideoTextureView) view.findViewById(R.id.view_video);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoPath(filePath);
                mVideoView.setDisplayOrientation(270);
                mVideoView.start();
                View coverView = view.findViewById(R.id.view_video_cover);
                coverView.setVisibility(View.VISIBLE);
                // Clicks on the cover go to onClick, whose switch has no case for this id, so they
                // end in the default branch.
                coverView.setOnClickListener(this);
            } else {
                mAdapter = new AddInfoImageAdapter(mContext, filePath);
                mGridView.setAdapter(mAdapter);
            }
        } else if (picturePaths != null) {
            mAdapter = new AddInfoImageAdapter(mContext, picturePaths);
            mGridView.setAdapter(mAdapter);
        }
        mGridView.setOnItemClickListener(mPictureItemClickListener);

        mTagHolder = (FlowLayout) view.findViewById(R.id.view_flow);
        mOriginalLayout = (FlowLayout) view.findViewById(R.id.flow_tags);
        // Each preset tag becomes a clickable TextView whose view tag is its own text. The delete
        // listener uses that view tag to find it again and make it visible.
        String[] tags = getResources().getStringArray(R.array.tag_pre);
        for (String itemTag : tags) {
            TextView itemText = new TextView(mContext);
            itemText.setBackgroundResource(R.drawable.bg_gray_stoken_rect);
            itemText.setTextColor(Color.parseColor("#333333"));
            itemText.setText(itemTag);
            itemText.setTag(itemTag);
            // Converts dp to pixels by multiplying by density; for example, at density 2.0 the
            // 15/5 padding becomes 30/10 pixels.
            itemText.setPadding((int) (15 * dm.density), (int) (5 * dm.density), (int) (15 * dm.density), (int) (5 * dm.density));
            itemText.setLayoutParams(new FlowLayout.LayoutParams(((int) (10 * dm.density)), (int) (5 * dm.density)));
            itemText.setOnClickListener(flowTagClickListener);
            mOriginalLayout.addView(itemText);
        }
        mAddTag = new EditText(mContext);
        mAddTag.setHint(getResources().getString(R.string.single_media_edit_activity_add_tag));
        mAddTag.setSingleLine(true);
        mAddTag.setTextSize(12);
        mAddTag.setHintTextColor(Color.parseColor("#8c8c8c"));
        mAddTag.setTextColor(ContextCompat.getColor(mContext, R.color.panto_text_black));
        mAddTag.setBackground(null);
        mAddTag.clearFocus();
        mAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Leaving the field commits its text as a tag. Text over 26 characters only shows a
        // warning and stays in the field. Empty text goes to addItemTag, which ignores it, and the
        // field is cleared.
        mAddTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String tag = ((EditText) v).getText().toString().trim();
                    if (!TextUtils.isEmpty(tag) && tag.length() > 26) {
                        Toast.makeText(mContext, R.string.tag_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        addItemTag(tag);
                        ((EditText) v).setText("");
                    }
                }
            }
        });
        mAddTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Done, Search or a hardware Enter key-down all count as submitting the tag.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Losing focus commits the typed tag via the focus listener
                    v.clearFocus();
                    // Returning true consumes the action so the editor does not also handle it.
                    handle = true;
                }
                return handle;
            }
        });
        // Added last, so the field stays the final child of mTagHolder; addItemTag and
        // updateTagIndex depend on this.
        mTagHolder.addView(mAddTag, flowTagLP);
        return view;
    }

    final private AdapterView.OnItemClickListener mPictureItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position equal to the list size, one past the last path, opens the picker to add
            // more pictures. Any other position opens the preview at that index.
            if (picturePaths != null && position == picturePaths.size()) {
                Intent mIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
                mIntent.putExtra("is_add", true);
                startActivityForResult(mIntent, Code_Request_addPic);
            } else {
                Intent mIntent = new Intent(mContext, PreviewActivity.class);
                // Preview gets the same source the grid shows: the single path if set, otherwise
                // the whole list.
                if (!TextUtils.isEmpty(filePath)) {
                    mIntent.putExtra("single_path", filePath);
                } else if (picturePaths != null) {
                    mIntent.putStringArrayListExtra("pic_paths", picturePaths);
                }
                mIntent.putExtra("current_position", position);
                startActivityForResult(mIntent, Code_Request_preView);
            }

        }
    };
    /**
     * A preset tag is hidden once it is added, so it cannot be picked twice until its TagView is
     * deleted.
     */
    final private View.OnClickListener flowTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String itemTag = ((TextView) v).getText().toString();
            addItemTag(itemTag);
            v.setVisibility(View.GONE);
        }
    };

    /**
     * Empty strings add nothing, so callers can pass the input text without checking it first.
     */
    private void addItemTag(String tag) {
        if (!tag.isEmpty()) {
            TagView tagView = new TagView(mContext);
            tagView.setTagText(tag);
            // The input field stays the last child, so new tags go right before it
            tagView.getDelete().setTag(mTagHolder.getChildCount() - 1);
            mTagHolder.addView(tagView, mTagHolder.getChildCount() - 1, flowTagLP);
            // Every tag gets a fixed weight of 1.0 and is appended, keeping tagList index equal to
            // the view's child index.
            tagList.add(new Tag(tag, 1.0));
            tagView.getDelete().setOnClickListener(tagDeleteListener);
        }
    }

    /**
     * The delete button's view tag holds its TagView's index in both mTagHolder and tagList. After
     * removal, later tags shift down, so updateTagIndex renumbers them. For example, deleting
     * index 0 from [a, b, input] leaves b renumbered to 0.
     */
    View.OnClickListener tagDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            mTagHolder.removeViewAt(index);
            String selectTag = tagList.get(index).getText();
            // If the deleted tag came from the preset list, the hidden preset view with the same
            // text is shown again. Typed tags usually find no match, and the null check covers
            // that.
            View previewTag = mOriginalLayout.findViewWithTag(selectTag);
            if (null != previewTag) {
                previewTag.setVisibility(View.VISIBLE);
            }
            tagList.remove(index);
            updateTagIndex(mTagHolder);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Code_Request_preView:
                // Only a picture list can be changed by preview. The list is changed in place
                // rather than replaced, keeping the object that was passed to the adapter
                // constructor.
                if (data != null && picturePaths != null) {
                    ArrayList<String> changedPath = data.getStringArrayListExtra("pic_paths");
                    if (changedPath != null) {
                        picturePaths.clear();
                        picturePaths.addAll(changedPath);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case Code_Request_Select_Scope:
                // A successful scope selection means the upload was handed off elsewhere, so this
                // screen finishes with result code 200 and the finish flag.
                if (data != null && data.getBooleanExtra("success", false)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("finish", true);
                    getActivity().setResult(200, resultIntent);
                    getActivity().finish();
                }
                break;
            case Code_Request_addPic:
                if (data != null && picturePaths != null) {
                    ArrayList<String> addedPath = data.getStringArrayListExtra("pic_files");
                    // New picks are appended after the existing paths, so positions of pictures
                    // already shown do not change.
                    if (addedPath != null) {
                        picturePaths.addAll(addedPath);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            // Back and cancel both finish the host activity with result code 100 and the finish
            // flag set.
            case R.id.tv_cancel:
                Intent finishIntent = new Intent();
                finishIntent.putExtra("finish", true);
                getActivity().setResult(100, finishIntent);
                getActivity().finish();
                break;
            case R.id.tv_next:
                // Text still in the tag field is committed before building upload items, with the
                // same 26-character limit as the focus listener. Over the limit, nothing is sent
                // and the screen stays open.
                String msg = mAddTag.getText().toString().trim();
                if (!TextUtils.isEmpty(msg) && msg.length() > 26) {
                    Toast.makeText(mContext, R.string.tag_limit, Toast.LENGTH_SHORT).show();
                } else {
                    addItemTag(msg);
                    mAddTag.setText("");

                    if (!TextUtils.isEmpty(filePath)) {
                        ImageUploadItem item = new ImageUploadItem();
                        item.setFilePath(filePath);
                        item.setMediaDescription(mDescriptionEt.getText().toString());
                        // The item holds a reference to tagList itself.
                        item.tags = tagList;

                        // Without a scope, the item goes to RescopeMediaFragmentActivity. Its
                        // result comes back under Code_Request_Select_Scope and is handled in
                        // onActivityResult.
                        if (scopeId == -1 || scopeId == 0) {
                            Intent mIntent = new Intent(mContext, RescopeMediaFragmentActivity.class);
                            mIntent.putExtra("ScopeUserId", userId);
                            mIntent.putExtra("image_upload_item", item);
                            mIntent.putExtra("is_rescope", false);
                            startActivityForResult(mIntent, Code_Request_Select_Scope);
                        } else {
                            Intent service = new Intent(mContext, UploadMediaService.class)
                                    .putExtra("UserId", userId)
                                    .putExtra("ScopeId", scopeId)
                                    .putExtra("ScopeName", scopeName);
                            // The single item is passed under its own extra key. A picture list
                            // instead goes under "MediaUploadShareList".
                            service.putExtra("com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM", item);
                            mContext.startService(service);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("finish", true);
                            // Result code 201 is used only for a direct single-file upload. A
                            // direct list upload finishes with 100 instead.
                            getActivity().setResult(201, resultIntent);
                            getActivity().finish();

                            // The group save is sent only when the application's groupId is not
                            // "-1". It runs after finish() has been requested, and its response is
                            // ignored.
                            if (!"-1".equals(MainApplication.getInstance().groupId)) {
                                NetworkApi.postGroupSave(MainApplication.getInstance().groupId, scopeId, false, new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {

                                    }
                                });
                            }
                        }
                    } else if (picturePaths != null && picturePaths.size() > 0) {
                        // Zero paths skip this branch, so Next does nothing beyond committing the
                        // typed tag.
                        ArrayList<ImageUploadItem> itemsData = getImageUploadItems();
                        if (scopeId == -1 || scopeId == 0) {
                            Intent mIntent = new Intent(getActivity(), RescopeMediaFragmentActivity.class);
                            mIntent.putExtra("ScopeUserId", userId);
                            mIntent.putExtra("is_rescope", false);
                            mIntent.putExtra("MediaItemList", itemsData);
                            startActivityForResult(mIntent, Code_Request_Select_Scope);
                        } else {
                            Intent service = new Intent(v.getContext(), UploadMediaService.class)
                                    .putExtra("UserId", userId)
                                    .putExtra("ScopeId", scopeId)
                                    .putExtra("ScopeName", scopeName)
                                    .putExtra("MediaUploadShareList", itemsData);
                            mContext.startService(service);
                            // The ScopeMineActivity start is issued before this activity finishes.
                            if (isStartActivity) {
                                Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
                                mIntent.putExtra("ScopeId", scopeId);
                                startActivity(mIntent);
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("finish", true);
                            getActivity().setResult(100, resultIntent);
                            getActivity().finish();

                            if (!"-1".equals(MainApplication.getInstance().groupId)) {
                                NetworkApi.postGroupSave(MainApplication.getInstance().groupId, scopeId, false, new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds one item per path, all with the current description text. Every item shares the same
     * tagList reference, so tags are identical across the batch.
     */
    @NonNull
    private ArrayList<ImageUploadItem> getImageUploadItems() {
        ArrayList<ImageUploadItem> itemsData = new ArrayList<>();
        for (String itemFile : picturePaths) {
            ImageUploadItem item = new ImageUploadItem();
            item.setFilePath(itemFile);
            item.setMediaDescription(mDescriptionEt.getText().toString());
            item.tags = tagList;
            itemsData.add(item);
        }
        return itemsData;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mVideoView is set only on the .mp4 branch, so the null check covers image and list
        // modes.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    private void updateTagIndex(FlowLayout tagHolder) {
        if (tagHolder != null) {
            // Stops before the last child, the tag input field, so that only TagViews are cast and
            // renumbered to match their tagList index.
            for (int i = 0; i < tagHolder.getChildCount() - 1; i++) {
                TagView child = (TagView) tagHolder.getChildAt(i);
                child.getDelete().setTag(i);
            }
        }
    }
}
