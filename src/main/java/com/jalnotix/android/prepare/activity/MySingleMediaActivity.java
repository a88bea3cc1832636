/*
 * Shows a swipeable pager of photos passed in by the launching intent, and keeps the caption,
 * counts, source line and like buttons below it in step with the selected page. Clicks on the
 * current page start background calls through pantoOperations for like, unlike, report and
 * removal, open the edit and rescope screens, or hand a download to the system DownloadManager.
 * Likes are applied locally first and rolled back if the like call fails. Deletions made here or
 * on the edit screen drop the entry from the pager and are counted, and onBackPressed returns the
 * count with the remaining list and last position.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.flurry.android.FlurryAgent;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaEditActivity;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.object.ScopeExternalStorage;
import com.jalnotix.android.prepare.adapter.SingleMediaPagerAdapter;
import com.jalnotix.android.prepare.fragment.CommentFragment;
import com.jalnotix.android.prepare.view.ListViewForScrollView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.utils.S3Utils;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every clickable control registers this activity as its listener, so onClick dispatches on the
 * view id and acts on imageInfo.get(lastPosition).
 */
public class MySingleMediaActivity extends AppCompatActivity implements OnClickListener {

	private ViewPager mViewPager;
	private SingleMediaPagerAdapter mediaPagerAdapter;
	/**
	 * Index of the page now shown. It is -1 until getData copies the start position, and after
	 * that onPageSelected keeps it current for every action that reads it.
	 */
	private int lastPosition = -1;
	/**
	 * Result code sent back by onBackPressed. It is 10, not RESULT_OK, so the caller has to check
	 * for this value.
	 */
	private int SingleMedia_OK = 10;
	private TextView title, photoComefrom, photoTime, visitNumber, commentNumber, allComment, pagerSize, nowPosition;
	private ListViewForScrollView lvComment;
	private LinearLayout moreAction;
	private TextView report, save;
	private TextView description;
	private FlowLayout likeAvatar;
	private ImageView back, like, liked, pick, comment, more, saveImage;
	private ArrayList<Comment> commentList;
	private int firstPosition = 0;
	private List<ImageInfo> imageInfo;
	private PantoOperations pantoOperations;
	private ScopeBase mScopeItem;
	private User mCurrentUser;
	private long mSearchId;
	private long mMyId;
	private List<ImageInfo> mUpdatedEntries;
	private List<ImageInfo> mRemovedEntries;
	private Scope mScop;
	private CommentFragment mCommentFragment;
	private boolean isFromMail;
	private boolean isliked;
	/**
	 * Number of photos deleted during this visit. The confirm dialog and an edit result that
	 * reports a deletion both raise it, and onBackPressed returns it as DeleteImageNumber.
	 */
	private int deletedImages = 0;

