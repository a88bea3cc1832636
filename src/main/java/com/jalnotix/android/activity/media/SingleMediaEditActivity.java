/*
 * Lets the user edit one media item's tags and description, or delete it from its scope, and then
 * reports the outcome to the calling screen. The item, its scope and its list position arrive as
 * intent extras. Tag edits change both a row of TagView chips and the item's tag list in place.
 * The description is edited in a separate activity whose result replaces the item. The flags
 * mHasUpdate and mHasDeleted record what changed; on back navigation a changed, undeleted item is
 * sent to the server on a background task, and the result intent carries the item, position, scope
 * and deleted flag.
 */
package com.jalnotix.android.activity.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveMediaFromScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.customview.TagView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.Tag;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleMediaEditActivity extends
		AsyncAppCompatWithTransitionActivity implements
		PantoRemoveMediaFromScopeAsyncTaskCallback {

	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;

	private PantoOperations pantoOperations;
	private PantoAsyncTasks pat;

	private EditText mEditTag;
	private TextView mDelete;
	private RelativeLayout mDescriptionHolder;
	private TextView mDescription;

	private FlowLayout mTagHolder;
	EditText mAddTagLine;
	EditText mAddTag;
	ImageView mAddTagDone;
	private ControlPanel mControlPanel;
	
	private ScrollView mScrollView;

	private List<Tag> mTags;

	private long mScopeId;
	
	@Override
	public void onStart() {
	    super.onStart();

	    // Start the Flurry session
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	 public void onStop() {
	    super.onStop();
	 
	    // End the Flurry session
	    FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.single_media_edit_activity_layout);

		// If looking up the connection throws, pantoOperations and pat stay null; deletion then
		// does nothing, and a later update fails inside the task's own catch block.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception error) {
			// TODO - Respond to failed api call
		}

		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

		// Loading, empty and failed images all show the same light gray placeholder; images are
		// cached on disk but not in memory, and RGB_565 uses two bytes per pixel instead of four.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray)
				.showImageOnFail(R.color.lightergray).resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.handler(new Handler())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();

		Intent _extra = getIntent();

		// The caller supplies the item, its scope and its position under these keys; the same keys
		// are written back by returnIntent so the caller can read its own values again.
		mMediaDetails = (ImageInfo) _extra.getSerializableExtra("EditMediaDetails");
		mScopeItem = (ScopeBase) _extra.getSerializableExtra("Scope");
		
		mPosition = _extra.getIntExtra("EditMediaPosition", 0);

		// Falls back to an empty string when there is no item or no description, so the text view
		// never receives null here.
		mDescriptionText = (mMediaDetails != null && mMediaDetails
				.getDescription() != null) ? mMediaDetails.getDescription()
				: "";

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mBlurBackground = (ImageView) findViewById(R.id.single_media_edit_blur_background);
		
		mScrollView = (ScrollView) findViewById(R.id.single_media_edit_scrollview);
		
		mDelete = (TextView) findViewById(R.id.single_media_edit_delete);
		mDescriptionHolder = (RelativeLayout) findViewById(R.id.single_media_edit_description_holder);
		mDescription = (TextView) findViewById(R.id.single_media_edit_description);

		mEditTag = (EditText) findViewById(R.id.single_media_edit_tag);
		mTagHolder = (FlowLayout) findViewById(R.id.single_media_edit_tag_holder);

		mAddTagLine = (EditText) findViewById(R.id.single_media_edit_add_tag);
		mAddTagDone = (ImageView) findViewById(R.id.single_media_edit_add_tag_done);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
		getSupportActionBar().setTitle(getResources().getString(R.string.single_media_edit_activity_title));


		mDescription.setText(mDescriptionText);

		FlowLayout.LayoutParams flowTagLP = new FlowLayout.LayoutParams(5, 5);
		mAddTag = new EditText(this);
		mAddTag.setHint(getResources().getString(R.string.single_media_edit_activity_add_tag));
		mAddTag.setSingleLine(true);
		mAddTag.setTextSize(12);
		mAddTag.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.panto_text_black));
		mAddTag.setEms(10);
		mAddTag.clearFocus();

		hideSoftKeyboard();

		// Tapping the add-tag field scrolls it into view so it is not left under the bottom of the
		// scroll area.
		mAddTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToAddTagView();
			}
		});

		mAddTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// A tag is committed when the field loses focus rather than on each keystroke;
				// blank or whitespace-only input is ignored and the field is left as it is.
				if (!hasFocus){

					String _tagString = ((EditText) v).getText().toString().trim();
					
					if (!_tagString.isEmpty()){

						// Tags longer than 26 characters after trimming are rejected with a
						// dialog, and the text stays in the field so the user can shorten it.
						if(_tagString.length() > 26){
							showTagExceedLengthLimitDialog();
						}
						else{
							TagView _tagMember = new TagView(v.getContext());
							_tagMember.setTagText(((EditText) v).getText().toString());
							// The chip's delete index is taken before insertion and equals the
							// slot it goes into; with the holder holding [tagA, editor], the count
							// is 2, so the new chip gets index 1 and the holder becomes [tagA,
							// new, editor].
							_tagMember.getDelete().setTag(mTagHolder.getChildCount() - 1);

							mTagHolder.addView(_tagMember, mTagHolder.getChildCount() - 1,
									flowTagLP);
							((EditText) v).setText("");

							// The chip is shown even without an item, but the tag list is only
							// updated when an item exists; a missing list is created so the first
							// tag can be added.
							if (mMediaDetails != null){
								mTags = mMediaDetails.getTags();
								if (mTags == null)
									mTags = new ArrayList<Tag>();

								mTags.add(new Tag(_tagString, 1.0));

								mMediaDetails.setTags(mTags);
							}

							_tagMember.getDelete().setOnClickListener(tagDeleteListener);
							// Scrolling after the insert keeps the field in view when the new chip
							// pushes it onto a new row.
							scrollToAddTagView();
							mHasUpdate = true;
						}
					}
				}
				else {
					scrollToAddTagView();
				}
			}
		});

		mAddTag.setOnEditorActionListener(
		        new TextView.OnEditorActionListener() {
		            @Override
		            public boolean onEditorAction(TextView v, int actionId,
		                    KeyEvent event) {
		                boolean handled = false;
		                // The && operators bind tighter than ||, so the event checks only apply to
		                // the Enter-key case; for IME search or done actions the event can be null
		                // and is not read.
		                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
		                		actionId == EditorInfo.IME_ACTION_DONE ||
		                    event != null &&
		                    event.getAction() == KeyEvent.ACTION_DOWN &&
		                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

		                	// Clearing focus fires the focus-change listener above, which is what
		                	// actually turns the typed text into a tag.
		                	v.clearFocus();
		                    handled = true;
		                }
		                return handled;
		            }
		        });
		
		// The add-tag field is added before any chips, so it is the first child at this point;
		// every chip is then inserted at childCount - 1, which keeps the field as the last child
		// and makes each chip's index equal to its position in the tag list.
		mTagHolder.addView(mAddTag, flowTagLP);

		if (mMediaDetails != null && mMediaDetails.getTags() != null) {
			for (Tag tag : mMediaDetails.getTags()) {
				TagView _tagMember = new TagView(this);
				_tagMember.setTagText(tag.getText());
				_tagMember.getDelete().setTag(mTagHolder.getChildCount() - 1);

				mTagHolder.addView(_tagMember, mTagHolder.getChildCount() - 1,
						flowTagLP);
				_tagMember.getDelete().setOnClickListener(tagDeleteListener);
			}
		}

		mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
		// The control panel may be missing from the layout, so it is only updated when found.
		if (mControlPanel != null) {
			mControlPanel.updateSelectedButton(ControlButton.ME);
		}

		// event handler
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                // The delete dialog is only offered when an item was passed in.
                if (mMediaDetails != null) {
                    final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    View view = ((Activity) v.getContext()).getLayoutInflater().inflate(
                            R.layout.dialog_common_positive_negative, null);
                    TextView deleteButton = (TextView) view.findViewById(R.id.dialog_common_postive_action);
                    TextView cancelButton = (TextView) view.findViewById(R.id.dialog_common_negative_action);
                    deleteButton.setText(R.string.single_media_activity_more_action_dialog_delete_confirm_button);
                    LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.dialog_common_positive_negative_holder);

                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(true);
                    // set the listeners
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Single image delete");
                            dialog.dismiss();

                            // Deletion runs only after confirmation; dismissing the dialog, or
                            // touching outside it, leaves the item untouched.
                            if (mMediaDetails != null)
                                removeMediaFromScope(mMediaDetails, mPosition);
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // A full-width, content-height window anchored at the bottom with a
                    // transparent background makes the inflated layout appear as a panel along the
                    // bottom edge.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER;

                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }
			}

		});

		mDescriptionHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The description editor gets the current item, and its reply is handled in
				// onActivityResult under the same request code.
				Intent intent = new Intent();
				intent.setClass(getBaseContext(),
						SingleMediaEditDescriptionActivity.class);
				intent.putExtra("EditMediaDetails",
						mMediaDetails);
				startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_REQUEST);
			}

		});

	}

	@Override
	public void onBackPressed() {

		// A deleted item is not sent back to the server as an update. The update task is started
		// but not awaited, so leaving the screen does not wait for the server.
		if (mHasUpdate && !mHasDeleted) {
			updateMediaDetails(mMediaDetails);
		}

		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// will not receive it.
		returnIntent();

		super.onBackPressed();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The toolbar's up arrow goes through onBackPressed, so saving and the returned result
		// behave the same as the system back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ScopeConstants.SINGLE_MEDIA_EDIT_DESCRIPTION_ACTIVITY_REQUEST) {

			if (resultCode == RESULT_OK) {

				// The returned object replaces mMediaDetails entirely, and later tag edits work on
				// it; a null extra leaves the shown description as it was but still marks the item
				// as changed.
				mMediaDetails = (ImageInfo) data
						.getSerializableExtra("EditMediaDetails");

				if (mMediaDetails != null)
					mDescription.setText(mMediaDetails.getDescription());

				mHasUpdate = true;

			}
		}
	}

	private void returnIntent() {

		// With no change, no result is set and the caller sees the platform default,
		// RESULT_CANCELED.
		if (mHasUpdate) {

			Intent _result = new Intent();
			_result.putExtra("SingleMediaEditActivityResult", 0);

			_result.putExtra("EditMediaPosition", mPosition);

			_result.putExtra("EditMediaDetails", mMediaDetails);

			_result.putExtra("Scope", mScopeItem);

			// The deleted flag tells the caller to drop the item at EditMediaPosition instead of
			// replacing it with EditMediaDetails.
			_result.putExtra("EditMediaDeleted", mHasDeleted);

			setResult(RESULT_OK, _result);

		}
	}

	private String oldTagString;

	private ScopeBase mScopeItem;

	private String mDescriptionText;

	private ImageView mBlurBackground;

	private ImageInfo mMediaDetails;

	private Toolbar mToolbar;

	private int mPosition;

	/**
	 * Shared by the tag, description and delete handlers; together they decide in onBackPressed
	 * and returnIntent whether to save and what to report.
	 */
	private boolean mHasUpdate = false;
	private boolean mHasDeleted = false;

	/**
	 * Each chip's delete view carries that chip's index in mTagHolder, which is also its index in
	 * the item's tag list.
	 */
	View.OnClickListener tagDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int _index = (Integer) v.getTag();

			mTagHolder.removeViewAt(_index);

			if (mMediaDetails != null) {
				mTags = mMediaDetails.getTags();

				if (mTags != null && _index < mTags.size()){
					// The bounds check avoids an exception when there are more chips than list
					// entries, for example when chips were added while no item existed.
					mTags.remove(_index);
					mMediaDetails.setTags(mTags);
				}
			}

			// Removing a chip shifts every later chip down by one, so the stored indices are
			// renumbered; deleting index 0 from [a, b, editor] leaves [b, editor], and b's index
			// becomes 0.
			updateTagIndex(mTagHolder);

			mHasUpdate = true;

		}
	};

	/**
	 * Posting the scroll defers it until the current event has been handled, so
	 * mAddTag.getBottom() reflects any chip that was just added.
	 */
	private final void scrollToAddTagView() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				mScrollView.smoothScrollTo(0, mAddTag.getBottom());
			}
		});
	}

	private void updateTagIndex(FlowLayout tagHolder) {

		if (tagHolder != null){
			// The loop stops one short of the child count because the last child is the add-tag
			// field, not a TagView, and casting it would throw.
			for (int i = 0; i < tagHolder.getChildCount() - 1; i++) {

				TagView _tagMember = (TagView) tagHolder.getChildAt(i);
				_tagMember.getDelete().setTag(i);
			}
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddTag.getWindowToken(), 0);
		// Keeps the keyboard from opening on entry and stops the window from resizing or panning
		// when it does open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
   }

	@Override
	public void onRemoveMediaFromScopeAsyncTaskFinished(Boolean result,
			ImageInfo media, int position) {
		// A null or false result leaves the flags unchanged; the success path sets the same flags
		// that removeMediaFromScope already set.
		if (result != null && result == true) {
			mHasUpdate = true;
			mHasDeleted = true;
		}
	}

	class SetCoverImageTask extends AsyncTask<Void, Void, Boolean> {

		private long scopeId;
		private long mediaId;

		SetCoverImageTask(long scopeId2, long mediaId2) {
			scopeId = scopeId2;
			mediaId = mediaId2;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			if (result != null && result.equals(true)) {

				if (mScopeItem != null && mMediaDetails != null && mMediaDetails.getThumbnail() != null) {

					mScopeItem.setCoverImage(mMediaDetails.getThumbnail().getFileName());
					mScopeItem.setCoverImage(mMediaDetails.getThumbnail().getUrl());

				}

				mHasUpdate = true;
			}

			showSetCoverImageDialog(result == null ? false : result);

		}

	}

	private void setCoverImage(long scopeId, long mediaId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SetCoverImageTask(scopeId, mediaId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			new SetCoverImageTask(scopeId, mediaId).execute(new Void[0]);
		}
	}

	/**
	 * Picks the success or error message from the result and skips the dialog if the activity is
	 * already finishing, since showing it then would fail.
	 */
	private void showSetCoverImageDialog(boolean result) {

		String title = getResources().getString(R.string.single_media_edit_activity_set_cover_dialog_title);
		String message = result ? getResources().getString(R.string.single_media_edit_activity_set_cover_dialog_message) : getResources()
				.getString(R.string.single_media_edit_activity_set_cover_dialog_error_message);

		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}
	}
	
	private void showTagExceedLengthLimitDialog() {

		String title = getResources().getString(R.string.single_media_edit_activity_add_tag_error_dialog_title);
		String message = getResources().getString(R.string.single_media_edit_activity_add_tag_error_dialog_message);

			// The OK button only closes the dialog; the rejected text stays in the add-tag field.
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		
	}

	private void updateMediaDetails(ImageInfo mediaDetails) {

		// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool is
		// named explicitly to let this update run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateMediaDetailsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new ImageInfo[] { mediaDetails });
		} else {
			new UpdateMediaDetailsTask().execute(new ImageInfo[] { mediaDetails });
		}
	}

	private class UpdateMediaDetailsTask extends
			AsyncTask<ImageInfo, Void, ImageInfo> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ImageInfo doInBackground(
				ImageInfo... params) {
			ImageInfo result;
			// The item is copied field by field into an Image, the type that updateMedia accepts;
			// the tag list set here is the one edited on this screen.
			try {
				Image media = new Image();
				
				media.setId(params[0].getId());
				media.setMediaType(params[0].getMediaType());
				media.setCaption(params[0].getCaption());
				media.setDescription(params[0].getDescription());
				media.setShotTime(params[0].getShotTime());
				media.setUploadTime(params[0].getUploadTime());
				media.setLocation(params[0].getLocation());
				media.setOwner(params[0].getOwner());
				media.setOriginalOwnerName(params[0].getOriginalOwnerName());
				media.setScopes(params[0].getScopes());
				media.setTags(params[0].getTags());
				
				result = pantoOperations.updateMedia(media);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ImageInfo mediaDetails) {
		}
	}
	
	private boolean allTagsValid() {

		String newTagString = mEditTag.getText().toString().trim();

		if (mMediaDetails != null && !newTagString.equals(oldTagString)) {

			List<Tag> newTags = newTagString.isEmpty() ? null : new ArrayList<Tag>();

			// check the tags if have any invalid data.
			String[] strArray = newTagString.split(" |\\r?\\n");

			for (int i = 0; i < strArray.length; ++i) {

				String tag = strArray[i].replaceAll("[\\W]", "");

				if (tag != null) {
					while (!tag.isEmpty() && Character.isDigit(tag.charAt(0))) {

						if (tag.length() > 1)
							tag = tag.substring(1);
						else
							tag = "";
					}

					if (!tag.isEmpty() && tag.length() > 26) {
						ScopeUtils
								.toast(getString(R.string.single_media_edit_activity_add_tag_error_dialog_message),
										getBaseContext());
						return false;
					}

					if (!tag.isEmpty()) {
						newTags.add(new Tag(tag, 1.0));
					}
				}
			}

			mMediaDetails.setTags(newTags == null || newTags.isEmpty() ? null : newTags);

			mHasUpdate = true;
		}

		return true;
	}
	
	private void removeMediaFromScope(ImageInfo media, int position) {
        // When the API setup in onCreate failed, pat is null and the tap does nothing.
        if (pat != null) {
        	// The removal runs in the background and reports to
        	// onRemoveMediaFromScopeAsyncTaskFinished; the flags are set at once, without waiting
        	// for it.
        	pat.removeMediaFromScope(this, media, position);
        	mHasUpdate = true;
			mHasDeleted = true;
			
			// With mHasDeleted set, onBackPressed skips the update, sets a result marked as
			// deleted and closes the screen.
			onBackPressed();
        }
    }

}
