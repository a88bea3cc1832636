/*
 * Shows pictures in a staggered grid, lets the user check some of them, and passes the chosen file
 * paths on to upload, edit or preview screens, or back to the caller. The pictures come either
 * from a path list passed in as an argument or from the device album thumbnails. onCreate reads
 * the arguments and user preferences, onCreateView inflates the layout, and initView wires the
 * listeners and then calls init to fill the adapter. The selection lives in two parallel lists,
 * checkedPosition (grid positions) and mediaToBeUploaded (paths), and both must change together.
 * onActivityResult reacts to what the preview, album and edit screens return, and often finishes
 * the host activity.
 */
package com.jalnotix.android.activity.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.StaggeredGridView.StaggeredGridView;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.ChoosePictureFromAlbumFragmentActivity;
import com.jalnotix.android.prepare.activity.PictureEditInfoFragmentActivity;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.activity.PreviewActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class InScopeSelectMediaToUploadFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "SelectMediaToUpload";

    protected RelativeLayout mUploadActionBar;
    protected StaggeredGridView mSelectMediaGridView;
    protected ImageView mSelectMediaUpload;
    protected ImageView mSelectMediaCancel;
    protected TextView mSelectMedia;
    protected TextView mScopeName;
    protected TextView mUploadSelectMedia;
    protected SelectMediaToUploadImageAdapter mImageAdapter;

    protected Intent mIntent;
    protected Intent mServiceIntent;

    private LinearLayout mGridViewHeaderHolder;
    private TextView mChoosedPhotoNumber;
    private TextView mNext;

    /**
     * Stays 0 unless a ScopeBase argument is supplied. It is forwarded as the "ScopeId" extra to
     * the upload service, the edit screens and the preview.
     */
    private long mMediaScopeId = 0;
    private long mScopeId = 0;
    private long mLikeCount = 0;
    /**
     * Read from the shared preference in onCreate. It keeps the default 0 only if the preference
     * instance is null.
     */
    private long mMyUserId;

    // Paging functionality
    private boolean mLastPage = false;
    /**
     * The paging fields below are read and written only by onLoadMoreItems. mLastPage becomes true
     * once a requested page runs past the end of entries.
     */
    private boolean mHasRequestedMore = false;
    private int mLoadedPage = 0;
    private int mPageSize = 50;

    /**
     * Full image paths in the order the user checked them. The adapter receives this same list in
     * its constructor and again through setMediaToBeUploaded after each change. Results 201 and
     * 1000 replace the reference just before the host finishes.
     */
    protected ArrayList<String> mediaToBeUploaded = new ArrayList<String>();
    protected ArrayList<LocalMediaItem> imagesToShow = new ArrayList<LocalMediaItem>();

    private String mScopeNameText;
    private String mScopeDescriptionText;

    private User mCurrentUser;
    private Context mContext;
    private ShareType mCurrentShareType = ShareType.PUBLIC;
    private boolean mHasUpdate = false;
    private ArrayList<Long> mInviteList = new ArrayList<Long>();

    protected static ScopeUserSharedPreference mScopeUserSharedPreference;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    private ImageLoader mImageLoader;

    private boolean isAddPicture = false;	//是否从添加图片进来。
    /**
     * Checked only when a picture is being added, so deselecting is never blocked by the limit.
     */
    private int limitCount = -1;	//图片数量限制。默认值-1是无限制。
    private boolean finishToText = false;	//直接跳转到编辑照片文字界面。
    private boolean isStartMeActivity = false;	//有我来说开始的。
    private boolean isOnlyPictureText = false;	//只包含图片和说两个。 图片 右下角显示文字或者语音的时候就是true
    private String activityHeader;

    private ScopeBase mScopeItem;
    private PantoOperations pantoOperations;

    /**
     * Filled once by init. Its indices match the grid positions stored in checkedPosition, which
     * lets onActivityResult turn positions back into paths.
     */
    protected List<LocalMediaItem> entries;	//相机相册内的图片
    private ArrayList<String> pictureFromAlbum;	//专辑列表过来的

    /**
     * Request codes for the edit screens and the album chooser; the preview uses the literal 1000.
     */
    private final int Request_Media_Add = 100;
    private final int Request_To_Album = 101;

    /**
     * Grid positions are stored as decimal strings so the list can be sent as a string ArrayList
     * extra to PreviewActivity and received back from it. Because the argument is a String,
     * contains and remove match by value rather than by index.
     */
    private List<String> checkedPosition = new ArrayList<String>();
    private ArrayList<Integer> photoChoosedList = new ArrayList<Integer>();

    public InScopeSelectMediaToUploadFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session that is paired with onEndSession in onStop.
        FlurryAgent.onStartSession(mContext, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The host activity serves as the context for every later callback, including onStart, which
	// runs after onCreate.
	mContext = getActivity();

	// The preference singleton is initialised only once per process, and only if no earlier caller
	// has done it.
	mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
	if (!ScopeUserSharedPreference.isInitialized()) {
	    mScopeUserSharedPreference.init(mContext);
	}

	if (mScopeUserSharedPreference != null) {
	    mMyUserId = mScopeUserSharedPreference.getUserId();
	}

	// Any exception during the connection lookup is swallowed, which leaves pantoOperations null.
	try {
	    pantoOperations = ((MainApplication) mContext.getApplicationContext()).getConnectionRepository()
		    .findPrimaryConnection(PantoOperations.class).getApi();
	} catch (Exception e) {
	}

    // Each key has a default, so a missing argument leaves normal mode on: no add flag, no limit
    // (-1), and album thumbnails instead of a path list.
    if (getArguments() != null){
        mScopeItem = (ScopeBase) getArguments().getSerializable("Scope");

        isAddPicture = getArguments().getBoolean("is_add",false);
        limitCount = getArguments().getInt("limit_count",-1);
        isOnlyPictureText = getArguments().getBoolean("only_picture_text",false);
        finishToText = getArguments().getBoolean("finish_to_text",false);
        activityHeader = getArguments().getString("activity_header",null);
        isStartMeActivity = getArguments().getBoolean("is_start_me_activity",false);
        pictureFromAlbum = getArguments().getStringArrayList("pathUriArray");
    }

    if (mScopeItem != null) {
        mScopeId = mScopeItem.getId();
        mScopeNameText = mScopeItem.getCaption();
    }

	mImageLoader = ScopeImageUtils.getImageLoader(mContext);

	// Avatar options with a rounded-corner radius of 95dp converted to pixels for this screen.
	// Images are cached on disk but not in memory.
	mDisplayOptionsAvatar = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_default)
		.showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default)
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false)
		.cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(
			95.0F, mContext)))
		.handler(new Handler()).build();

    }

    /**
     * Finds the views, binds the adapter, installs every listener and finally loads the data
     * through init. It needs the header view as well as the main view because the scope name
     * widgets live in the header layout.
     */
    private void initView(View view, View header) {
        mGridViewHeaderHolder = (LinearLayout) header.findViewById(R.id.scope_name_holder);
        mScopeName = (TextView) header.findViewById(R.id.scope_name);

        mChoosedPhotoNumber = (TextView) view.findViewById(R.id.tv_choosed_photo_number);

        mUploadActionBar = (RelativeLayout) view.findViewById(R.id.upload_media_actionbar);
        mSelectMediaCancel = (ImageView) view.findViewById(R.id.upload_media_cancel);
        mSelectMedia = ((TextView) view.findViewById(R.id.upload_media_select_photo));
        mSelectMediaUpload = ((ImageView) view.findViewById(R.id.upload_media));

        view.findViewById(R.id.tv_album).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        mNext = (TextView)view.findViewById(R.id.tv_next);
        mNext.setOnClickListener(this);

        mSelectMediaGridView = (StaggeredGridView) view
                .findViewById(R.id.upload_media_staggeredGridView);

        mUploadSelectMedia = ((TextView) view.findViewById(R.id.upload_media_upload));

        // The adapter shares the same list objects as this fragment instead of copies, so later
        // changes to these lists are visible to it.
        mImageAdapter = new SelectMediaToUploadImageAdapter(mContext, imagesToShow,
                mediaToBeUploaded);

        // use the displayed value for grid
        mSelectMediaGridView.setAdapter(mImageAdapter);

        if (null != mScopeName) {
            if (null != mScopeNameText) {
                mScopeName.setText(mScopeNameText);
            }
        }

        // Needs at least one path. It starts UploadMediaService with the first path as the intent
        // data and the whole list as an extra, then closes the host without waiting for the
        // upload.
        mSelectMediaUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (InScopeSelectMediaToUploadFragment.this.mediaToBeUploaded.isEmpty()) {
                    Toast.makeText(mContext, R.string.please_choose_picture, Toast.LENGTH_SHORT).show();
                    return;
                }
                // launch current content intent to upload the media
                mServiceIntent = new Intent(v.getContext(), UploadMediaService.class)
                        .setData(Uri.parse(InScopeSelectMediaToUploadFragment.this.mediaToBeUploaded
                                .get(0)))
                        .putExtra("UserId", mMyUserId)
                        .putExtra("ScopeId", mScopeId)
                        .putExtra("ScopeName", mScopeNameText)
                        .putStringArrayListExtra("MediaUploadList",
                                InScopeSelectMediaToUploadFragment.this.mediaToBeUploaded);
                v.getContext().startService(InScopeSelectMediaToUploadFragment.this.mServiceIntent);
                getActivity().finish();
            }

        });

        // In add mode it hands the selection straight back to the caller. Otherwise it opens the
        // info editor, whose outcome arrives in onActivityResult under Request_Media_Add.
        mUploadSelectMedia.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(isAddPicture){
                    isAddPicture();
                }else {
                    Intent uploadIntent = new Intent(getActivity(), PictureEditInfoFragmentActivity.class)
                            .putExtra("UserId", mMyUserId)
                            .putExtra("ScopeId", mScopeId)
                            .putExtra("ScopeName", mScopeNameText);
                    uploadIntent.putExtra("pic_files", mediaToBeUploaded);
                    uploadIntent.putExtra("only_picture_text", isOnlyPictureText);
                    startActivityForResult(uploadIntent, Request_Media_Add);
                }
            }
        });


	// Toggles one grid position. The path comes from the adapter item, and pictureFromAlbum at
	// that position is used only when there is no item. For example, with limitCount 3 and three
	// pictures already chosen, tapping a fourth shows the limit toast and changes nothing.
	mImageAdapter.setPictureIsCheckedListener(new SelectMediaToUploadImageAdapter.PictureIsCheckedListener() {
		@Override
		public void onPictureIsChecked(View v, int position) {
			LocalMediaItem item = null;
			if(mImageAdapter == null){
				item = null;
			}else {
				item = mImageAdapter.getItem(position);
			}

			// Already checked, so this tap unchecks the position and removes its path.
			if(checkedPosition.contains(position+"")){ //如果包含， 则是移除
				checkedPosition.remove(position+"");
				if(mediaToBeUploaded!= null && item !=null){
					mediaToBeUploaded.remove(item.getFullImagePath());
				}else if(pictureFromAlbum!=null){
					mediaToBeUploaded.remove(pictureFromAlbum.get(position));
				}
			}else {
				if(limitCount!=-1 && mediaToBeUploaded.size() >= limitCount){
					Toast.makeText(mContext,String.format(getString(R.string.picture_count_limit),limitCount),Toast.LENGTH_SHORT).show();
					return;
				}
				checkedPosition.add(position+"");
				if(mediaToBeUploaded!= null && item !=null){
					mediaToBeUploaded.add(item.getFullImagePath());
				}else if(pictureFromAlbum!=null){
					mediaToBeUploaded.add(pictureFromAlbum.get(position));
				}
			}
			// Shows the selection counter and highlights the next button when anything is checked,
			// and hides the counter otherwise. onActivityResult repeats this after a preview.
			if(checkedPosition.size()>0){
				mChoosedPhotoNumber.setVisibility(View.VISIBLE);
				mChoosedPhotoNumber.setText(""+checkedPosition.size());
				mNext.setTextColor(getResources().getColor(R.color.choosedphoto));
			}else {
				mNext.setTextColor(getResources().getColor(R.color.choosephoto));
				mChoosedPhotoNumber.setVisibility(View.GONE);
			}
			updateUploadTitle();
			mImageAdapter.setMediaToBeUploaded(mediaToBeUploaded);
		}
	});

        mSelectMediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               // Header views take up the first grid positions, so they are subtracted to get the
               // adapter index. For example, with one header, clicking position 5 opens item 4.
               int itemp = position - mSelectMediaGridView.getHeaderViewsCount();

                Intent intent = new Intent(getContext(),PreviewActivity.class);
                intent.putExtra("is_add",isAddPicture);
                intent.putExtra("finish_to_text",finishToText);
                intent.putExtra("activity_header",activityHeader);
                intent.putExtra("is_start_me_activity",isStartMeActivity);
                intent.putExtra("only_picture_text", isOnlyPictureText);
                intent.putExtra("my_user_id",mMyUserId);
                intent.putExtra("my_scope_id",mScopeId);
                intent.putExtra("my_scope_name_text",mScopeNameText);
                intent.putExtra("Now_Position", itemp);
                // The cast holds because checkedPosition is always created as an ArrayList.
                intent.putStringArrayListExtra("Checked_Picture", (ArrayList<String>) checkedPosition);
                intent.putStringArrayListExtra("pathUriArray",pictureFromAlbum);
                // The preview answers with result code 200 or 1000, which are handled below.
                startActivityForResult(intent,1000);
            }
        });

        mSelectMediaCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                getActivity().finish();
            }
        });

        init();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the host container decides how it is sized.
        View view = inflater.inflate(R.layout.select_media_to_upload_fragment_layout, null, false);
        View headerView = inflater.inflate(R.layout.select_media_to_upload_activity_gridview_header,
                null);
        initView(view, headerView);
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
		// These branches test resultCode and not requestCode, so they run whatever screen
		// answered, and more than one block, including the requestCode switch at the end, can act
		// on the same result.
		if(resultCode == 201){ //加号添加图片进来的
			mediaToBeUploaded = data.getStringArrayListExtra("pic_files");
			isAddPicture();
		}
		if(resultCode == 200){
               // Rebuilds the path list from the positions the preview returns, keeping their
               // order. For example, ["2","0"] gives the paths of entries 2 and 0, in that order.
               // The list is cleared in place so the adapter's shared reference stays current.
               if(data.getStringArrayListExtra("update_checked_position") != null){
				   checkedPosition.clear();
				   checkedPosition.addAll(data.getStringArrayListExtra("update_checked_position"));
				   int positionToShow = data.getIntExtra("now_picture_position", 0);
				   //refresh bottom bar to-be-uploaded medias
				   mediaToBeUploaded.clear();

				   for (String c : checkedPosition) {
					   String url = entries.get(Integer.parseInt(c)).getFullImagePath();
					   mediaToBeUploaded.add(url);
				   }
				   mImageAdapter.setMediaToBeUploaded(mediaToBeUploaded);
				   updateUploadTitle();
				   // Scrolls the grid to the picture that was last shown in the preview.
				   mSelectMediaGridView.smoothScrollToPosition(positionToShow);
			   }

			if(checkedPosition.size()>0){
				mChoosedPhotoNumber.setVisibility(View.VISIBLE);
				mChoosedPhotoNumber.setText(""+checkedPosition.size());
				mNext.setTextColor(getResources().getColor(R.color.choosedphoto));
			}else {
				mNext.setTextColor(getResources().getColor(R.color.choosephoto));
				mChoosedPhotoNumber.setVisibility(View.GONE);
			}
		}

		// Any OK result closes the host. When the result carries the finish flag, a created scope
		// is forwarded under "Scope", with "CreateScope" set to 0.
		if (resultCode == Activity.RESULT_OK) {
			if(data == null){
				return;
			}
			if(data.getBooleanExtra("finish",false)){
				Scope scope = (Scope) data.getSerializableExtra("create_scope");
				Intent intent_back = new Intent();
				if (scope != null){
					intent_back.putExtra("CreateScope",0);
					intent_back.putExtra("Scope",scope);
				}
				intent_back.putExtra("finish",true);
				getActivity().setResult(Activity.RESULT_OK,intent_back);
			}
			getActivity().finish();
		}

		// The preview's direct-finish answer returns its own path list to the caller through
		// isAddPicture.
		if(resultCode ==1000){
			if (data == null) {
				return;
			}
			mediaToBeUploaded = data.getStringArrayListExtra("pic_files");
			isAddPicture();
		}

		// For Request_Media_Add with the finish flag, an OK result has already been handled by the
		// block above. A result with a different code is forwarded here in the same way.
		switch (requestCode) {
			case Request_Media_Add:
				if (data != null){
					if(data.getBooleanExtra("finish",false)){
						Scope scope = (Scope) data.getSerializableExtra("create_scope");
						Intent intent_back = new Intent();
						if (scope != null){
							intent_back.putExtra("CreateScope",0);
							intent_back.putExtra("Scope",scope);
						}
						intent_back.putExtra("finish",true);
						getActivity().setResult(Activity.RESULT_OK,intent_back);
						getActivity().finish();
					}
				}
				break;
			// The album chooser's result intent is passed through unchanged when it carries the
			// finish flag.
			case Request_To_Album:
				if (data != null){
					if(data.getBooleanExtra("finish",false)){
						getActivity().setResult(Activity.RESULT_OK,data);
						getActivity().finish();
					}
				}
				break;
		}
    }

    @Override
    public void onClick(View v) {
        // This local variable hides the mIntent field, so the field is never set here.
        Intent mIntent;
        switch (v.getId()){
            case R.id.tv_cancel:
                getActivity().finish();
                break;
            case R.id.tv_next:
                if(isAddPicture){
                    isAddPicture();
                }else {
					if(mediaToBeUploaded.size() ==0){
						Toast.makeText(mContext,R.string.please_choose_picture,Toast.LENGTH_SHORT).show();
						break;
					}
					// In text mode the text editor opens instead of the info editor, with the
					// header text passed along.
					if(finishToText){ //直接跳转到 照片文字编辑页面。
						Intent upIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
						upIntent.putExtra("pic_files", mediaToBeUploaded);
						upIntent.putExtra("activity_header",activityHeader);
						startActivityForResult(upIntent, Request_Media_Add);
						break;
					}
                    Intent uploadIntent = new Intent(getActivity(), PictureEditInfoFragmentActivity.class)
                            .putExtra("UserId", mMyUserId)
                            .putExtra("ScopeId", mScopeId)
                            .putExtra("ScopeName", mScopeNameText);
                    uploadIntent.putExtra("pic_files", mediaToBeUploaded);
                    uploadIntent.putExtra("is_start_me_activity",isStartMeActivity);
                    uploadIntent.putExtra("only_picture_text", isOnlyPictureText);
                    startActivityForResult(uploadIntent, Request_Media_Add);
                }
                break;
            case R.id.tv_album:
                // Hands every mode flag and the limit to the album chooser so it behaves the same
                // way as this screen. Its outcome is handled under Request_To_Album.
                mIntent = new Intent(mContext, ChoosePictureFromAlbumFragmentActivity.class);
                mIntent.putExtra("Scope",mScopeItem);
                mIntent.putExtra("is_add",isAddPicture);
                mIntent.putExtra("limit_count",limitCount);
                mIntent.putExtra("only_picture_text",isOnlyPictureText);
                mIntent.putExtra("finish_to_text",finishToText);
                mIntent.putExtra("activity_header",activityHeader);
                mIntent.putExtra("is_start_me_activity",isStartMeActivity);
                startActivityForResult(mIntent,Request_To_Album);
                break;
        }

    }

    /**
     * Returns the current path list to the caller with result code 100 and closes the host. The
     * caller therefore gets whatever list mediaToBeUploaded refers to at that moment.
     */
    private void isAddPicture(){
        //如果是添加图片进来的.按保存时，设置返回值。
        Intent intent = new Intent();
        intent.putExtra("pic_files",mediaToBeUploaded);
        getActivity().setResult(100,intent);
        getActivity().finish();
    }

    /**
     * Initialize the component
     */
    protected void init() {
	    // fetch all the thumbnails
        if (pictureFromAlbum != null){
            // Each supplied path is wrapped as an item with an empty first field and the path as
            // its image path, so grid positions follow the order of pictureFromAlbum.
            entries = new ArrayList<>();
            for (String uri : pictureFromAlbum){
                LocalMediaItem item = new LocalMediaItem("", uri);
                entries.add(item);
            }
            mImageAdapter.addEntries(entries);
        }else {
            // Without a supplied list, the grid shows the device album thumbnails, all added in
            // one batch.
            entries = ScopeUtils.getAlbumThumbnails(mContext);
            mImageAdapter.addEntries(entries);
        }

	// upload broadcast filter; no receiver is registered with it
	IntentFilter filter = new IntentFilter("com.jalnotix.android.uploadmediaservice.BROADCAST");

    }

    /**
     * Copies the slice from index page*mPageSize up to but not including (page+1)*mPageSize from
     * entries into the adapter. For example, page 1 with size 50 and 70 entries adds items 50 to
     * 69 and sets mLastPage. The mHasRequestedMore flag is reset afterwards so that another page
     * can be requested.
     */
    private void onLoadMoreItems(int page, int mPageSize) {
	ArrayList<LocalMediaItem> newEntries = new ArrayList<>();
	// Create a new list with the entries to be added
	for (int i = page * mPageSize; i < (page + 1) * mPageSize; i++) {
	    // If we reached the end of the list set mLastPage
	    // to true so we get no more page requests
	    if (i >= entries.size()) {
		mLastPage = true;
		break;
	    }

	    newEntries.add(entries.get(i));
	}

	if (!newEntries.isEmpty()) {
	    // add entries to the dataset
	    if (null != mImageAdapter) {
		mImageAdapter.addEntries(newEntries);
	    }
	}

	mHasRequestedMore = false;
    }

    /**
     * Sets the header text from the number of selected paths: 0 shows the select prompt, 1 uses
     * the singular string, and 2 or more use the plural string after the count.
     */
    private void updateUploadTitle() {
	int num = mediaToBeUploaded.size();
	mSelectMedia.setText(num > 0 ? (num > 1 ? num + " "
		+ getResources().getString(R.string.upload_media_activity_photos_selected) : num + " "
		+ getResources().getString(R.string.upload_media_activity_photo_selected)) : getResources()
		.getString(R.string.upload_media_activity_select_photos));
    }

}