	/**
	 * The layout must be set before initView looks up views, and the user fetch starts first so it
	 * runs while the pager is built. If the connection lookup throws, pantoOperations stays null;
	 * each background task catches the resulting exception and reports failure instead of
	 * crashing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_media);
		try {
			pantoOperations = ((MainApplication) getApplicationContext()).getConnectionRepository().findPrimaryConnection(PantoOperations.class)
					.getApi();
		} catch (Exception e) {
			// Do nothing, if the helper gets initialized without socialConection
			// attached to it.
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"JalnoTixPrefsFile", MODE_PRIVATE);
		mMyId = sharedPreferences.getLong("UserId", 0);
		getCurrentUser();
		initView();
	}

	/**
	 * Looks up every view and registers the click listeners before getData and initData run,
	 * because initData fills these views from the intent data.
	 */
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.vp_singlemedia);
		back = (ImageView) findViewById(R.id.singlemedia_iv_back);
		like = (ImageView) findViewById(R.id.singlemedia_iv_like);
		liked = (ImageView) findViewById(R.id.singlemedia_iv_liked);
		pick = (ImageView) findViewById(R.id.singlemedia_iv_pick);
		comment = (ImageView) findViewById(R.id.singlemedia_iv_comment);
		more = (ImageView) findViewById(R.id.singlemedia_iv_more);
		photoComefrom = (TextView) findViewById(R.id.tv_photo_comer);
		photoTime = (TextView) findViewById(R.id.tv_photo_time);
		visitNumber = (TextView) findViewById(R.id.tv_visit_number);
		description = (TextView) findViewById(R.id.tv_description);
		likeAvatar = (FlowLayout) findViewById(R.id.fl_like_avater);
		commentNumber = (TextView) findViewById(R.id.tv_comment_number);
		allComment = (TextView) findViewById(R.id.tv_all_comment);
		lvComment = (ListViewForScrollView) findViewById(R.id.lv_comment);
		title = (TextView) findViewById(R.id.tv_singlemedia_title);
		moreAction = (LinearLayout) findViewById(R.id.ll_more_action);
		save = (TextView) findViewById(R.id.tv_singlemedia_save);
		report = (TextView) findViewById(R.id.tv_singlemedia_report);
		saveImage = (ImageView)findViewById(R.id.iv_scope_mine_save);
		nowPosition = (TextView)findViewById(R.id.tv_scope_mine_position);
		pagerSize = (TextView)findViewById(R.id.tv_scope_mine_pagesize);
		saveImage.setOnClickListener(this);
		back.setOnClickListener(this);
		pick.setOnClickListener(this);
		comment.setOnClickListener(this);
		like.setOnClickListener(this);
		liked.setOnClickListener(this);
		more.setOnClickListener(this);
		allComment.setOnClickListener(this);
		save.setOnClickListener(this);
		report.setOnClickListener(this);
		getData();
		initData();
	}

	/**
	 * Reads the launch extras. The Position extra is unboxed from Integer, so it must be present.
	 * The Scope extra is read twice, once as Scope and once as ScopeBase, which editMedia passes
	 * on. Fresh removed and updated lists are created on each call.
	 */
	@SuppressWarnings("unchecked")
	public void getData() {
		mRemovedEntries = new ArrayList<ImageInfo>();
		mUpdatedEntries = new ArrayList<ImageInfo>();
		Intent intent = getIntent();
		isFromMail = intent.getBooleanExtra("is_from_mail", false);
		mScop = (Scope) intent.getSerializableExtra("Scope");
		imageInfo = (List<ImageInfo>) intent.getSerializableExtra("MediaDetailsSerialized");
		firstPosition = (Integer) intent.getSerializableExtra("Position");
		mScopeItem = (ScopeBase) intent.getSerializableExtra("Scope");
		mSearchId = intent.getLongExtra("MediaSearchId", 0);
		lastPosition = firstPosition;
	}

	/**
	 * Builds the pager over imageInfo, jumps to the starting page and fills the counter and
	 * details for it before the page listener is attached. That way the first page is shown
	 * without waiting for a selection event. With an offscreen limit of 2, two pages on each side
	 * of the current one stay built.
	 */
	private void initData() {
		mediaPagerAdapter = new SingleMediaPagerAdapter(MySingleMediaActivity.this, imageInfo);
		mediaPagerAdapter.setIsFromMail(isFromMail);
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mediaPagerAdapter);
		mViewPager.setCurrentItem(firstPosition);
		// The counter is the index plus one over the total; for example, the third of five photos
		// shows "3" next to "/5".
		pagerSize.setText("/"+imageInfo.size() + "");
		nowPosition.setText(lastPosition+1 + "");
		initPageData(firstPosition);
		mViewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// lastPosition is updated first, because initPageData and every click handler read the
			// photo at that index.
			@Override
			public void onPageSelected(int positon) {
				lastPosition = positon;
				initPageData(lastPosition);
				nowPosition.setText(lastPosition+1 + "");
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Fills the detail views from the entry at position. Counts of zero or below show as "0", and
	 * larger counts go through ScopeUtils.countToString. When the entry has no stats, the counts,
	 * description and like buttons keep whatever the previous page set. Otherwise the like and
	 * liked buttons are toggled so that one of the two is visible, matching the liked flag.
	 */
	private void initPageData(int position) {
			initLikeAvatar();
			initPhotoSource(imageInfo, position);
			photoTime.setText(ScopeTimeUtil.TimeDifferenceToLongString(imageInfo
					.get(position).getUploadTime(), MySingleMediaActivity.this));
			if (imageInfo.get(position).getStats() != null) {
				visitNumber.setText(imageInfo.get(position).getStats()
						.getViewCount() <= 0 ? "0" : ScopeUtils.countToString(imageInfo
						.get(position).getStats().getViewCount()));
				commentNumber.setText(imageInfo.get(position).getStats()
						.getCommentCount() <= 0 ? "0" : ScopeUtils.countToString(imageInfo
						.get(position).getStats().getCommentCount()));
				// The description is visible only for a non-null, non-empty string, and its text
				// is set only when it is shown.
				description.setVisibility(imageInfo.get(position)
						.getDescription() != null
						&& !imageInfo.get(position).getDescription().isEmpty() ? View.VISIBLE
						: View.GONE);
				if (description.getVisibility() == View.VISIBLE) {
					description.setText(imageInfo.get(position)
							.getDescription());
				}
				isliked = imageInfo.get(position)
						.getStats().isLiked();
				if(isliked){
					like.setVisibility(View.GONE);
					liked.setVisibility(View.VISIBLE);
				} else{
					like.setVisibility(View.VISIBLE);
					liked.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Picks the credit line from the source type. Any other type falls back to "@" plus the
	 * owner's name, or an empty string when there is no owner.
	 */
	private void initPhotoSource(List<ImageInfo> infos, int position) {
		switch (infos.get(position).getSourceType()) {
		case WB:
			photoComefrom.setText("@weibo");
			break;
		case YP:
			photoComefrom.setText(R.string.name_yp);
			break;
		case SM:
			photoComefrom.setText(R.string.name_sm);
			break;
		default:
			photoComefrom
					.setText(infos.get(position).getOwner() == null ? ""
							: "@"
									+ infos.get(position).getOwner().getName());
		}
	}

	private void initLikeAvatar() {
		for (int i = 0; i < 10; i++) {
		}
	}

	/**
	 * Both save controls, the menu text and the icon, download the current photo.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_singlemedia_save:
			if (imageInfo.get(lastPosition) != null) {
				saveMedia(imageInfo.get(lastPosition));
			}
			break;
			
		case R.id.iv_scope_mine_save:
			if (imageInfo.get(lastPosition) != null) {
				saveMedia(imageInfo.get(lastPosition));
			}
			break;
		case R.id.singlemedia_iv_like:
			// Like the photo
			if (imageInfo.get(lastPosition).getStats() != null && !imageInfo.get(lastPosition).getStats().isLiked()) {
				// The like is applied before the request is sent: the flag is set and the count
				// goes up by one, so 4 likes becomes 5. SetMediaLikeTask sets it back to 4 if the
				// call fails. This only runs when stats exist and the photo is not already liked.
				imageInfo.get(lastPosition).getStats().setLiked(true);
				imageInfo.get(lastPosition).getStats().setLikeCount(
						imageInfo.get(lastPosition).getStats().getLikeCount() + 1);
				setMediaLike(imageInfo.get(lastPosition).getId());
				like.setVisibility(View.GONE);
				liked.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.singlemedia_iv_liked:
			if(imageInfo.get(lastPosition)!=null && imageInfo.get(lastPosition).getStats() !=null){
				// Unliking lowers the count by one and swaps the buttons at once.
				// SetMediaUnlikeTask does nothing with its outcome, so this local change stands
				// either way.
				imageInfo.get(lastPosition).getStats().setLiked(false);
				imageInfo.get(lastPosition).getStats().setLikeCount(
						imageInfo.get(lastPosition).getStats().getLikeCount() - 1);
				setMediaUnlike(imageInfo.get(lastPosition).getId());
				like.setVisibility(View.VISIBLE);
				liked.setVisibility(View.GONE);
			}
			break;
		case R.id.singlemedia_iv_pick:
			// The adapter's bitmap is written to a file first, and the rescope screen starts only
			// when that file was created. startRescopeActivity also requires the current user to
			// have loaded.
			File f = ScopeImageUtils.storeBitmapToFile(mediaPagerAdapter.getBitmap(), this);
			if (imageInfo.get(lastPosition) != null && f != null) {
				startRescopeActivity(imageInfo.get(lastPosition), lastPosition, f.getAbsolutePath());
			}
			break;
		case R.id.singlemedia_iv_more:
			// The own-photo menu (delete and edit) appears only when the owner's id equals the
			// stored user id. A missing owner or owner id falls through to the report menu.
			if(imageInfo.get(lastPosition).getOwner() != null && imageInfo.get(lastPosition).getOwner().getId() != null && imageInfo.get(lastPosition).getOwner().getId() == mMyId){
				moreActiionForOwn();
			} else{
				moreActionForOther();
			}
			break;
		case R.id.singlemedia_iv_back:
			onBackPressed();
			break;
		}

	}

	/**
	 * Popup that offers only the report action, for someone else's photo.
	 */
	private void moreActionForOther(){
		View contentView = View.inflate(this, R.layout.item_scope_mine_reporter, null);
		Button reporter = (Button) contentView.findViewById(R.id.bt_more_action_reporte);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup));
		int[] location = new int[2];
		more.getLocationOnScreen(location);
		// measure(0,0) measures the content with an unspecified size, so its width and height are
		// known for placement before it is shown.
		popupWindow.getContentView().measure(0, 0);

		// Centres the popup over the more button and raises it 100 pixels above the button. For
		// example, a button at x=900 that is 80 wide, with a 200-wide popup, gives x = 900 + 40 -
		// 100 = 840.
		popupWindow.showAtLocation(more, Gravity.TOP,
				location[0] + more.getWidth() / 2 - popupWindow.getContentView().getMeasuredWidth() / 2,
				location[1] - popupWindow.getContentView().getMeasuredHeight() - 100);
		reporter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				reporterPhoto();
			}
		});
	}

	/**
	 * Uses the same placement as the report popup, but offers delete and edit for the user's own
	 * photo. Edit passes the current index so the edit result can be matched back to it.
	 */
	private void moreActiionForOwn(){
		View contentView = View.inflate(this, R.layout.item_scope_mine_delandedit, null);
		Button delete = (Button) contentView.findViewById(R.id.bt_more_action_delete);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup));
		int[] location = new int[2];
		more.getLocationOnScreen(location);
		popupWindow.getContentView().measure(0, 0);

		popupWindow.showAtLocation(more, Gravity.TOP,
				location[0] + more.getWidth() / 2 - popupWindow.getContentView().getMeasuredWidth() / 2,
				location[1] - popupWindow.getContentView().getMeasuredHeight() - 100);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				deletePhoto();
			}
		});
		Button edit = (Button)contentView.findViewById(R.id.bt_more_action_edit);
		edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// lastPosition is read when edit is tapped, not when the menu opened.
				editMedia(imageInfo.get(lastPosition), lastPosition);
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Confirmation sheet for reporting. Confirming logs an analytics event, closes the dialog and
	 * reports the current photo.
	 */
	private void reporterPhoto(){
		final Dialog dialog = new Dialog(MySingleMediaActivity.this,
				R.style.DialogSlideAnimation);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_common_positive_negative, null);
		final TextView delete = (TextView) dialogView
				.findViewById(R.id.dialog_common_postive_action);
		TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
		
		delete.setText(R.string.single_media_activity_more_action_dialog_report_confirm_button);
		final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
		
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Single image report");
				dialog.dismiss();

				reportMedia(imageInfo.get(lastPosition));
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The window attributes are copied, widened to the full screen width, anchored to the
		// bottom and applied after show(). ColorDrawable(0) is fully transparent, so only the
		// inflated layout is visible.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    
		dialog.show();
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	
	/**
	 * Same bottom sheet as the report dialog, worded for deletion. Confirming counts the deletion
	 * and starts removal of the current photo; the task's onPreExecute removes it locally before
	 * the server call.
	 */
	private void deletePhoto(){
		final Dialog dialog = new Dialog(MySingleMediaActivity.this,
				R.style.DialogSlideAnimation);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_common_positive_negative, null);
		final TextView delete = (TextView) dialogView
				.findViewById(R.id.dialog_common_postive_action);
		TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
		
		delete.setText(R.string.single_media_activity_more_action_dialog_delete_confirm_button);
		final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
		
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Single image delete");
				dialog.dismiss();
				deletedImages = deletedImages+1;
				removeMediaFromScope(imageInfo.get(lastPosition), lastPosition);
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
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Sends a like for one media id and rolls the local like back on failure.
	 */
	private class SetMediaLikeTask extends AsyncTask<Long, Void, Boolean> {
		private Long mediaId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			boolean isOK = false;
			// Kept in a field because onPostExecute needs the id to find the entries to roll back.
			mediaId = params[0];
			try {
				// Any exception, including a null pantoOperations, yields false; onPostExecute
				// then undoes the local like.
				isOK = pantoOperations.like(params[0]);
			} catch (Exception e) {
			}
			return isOK;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			// On failure, each entry with this id that is still marked liked has its flag cleared
			// and its count lowered by one. The buttons switch back only if that entry is the page
			// on screen, since the user may have swiped away. The size check keeps lastPosition
			// inside a list that may have shrunk.
			if (response == null || !response) {
				for (ImageInfo info : imageInfo) {
					if (info != null && mediaId.equals(info.getId()) && info.getStats() != null
							&& info.getStats().isLiked()) {
						info.getStats().setLiked(false);
						info.getStats().setLikeCount(info.getStats().getLikeCount() - 1);
						if (lastPosition < imageInfo.size() && imageInfo.get(lastPosition) == info) {
							like.setVisibility(View.VISIBLE);
							liked.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends an unlike for the media id, with 0 as the second argument.
	 */
	private class SetMediaUnlikeTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			boolean isOK = false;
			try {
				isOK = pantoOperations.unlike(params[0], 0L);
			} catch (Exception e) {
			}
			return isOK;
		}

		@Override
		protected void onPostExecute(Boolean response) {
		}
	}

	/**
	 * On API 11 and later, tasks run on the shared thread pool instead of the serial default
	 * executor, so a slow like does not hold up other requests. Older versions use execute. The
	 * launch helpers below follow the same pattern.
	 */
	void setMediaLike(long mediaId) {
		if (Build.VERSION.SDK_INT >= 11) {
			new SetMediaLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaId);
		} else {
			new SetMediaLikeTask().execute(mediaId);
		}
	}

	void setMediaUnlike(long mediaId) {
		if (Build.VERSION.SDK_INT >= 11) {
			new SetMediaUnlikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaId);
		} else {
			new SetMediaUnlikeTask().execute(mediaId);
		}
	}

	/**
	 * Does nothing without a retina image and a storage directory. The file name is SAVED_ plus a
	 * year-to-seconds timestamp, with .jpg added only for images. DownloadManager writes it under
	 * DCIM/Scope over Wi-Fi or mobile data but not while roaming. The saved toast appears as soon
	 * as the request is queued, before the download finishes. Any exception while building or
	 * queuing the request shows the error toast instead.
	 */
	protected void saveMedia(ImageInfo mediaDetails) {
		if (mediaDetails != null && mediaDetails.getRetina() != null) {
			ScopeExternalStorage mExternalStorage = new ScopeExternalStorage(this);
			File path = mExternalStorage.getScopeStorageDir();
			String finalname = null;
			if (path != null) {
				try {
					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					Uri Download_Uri = Uri.parse(mediaDetails.getRetina().getUrl());
					DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

					Date currentTime = Calendar.getInstance().getTime();
					SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
					finalname = "SAVED_" + s.format(currentTime)
							+ (mediaDetails.getMediaType() == MediaType.IMAGE ? ".jpg" : "");
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
							| DownloadManager.Request.NETWORK_MOBILE)
							.setAllowedOverRoaming(false)
							.setTitle(mediaDetails.getCaption() == null ? "" : mediaDetails.getCaption())
							.setDescription(mediaDetails.getDescription() == null ? "" : mediaDetails.getDescription())
							.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, "Scope/" + finalname);
					if (Build.VERSION.SDK_INT >= 11) {
						request.allowScanningByMediaScanner();
					}

					dm.enqueue(request);
					ScopeUtils.customToast(
							getResources().getString(R.string.single_media_activity_more_action_image_saved),
							Toast.LENGTH_SHORT, getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0, 0);
					MediaScannerConnection.scanFile(this, new String[] { path.getAbsolutePath() + finalname }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							});
				} catch (Exception e) {
					ScopeUtils.toast(
							getResources().getString(R.string.single_media_activity_image_save_error_message), this);
				}
			}
		}
	}

	/**
	 * Opens the edit screen with request code 120, passing the scope, the photo and its index.
	 * onActivityResult uses the returned index to place the result.
	 */
	protected void editMedia(ImageInfo mediaDetails, int position) {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), SingleMediaEditActivity.class);
		intent.putExtra("Scope", mScopeItem);
		intent.putExtra("EditMediaDetails", mediaDetails);
		intent.putExtra("EditMediaPosition", position);
		startActivityForResult(intent, 120);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 120: the edited photo takes its place in the list that onBackPressed
		// returns, and a photo deleted on the edit screen leaves the pager as a delete here does.
		if (requestCode == 120 && resultCode == RESULT_OK && data.getIntExtra("SingleMediaEditActivityResult", -1) == 0) {
			int position = data.getIntExtra("EditMediaPosition", -1);
			ImageInfo mediaDetails = (ImageInfo) data.getSerializableExtra("EditMediaDetails");
			// A result with no details or an index out of range is ignored. This also covers a
			// list that shrank while the edit screen was open.
			if (mediaDetails == null || position < 0 || position >= imageInfo.size()) {
				return;
			}
			if (data.getBooleanExtra("EditMediaDeleted", false)) {
				deletedImages = deletedImages+1;
				mediaPagerAdapter.updateEntryDelete(position);
				// If the list is now empty, the screen closes with the result built by
				// onBackPressed.
				if(imageInfo.size() == 0){
					onBackPressed();
				}
				pagerSize.setText("/"+imageInfo.size()+"");
				addRemovedEntries(mediaDetails);
			} else {
				imageInfo.set(position, mediaDetails);
				// Only the page on screen needs its details refreshed; other pages read the
				// replaced entry when they are selected.
				if (position == lastPosition) {
					initPageData(position);
				}
			}
		}
	}

	protected void reportMedia(ImageInfo mediaDetails) {
		if (mediaDetails != null) {
			ReportParam reportParam = new ReportParam(mediaDetails.getId(), ReportReason.COPYRIGHT);
			reportMedia(reportParam);
		}
	}

	private void reportMedia(ReportParam reportParam) {
		if (Build.VERSION.SDK_INT >= 11) {
			new ReportMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportParam);
		} else {
			new ReportMediaTask().execute(reportParam);
		}
	}

	/**
	 * Holds the two report arguments, because an AsyncTask takes one parameter type.
	 */
	class ReportParam {
		long mediaScopeId;
		ReportReason reportReason;

		public ReportParam(long mediaScopeId, ReportReason reportReason) {
			this.mediaScopeId = mediaScopeId;
			this.reportReason = reportReason;
		}
	}

	/**
	 * Runs the report call off the main thread. A null connection or any exception counts as
	 * failure, and onPostExecute shows the matching toast.
	 */
	private class ReportMediaTask extends AsyncTask<ReportParam, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(ReportParam... params) {
			boolean isOk = false;
			try {
				isOk = pantoOperations.report(params[0].mediaScopeId, params[0].reportReason);
			} catch (Exception e) {
			}
			return isOk;
		}

		@Override
		protected void onPostExecute(Boolean isOk) {
			if (isOk) {
				ScopeUtils.customToast(
						getResources().getString(R.string.have_report),
						Toast.LENGTH_SHORT, getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0,
						0);
			} else {
				ScopeUtils.customToast(
						getResources().getString(R.string.report_error),
						Toast.LENGTH_SHORT, getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0,
						0);
			}
		}
	}

	/**
	 * Returns the last shown index, the remaining list and the number of deletions, then finishes.
	 * It is also called when a delete leaves the list empty.
	 */
	@Override
	public void onBackPressed() {
			Intent intent = new Intent();
			intent.putExtra("LastPosition", lastPosition);
			intent.putExtra("NewScope", (Serializable)imageInfo);
			intent.putExtra("DeleteImageNumber", deletedImages);
			setResult(SingleMedia_OK, intent);
		finish();
	}

	/**
	 * Does nothing until FetchCurrentUserTask has stored a user, so a tap before the fetch
	 * completes, or after it failed, is ignored. Otherwise it starts the rescope screen with
	 * request code 100. It sends the thumbnail URL (or null), the rescope count (0 when stats are
	 * missing) and the saved bitmap path.
	 */
	protected void startRescopeActivity(ImageInfo mediaDetails, final int position, String filePath) {
		if (mediaDetails != null) {
			if (mCurrentUser != null) {
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), RescopeMediaFragmentActivity.class);

				intent.putExtra("MediaDetails", mediaDetails);

				intent.putExtra("ScopeUserId", mCurrentUser.getId());
				intent.putExtra("MediaScopeId", mediaDetails.getId());
				intent.putExtra("MediaUrl", mediaDetails.getThumbnail() == null ? null : mediaDetails.getThumbnail()
						.getUrl());
				intent.putExtra("RescopeCount", mediaDetails.getStats() == null ? 0 : mediaDetails.getStats()
						.getRescopeCount());
				intent.putExtra("RescopeMediaPosition", position);
				intent.putExtra("MediaFilePath", filePath);
				startActivityForResult(intent, 100);
			}
		}
	}

	/**
	 * Loads the signed-in user in the background; any failure leaves mCurrentUser null.
	 */
	@SuppressWarnings("rawtypes")
	private class FetchCurrentUserTask extends AsyncTask<Void, Void, User> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected User doInBackground(Void... param) {
			User user = null;
			try {
				user = pantoOperations.currentUser();
			} catch (Exception e) {
			}
			return user;
		}

		@Override
		protected void onPostExecute(User result) {
			mCurrentUser = result;
		}
	}

	@SuppressWarnings("rawtypes")
	void getCurrentUser() {
		if (Build.VERSION.SDK_INT >= 11) {
			new FetchCurrentUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new FetchCurrentUserTask().execute();
		}
	}

	/**
	 * Removes one photo. onPreExecute first drops it from the pager on the main thread, then
	 * doInBackground asks the server to remove it from its scope, and the outcome is not acted on.
	 */
	@SuppressWarnings("rawtypes")
	private class RemoveMediaFromScopeTask extends AsyncTask<Void, Void, Boolean> {
		private long scopeId;
		private long mediaId;
		private ImageInfo media;
		private int position;

		/**
		 * The scope id comes from the photo's first scope, or is -1 when the photo has no scopes
		 * or that id is null.
		 */
		RemoveMediaFromScopeTask(long scopeId, ImageInfo media, int position) {
			if (media.getScopes() != null && (!media.getScopes().isEmpty())
					&& media.getScopes().get(0).getId() != null) {
				this.scopeId = media.getScopes().get(0).getId();
			} else {
				this.scopeId = -1;
			}
			this.media = media;
			this.mediaId = media.getId();
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request, so the page disappears at once. The
			// counter is then re-read from imageInfo, and the entry is recorded in
			// mRemovedEntries.
			mediaPagerAdapter.updateEntryDelete(position);
			if(imageInfo.size() == 0){
				onBackPressed();
			}
			pagerSize.setText("/"+imageInfo.size()+"");
			addRemovedEntries(this.media);
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			Boolean success = false;
			boolean deleteMediaFromS3Bucket = false;
			if (deleteMediaFromS3Bucket) {
				try {
					AwsToken awsToken = pantoOperations.getUserS3Token();
					AmazonS3Client s3Client = S3Utils.getS3Client(awsToken);
					if (s3Client != null) {
						if (media.getRetina() != null && media.getRetina().getFileName() != null) {
							DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest("example-media-bucket", media
									.getRetina().getFileName());
							s3Client.deleteObject(deleteObjectRequest);
						}

						if (media.getThumbnail() != null && media.getThumbnail().getFileName() != null) {
							DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest("example-media-bucket", media
									.getThumbnail().getFileName());
							s3Client.deleteObject(deleteObjectRequest);
						}
					}
				} catch (AmazonServiceException ase) {
				} catch (AmazonClientException ace) {
				} catch (Exception e) {
				}
			}

			try {
				// A null connection or any exception leaves success false.
				success = pantoOperations == null ? false : pantoOperations.removeMediaFromScope(scopeId, mediaId);
			} catch (Exception e) {
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.equals(true)) {
				// Do nothing for now
			}
		}
	}
	
	/**
	 * Records a deleted entry, creating the list if it is missing; null entries are skipped.
	 */
	private void addRemovedEntries(ImageInfo mediaDetails) {
		if (mediaDetails != null) {

			if (mRemovedEntries == null) {
				mRemovedEntries = new ArrayList<ImageInfo>();
			}
			mRemovedEntries.add(mediaDetails);
		}
	}
	
	/**
	 * Launches the removal task for the given entry and index, passing mSearchId as the scope
	 * argument.
	 */
	protected void removeMediaFromScope(ImageInfo mediaDetails,int position) {
		if (Build.VERSION.SDK_INT >= 11) {
			new RemoveMediaFromScopeTask(mSearchId,mediaDetails,position)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RemoveMediaFromScopeTask(mSearchId,mediaDetails,position).execute();
		}
	}
}
