/*
 * Drives a RecyclerView laid out as a staggered grid, built from one full-width header describing
 * a scope, a grid of media thumbnails, and a full-width footer holding a load-more view plus
 * comment and like tabs. The entries list is the shared state: addEntries, addEntryToHead,
 * removeEntries, updateEntries and clear change it and notify, while the bind methods read it
 * after taking one header position off the adapter position. The header shows mScopeItem, and
 * showCounts, showActionButtons and updateHeader change the header views after they exist, so
 * these calls only take effect once the header has been created or bound. Follow and unfollow
 * change the owner's flag and label at once, run a FollowUserTask, and put both back when the task
 * returns null. Info, forum, favorite, add and avatar taps go to methods on the hosting activity.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.RecyclerView.HeaderRecyclerViewAdapter;
import com.jalnotix.android.customview.RoundImageView.DynamicHeightRoundedImageView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.adapter.ScopeMinePagerAdapter;
import com.jalnotix.android.prepare.fragment.ScopeCommentFragment;
import com.jalnotix.android.prepare.fragment.ScopeMineLikeFragment;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScopeStaggeredAdapter extends HeaderRecyclerViewAdapter {
	public static final String TAG = ScopeStaggeredAdapter.class.getSimpleName();

	/**
	 * View types returned by getBasicItemType: the first entry gets VIEWTYPE_ADD_MEDIA when its id
	 * equals the add-media mock id, and every other cell gets VIEWTYPE_NORMAL.
	 */
	private static final int VIEWTYPE_ADD_MEDIA = 1;
	private static final int VIEWTYPE_NORMAL = 2;

	/**
	 * When true, each grid cell shows its mail-recognize button, whose tap reports the thumbnail
	 * URL through the item click listener.
	 */
	private boolean isFromMail = false;

	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private Activity mActivity;
	private FragmentManager mFragmentManager;
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsAddButton;
	private DisplayImageOptions mDisplayOptionsAvatar;
	private Scope mScopeItem;
	/**
	 * Backing list for the grid cells. Index 0 here is adapter position 1 because the header takes
	 * position 0. It stays null until the first non-empty addEntries or an addEntryToHead call.
	 */
	private ArrayList<ImageInfo> entries;
	private OnItemClickListener mOnItemClickListener;
	private ImageLoader mImageLoader;
	/**
	 * Cover URL used by onBindHeaderView. It is set in the constructor and replaced by
	 * updateHeader, but showCounts leaves it unchanged.
	 */
	private String coverImageUrl;
	/**
	 * Like-list fragment from the latest setCommentData call, kept so updateLikedData can push a
	 * new liked-user list into it.
	 */
	private ScopeMineLikeFragment scopeMineLikeFragment;
	/**
	 * Id of the signed-in user. A match with the scope owner's id, like an ADMIN role, shows the
	 * add button and hides the favorite buttons.
	 */
	private long mMyUserId;
	/**
	 * Last cover bitmap the image loader delivered. It is null until a cover load completes.
	 */
	private Bitmap mCoverBitmap;

	private PantoAsyncTasks pat;
	private PantoOperations pantoOperations;
	/**
	 * Receives taps on the footer's load-more view. Taps do nothing while it is null.
	 */
	private View.OnClickListener mFooterClickListener;
	private ViewPager commentAndLikeViewPager;
	private TabLayout commentAndLike;
	/**
	 * Pages of the comment/like pager. setCommentData empties and refills the list on each call.
	 */
	private ArrayList<Fragment> dataList;
	/**
	 * Header holder from the latest onBindHeaderView. updateHeader, the unfollow dialog and
	 * FollowUserTask reach the header views through it, so these need a header bind first.
	 */
	private HeaderViewHolder holder;
	private static RecyclerView mRecyclerView;
	/**
	 * Header holder from onCreateHeaderViewHolder. showCounts and showActionButtons use it and do
	 * nothing while it is null.
	 */
	private RecyclerView.ViewHolder mHeaderViewHolder;

	/**
	 * Takes the activity for starting screens and casting to ScopeMineActivity, the initial items,
	 * the scope shown in the header, the signed-in user's id, and the FragmentManager used for the
	 * footer pager.
	 */
	public ScopeStaggeredAdapter(Activity activity,
			List<ImageInfo> items, Scope scopeItem, long userId,
			FragmentManager fragmentManager) {
		this.mActivity = activity;
		// The base context is used for the inflater, the image loader, intents and resources.
		// mActivity is kept for starting activities and showing dialogs.
		this.mContext = activity.getBaseContext();
		mMyUserId = userId;
		mScopeItem = scopeItem;
		// A null scope leaves the cover URL null, and onBindHeaderView then skips all header
		// filling.
		coverImageUrl = scopeItem == null ? null : scopeItem.getCoverImage();
		mLayoutInflater = LayoutInflater.from(mContext);
		mImageLoader = ScopeImageUtils.getImageLoader(mContext);
		mFragmentManager = fragmentManager;
		// Entries start out null and are then filled from the items argument. A null or empty
		// argument leaves the count at 0 until a caller adds entries.
		clear();
		entries = null;
		// Runs before addEntries and any follow request, because FollowUserTask uses the
		// pantoOperations set here.
		initPantoOperation();
		addEntries(items);
		// Media and cover images show a light gray placeholder while loading, for an empty URI and
		// on failure. They decode as RGB_565 and are cached in memory and on disk.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray)
				.showImageOnFail(R.color.lightergray)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
		// Same settings as mDisplayOptions, but with transparent placeholders, used only for the
		// add-media cell's picture.
		mDisplayOptionsAddButton = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(android.R.color.transparent)
				.showImageOnFail(android.R.color.transparent)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
		// Avatar settings: the default avatar drawable stands in while loading, for a missing URL
		// and on failure.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();

	}

	/**
	 * Sets the mail mode and rebinds every cell so the mail-recognize buttons appear.
	 */
	public void isFromMail(boolean isFromMail) {
		this.isFromMail = isFromMail;
		notifyDataSetChanged();
	}

	// HEADER

	@Override
	public boolean useHeader() {
		// Always true, so position 0 is the header and every basic item position is its entry
		// index plus one.
		return true;
	}

	/**
	 * Returns the cover from the most recent completed load by onBindHeaderView or updateHeader,
	 * or null if none has completed.
	 */
	public Bitmap getHeaderCoverBitmap() {
		return mCoverBitmap;
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent,
			int viewType) {
		View v = mLayoutInflater.inflate(
				R.layout.scope_mine_activity_gridview_header_layout, parent,
				false);
		// Stored so showCounts and showActionButtons can update this header later without waiting
		// for a bind.
		mHeaderViewHolder = new HeaderViewHolder(v);
		return mHeaderViewHolder;
	}
	
	/**
	 * Set before the footer is tapped. onCreateFooterViewHolder's listener reads the field at tap
	 * time, so setting it later still works.
	 */
	public void setFooterClickListener(View.OnClickListener footerClickListener) {
		this.mFooterClickListener = footerClickListener;
	}
	
	@Override
	public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
		StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
		// Newly inflated views may not have layout params yet. Fresh staggered-grid params are
		// created then so setFullSpan can be applied.
		if (params == null) {
			params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Full span stretches the header across every column of the staggered grid instead of
		// taking one column.
		params.setFullSpan(true);
		holder.itemView.setLayoutParams(params);
		
		// Keeps the bound holder in the field as well, for updateHeader, followClicked and
		// FollowUserTask.
		this.holder = (HeaderViewHolder)holder;
		if (mScopeItem != null) {
			// Owners get the edit icon on the info button. Other roles keep the icon from the
			// layout.
			if (mScopeItem.getScopeRole() == ScopeRole.OWN) {
				((HeaderViewHolder) holder).mScopeInfo
						.setImageResource(R.drawable.ic_edit_info);
			}

			((HeaderViewHolder) holder).mScopeInfo
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							FlurryAgent.logEvent("scope info button tapped");
							if (mScopeItem != null) {
								// The role is read at tap time, so a role change made through
								// showCounts or updateHeader affects the next tap. Owners open the
								// edit screen and everyone else goes to the activity's info
								// screen.
								if (mScopeItem.getScopeRole() == ScopeRole.OWN) {
									Intent intent = new Intent(mContext, ScopeMineEditFragmentActivity.class);
									intent.putExtra("Scope", mScopeItem);

									// Request code 10 sends the edit result to mActivity's
									// onActivityResult. mActivity must be a ScopeMineActivity for
									// the cast in the else branch to succeed.
									mActivity.startActivityForResult(intent, 10);
								} else {
									((ScopeMineActivity)mActivity).startInfoActivity(null);
								}
							}
						}
					});

			((HeaderViewHolder) holder).mScopeForum
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the forum through ScopeMineActivity with no extra data, offset
							// 0 and false, which are passed on unchanged.
							FlurryAgent.logEvent("scope forum button tapped");
							((ScopeMineActivity)mActivity).startForumActivity(null, 0, false);
						}
					});

			((HeaderViewHolder) holder).mScopeFavorite
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Swaps the buttons at once and raises the local like count by one
							// before favoriteScope runs. Example: 4 likes show as 5 and liked
							// becomes true. Nothing here restores them if the activity's call
							// fails.
							FlurryAgent.logEvent("scope favorite button tapped");
							((HeaderViewHolder) holder).mScopeFavorite
									.setVisibility(View.GONE);
							((HeaderViewHolder) holder).mScopeFavorited
									.setVisibility(View.VISIBLE);
							if (mScopeItem.getStats() != null) {
								mScopeItem.getStats().setLikeCount(
										mScopeItem.getStats().getLikeCount() + 1);
								mScopeItem.getStats().setLiked(true);
							}
							((ScopeMineActivity)mActivity).favoriteScope(mScopeItem);
						}
					});

			((HeaderViewHolder) holder).mScopeFavorited
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Mirror of the favorite tap: the button swap, count decrement and
							// liked=false happen before unfavoriteScope is called.
							FlurryAgent.logEvent("scope favorited button tapped");
							((HeaderViewHolder) holder).mScopeFavorited
									.setVisibility(View.GONE);
							((HeaderViewHolder) holder).mScopeFavorite
									.setVisibility(View.VISIBLE);
							if (mScopeItem.getStats() != null) {
								mScopeItem.getStats().setLikeCount(
										mScopeItem.getStats().getLikeCount() - 1);
								mScopeItem.getStats().setLiked(false);
							}
							((ScopeMineActivity)mActivity).unfavoriteScope(mScopeItem);
						}
					});

			((HeaderViewHolder) holder).mScopeAdd
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tapped view is passed on so the activity can anchor its
							// media-source dialog to it.
							FlurryAgent.logEvent("scope add button tapped");
							((ScopeMineActivity)mActivity).showSelectMediaSourceDialog(v);
						}
					});
			
			((HeaderViewHolder) holder).changeTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no entries there is nothing to edit, so a toast is shown and no screen
					// opens.
					if(entries == null || entries.size() == 0) {
						Toast.makeText(mActivity, R.string.no_picture_change, Toast.LENGTH_SHORT).show();
						return;
					}
					
					Intent mIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
					// The whole live entries list goes as one extra under the key "dataList".
					mIntent.putExtra("dataList", entries);
					mActivity.startActivity(mIntent);
				}
			});

			if (mScopeItem != null) {

				if (mImageLoader != null) {
					// The cover reloads only when the stored URL differs or mScopeCoverImage has
					// no drawable, so rebinding with the same cover skips the loader. The stored
					// URL is updated before the load starts.
					if (((HeaderViewHolder) holder).lastCoverUrl == null
							|| !((HeaderViewHolder) holder).lastCoverUrl
									.equals(coverImageUrl)
							|| ((HeaderViewHolder) holder).mScopeCoverImage
									.getDrawable() == null) {
						((HeaderViewHolder) holder).lastCoverUrl = coverImageUrl;

						// The loaded bitmap is kept in mCoverBitmap on completion. Failures and
						// cancellations leave the previous bitmap in place.
						mImageLoader.displayImage(coverImageUrl, ((HeaderViewHolder) holder).scopeCoverImage, mDisplayOptions, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								mCoverBitmap = loadedImage;
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					}
					Log.d(TAG, "cover = " + coverImageUrl);

					// Owners do not see the follow label. For others it appears only when an owner
					// is present, and the owner's followed flag picks its text, color and
					// background.
					if (mScopeItem.getScopeRole() == ScopeRole.OWN) {
						((HeaderViewHolder) holder).scopeOwerFollowed.setVisibility(View.GONE);

					} else if (mScopeItem.getOwner() != null) {
						((HeaderViewHolder) holder).scopeOwerFollowed.setVisibility(View.VISIBLE);
						if (mScopeItem.getOwner().followed) {
							((HeaderViewHolder) holder).scopeOwerFollowed.setText(R.string.have_add);
							((HeaderViewHolder) holder).scopeOwerFollowed.setTextColor(
									mContext.getResources().getColor(
											R.color.have_add));
							((HeaderViewHolder) holder).scopeOwerFollowed
									.setBackgroundResource(R.drawable.shape_search_group_have_add);
						} else {
							((HeaderViewHolder) holder).scopeOwerFollowed.setText(R.string.to_add);
							((HeaderViewHolder) holder).scopeOwerFollowed.setTextColor(
									mContext.getResources().getColor(
											R.color.have_not_add));
							((HeaderViewHolder) holder).scopeOwerFollowed
									.setBackgroundResource(R.drawable.shape_search_group_add);
						}
					}

					((HeaderViewHolder) holder).scopeOwerFollowed.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Not following: the label turns to "followed" at once and
							// followClicked(false) sends the follow request. Following:
							// followClicked(true) opens the confirmation dialog, and the label
							// changes only if the user confirms.
							if (!mScopeItem.getOwner().followed) {
								((HeaderViewHolder) holder).scopeOwerFollowed.setText(R.string.have_add);
								((HeaderViewHolder) holder).scopeOwerFollowed.setTextColor(mContext.getResources().getColor(R.color.have_add));
								((HeaderViewHolder) holder).scopeOwerFollowed.setBackgroundResource(R.drawable.shape_search_group_have_add);
								followClicked(mScopeItem.getOwner().followed);
							} else {
								followClicked(mScopeItem.getOwner().followed);

							}
						}
					});
					// A missing owner passes a null URL, which makes the loader show the default
					// avatar placeholder.
					mImageLoader.displayImage(mScopeItem.getOwner() == null ? null
							: mScopeItem.getOwner().getAvatar(),
							((HeaderViewHolder) holder).scopeOwerAvatar,
							mDisplayOptionsAvatar);
					((HeaderViewHolder) holder).scopeDescription
							.setText(mScopeItem.getCaption());
					((HeaderViewHolder) holder).scopeOwerName
							.setText(mScopeItem.getOwner() == null ? ""
									: mScopeItem.getOwner().getName());
					((HeaderViewHolder) holder).mScopeDescription
							.setText(mScopeItem.getDescription());
					((HeaderViewHolder) holder).scopeOwerAvatar
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The click reads the view's context, not mActivity, so a
									// ShowFeatureMediaActivity host can also open the owner's
									// profile. Any other context ignores the tap.
									if (v.getContext() instanceof ScopeMineActivity) {
										((ScopeMineActivity) v.getContext())
										.startMeActivity(
												mScopeItem
														.getOwner().getId(),
												mScopeItem
														.getOwner().getAvatar());
									} else
										if (v.getContext() instanceof ShowFeatureMediaActivity) {
										((ShowFeatureMediaActivity) v
												.getContext())
												.startMeActivity(
														mScopeItem.getOwner()
																.getId(),
														mScopeItem.getOwner()
																.getAvatar());
									}
								}
							});

					if (mScopeItem.getLocation() != null
							&& !TextUtils.isEmpty(mScopeItem.getLocation()
									.getAddress())) {
						((HeaderViewHolder) holder).mScopeLocationIcon.setVisibility(View.VISIBLE);
						((HeaderViewHolder) holder).mScopeLocationText.setVisibility(View.VISIBLE);
						String location = mScopeItem.getLocation().getAddress();
						// Show only the part of the address before the first space, comma or dot
						try {
							int start = -1;
							Pattern pattern = Pattern.compile("[ ,\\.]");
							Matcher matcher = pattern.matcher(location);
							// Example: "Main Street, Springfield" matches the space at index 4 and
							// becomes "Main". An address with no space, comma or dot is shown in
							// full.
							if (matcher.find()) {
								start = matcher.start();
							}
							if (start > -1) {
								location = location.substring(0, start);
							}
						} catch (Exception e) {
						}
						((HeaderViewHolder) holder).mScopeLocationText.setText(location);
					} else {
						((HeaderViewHolder) holder).mScopeLocationIcon.setVisibility(View.GONE);
						((HeaderViewHolder) holder).mScopeLocationText.setVisibility(View.GONE);
					}
					// With no start time, both the date icon and text are hidden. Otherwise
					// ScopeUtils formats the start time for the text.
					if (mScopeItem.getStartTime() == null) {
						((HeaderViewHolder) holder).mScopeDateIcon.setVisibility(View.GONE);
						((HeaderViewHolder) holder).mScopeDateText.setVisibility(View.GONE);
					} else {
						((HeaderViewHolder) holder).mScopeDateIcon.setVisibility(View.VISIBLE);
						((HeaderViewHolder) holder).mScopeDateText.setVisibility(View.VISIBLE);
						String duration = ScopeUtils.startTimeToString(mScopeItem.getStartTime());
						((HeaderViewHolder) holder).mScopeDateText.setText(duration);
					}
					// The owner or an admin sees the add button, and both favorite buttons are
					// hidden. For others the add button is hidden, and the favorite buttons are
					// hidden when stats or owner are missing. Otherwise the scope's liked state
					// picks one of them.
					if ((mScopeItem != null
							&& mScopeItem.getOwner() != null
							&& mScopeItem.getOwner().getId()
									.longValue() == mMyUserId)
							|| (mScopeItem.getScopeRole() != null && mScopeItem
									.getScopeRole().equals(ScopeRole.ADMIN))) {
						((HeaderViewHolder) holder).mScopeAdd.setVisibility(View.VISIBLE);
						((HeaderViewHolder) holder).mScopeFavorite.setVisibility(View.GONE);
						((HeaderViewHolder) holder).mScopeFavorited.setVisibility(View.GONE);
					} else {
						((HeaderViewHolder) holder).mScopeAdd.setVisibility(View.GONE);
						// Stats or owner missing: neither favorite button is shown. Otherwise
						// exactly one of the two buttons is visible, picked by isLiked.
						if (mScopeItem.getStats() == null
								|| mScopeItem.getOwner() == null) {
							((HeaderViewHolder) holder).mScopeFavorite.setVisibility(View.GONE);
							((HeaderViewHolder) holder).mScopeFavorited.setVisibility(View.GONE);
						} else {
							boolean liked = mScopeItem.getStats().isLiked();
							((HeaderViewHolder) holder).mScopeFavorite.setVisibility(liked ? View.GONE : View.VISIBLE);
							((HeaderViewHolder) holder).mScopeFavorited.setVisibility(liked ? View.VISIBLE : View.GONE);
						}
					}
				}

			}	
		}
	}
	
	// FOOTER

	@Override
	public boolean useFooter() {
		// Always true, so the footer sits after the last entry at position getBasicItemCount() +
		// 1.
		return true;
	}

	@Override
	public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent,
			int viewType) {
		// Inflated with no parent, so the view has no layout params yet. onBindFooterView's null
		// branch creates them.
		View mFooterView = mLayoutInflater.inflate(R.layout.layout_footer_scope_load_more, null);
		mFooterView.findViewById(R.id.view_loadmore).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFooterClickListener != null) {
					mFooterClickListener.onClick(v);
				}
			}
		});
		// Captures the footer's pager and tab layout. setSelectPage, setCommentData and
		// getTabLayout depend on this having run.
		this.initCommentAndLike(mFooterView);
		return new FooterViewHolder(mFooterView);
	}
	
	@Override
	public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
		StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
		if (params == null) {
			params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The footer spans all columns, like the header.
		params.setFullSpan(true);
		holder.itemView.setLayoutParams(params);
	}
	
	/**
	 * Returns null until the footer view holder has been created.
	 */
	public TabLayout getTabLayout() {
		return commentAndLike;
	}

	private void initCommentAndLike(View footerView) {
		commentAndLikeViewPager = (ViewPager) footerView.findViewById(R.id.vp_comment_like);
		commentAndLike = (TabLayout) footerView.findViewById(R.id.tl_comment_like);
	}

	/**
	 * Needs the footer to exist first; before that commentAndLikeViewPager is null. Position 0 is
	 * the comment page and 1 the like page, in the order setCommentData adds them.
	 */
	public void setSelectPage(int position) {
		commentAndLikeViewPager.setCurrentItem(position);
	}

	/**
	 * Rebuilds both pages on each call: a comment fragment given the scope under "Scope" and a
	 * like fragment given likedUsers under "LikedList". Each call installs a new pager adapter and
	 * attaches the tabs to it.
	 */
	public void setCommentData(Scope scopeItem) {
		if (dataList == null) {
			dataList = new ArrayList<Fragment>();
		} else {
			dataList.clear();
		}

		ScopeCommentFragment mScopeCommentFragment = new ScopeCommentFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("Scope", scopeItem);
		mScopeCommentFragment.setArguments(mBundle);
		dataList.add(mScopeCommentFragment);

		// The like fragment is kept in scopeMineLikeFragment so updateLikedData can refresh it
		// without rebuilding the pager.
		scopeMineLikeFragment = new ScopeMineLikeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("LikedList", scopeItem.likedUsers);
		scopeMineLikeFragment.setArguments(bundle);
		dataList.add(scopeMineLikeFragment);

		ScopeMinePagerAdapter mScopeMinePagerAdapter = new ScopeMinePagerAdapter(
				mFragmentManager, null, dataList);
		commentAndLikeViewPager.setAdapter(mScopeMinePagerAdapter);

		commentAndLike.setTabMode(TabLayout.MODE_SCROLLABLE);
		// The tabs follow the pager's pages, and setTabsFromPagerAdapter then sets the tabs from
		// the same adapter.
		commentAndLike.setupWithViewPager(commentAndLikeViewPager);
		commentAndLike.setTabsFromPagerAdapter(mScopeMinePagerAdapter);
	}

	/**
	 * Does nothing before setCommentData or when given a null list. Otherwise the list goes
	 * straight to the current like fragment.
	 */
	public void updateLikedData(ArrayList<UserItem> dataList) {
		if (dataList == null || scopeMineLikeFragment == null)
			return;
		scopeMineLikeFragment.updateListData(dataList);
	}
	
	// BASIC
	
	@Override
	public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent,
			int viewType) {
		// Every cell, the add-media cell included, uses the same layout. onBindBasicItemView
		// switches between its add and description parts.
		View v = mLayoutInflater.inflate(
				R.layout.single_selection_grid_single_cell_staggered, parent,
				false);
		
		return new ViewHolder(v);
	}

	@Override
	public void onBindBasicItemView(RecyclerView.ViewHolder holder, int pos) {
		// Converts the adapter position to an entries index. Example: adapter position 3 is
		// entries index 2, because the header is position 0.
		final int position = pos - (useHeader() ? 1 : 0);
		// Item clicks report the position without the header
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(v, position);
			}
		});

		// The mail button reports the thumbnail URL of the entry at this index. The entry is read
		// at tap time from the live list.
		if (isFromMail) {
			((ViewHolder) holder).mailRecognize.setVisibility(View.VISIBLE);
			((ViewHolder) holder).mailRecognize
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mOnItemClickListener != null) {
								mOnItemClickListener
										.onMailRecognizeClick(entries
												.get(position).getThumbnail()
												.getUrl());
							}

						}
					});
		}

		// Nothing else is bound while entries is null. Listeners set above still use the computed
		// index.
		if (entries != null) {
			if (holder instanceof ViewHolder) {
				final ImageInfo mediaItem = entries
						.get(position);
				((ViewHolder) holder).ownerAvatar
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Profile taps are ignored for an entry with no owner, and for a
								// context that is neither supported activity.
								if (mediaItem != null
										&& mediaItem.getOwner() != null) {
									if (v.getContext() instanceof ScopeMineActivity) {
										((ScopeMineActivity) v.getContext())
												.startMeActivity(mediaItem
														.getOwner().getId(),
														mediaItem.getOwner()
																.getAvatar());
									} else
										if (v.getContext() instanceof ShowFeatureMediaActivity) {
										((ShowFeatureMediaActivity) v
												.getContext())
												.startMeActivity(mediaItem
														.getOwner().getId(),
														mediaItem.getOwner()
																.getAvatar());
									}

								}
							}
						});

				if (mediaItem != null) {
					// The add-media cell is recognized only at index 0 with the mock id. It hides
					// the description, shows the add part and loads a fixed drawable.
					if (position == 0
							&& mediaItem.getId().longValue() == ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID) {
						((ViewHolder) holder).descHolder
								.setVisibility(View.GONE);
						((ViewHolder) holder).addHolder
								.setVisibility(View.VISIBLE);
						String url = "drawable://2130838336";
						mImageLoader.displayImage(url,
								((ViewHolder) holder).staggeredImage,
								mDisplayOptionsAddButton);
						// Fixed ratio 20/60 ≈ 0.33, so the add cell is a third as tall as it is
						// wide.
						double positionHeight = getPositionRatio(20, 60);
						((ViewHolder) holder).staggeredImage
								.setHeightRatio(positionHeight);

					} else {

						((ViewHolder) holder).descHolder
								.setVisibility(View.VISIBLE);
						((ViewHolder) holder).addHolder
								.setVisibility(View.GONE);

						MediaData mediaData = mediaItem.getThumbnail();
						if (mediaData != null) {
							// Height over width of the thumbnail. Example: 600 high and 400 wide
							// gives 1.5, so the image is drawn 1.5 times its column width tall.
							// Without a thumbnail the earlier ratio stays.
							double positionHeight = getPositionRatio(
									mediaData.getHeight(),
									mediaData.getWidth());
							((ViewHolder) holder).staggeredImage
									.setHeightRatio(positionHeight);
						}

						String avatorUrl = "";
						// Source owner wins over owner for avatar and name. With neither, the name
						// line shows the raw adapter position pos, header included.
						if (mediaItem.getSourceOwner() != null) {
							avatorUrl = mediaItem.getSourceOwner()
									.getProfile_picture();
							((ViewHolder) holder).txtLineOne
									.setText(mediaItem.getSourceOwner()
											.getUsername());
						} else if (mediaItem.getOwner() != null) {
							avatorUrl = mediaItem.getOwner() == null ? null
									: mediaItem.getOwner().getAvatar();
							((ViewHolder) holder).txtLineOne
									.setText(mediaItem.getOwner().getName());
						} else {
							((ViewHolder) holder).txtLineOne.setText(String
									.valueOf(pos));
						}
											
						// Same reload rule as the cover: skip the loader when the URL matches the
						// last one and a drawable is present. This keeps rebinds of the same item
						// from restarting the load.
						if (((ViewHolder) holder).lastAvatarUrl == null
								|| !((ViewHolder) holder).lastAvatarUrl
										.equals(avatorUrl)
								|| ((ViewHolder) holder).ownerAvatar
										.getDrawable() == null) {
							((ViewHolder) holder).lastAvatarUrl = avatorUrl;

							mImageLoader
									.displayImage(avatorUrl,
											((ViewHolder) holder).ownerAvatar,
											mDisplayOptionsAvatar);
						}

						// A missing thumbnail gives a null URL, and the loader then shows the gray
						// empty-URI placeholder.
						String imageUrl = mediaItem.getThumbnail() == null ? null
								: mediaItem.getThumbnail().getUrl();
						if (((ViewHolder) holder).lastImageUrl == null
								|| !((ViewHolder) holder).lastImageUrl
										.equals(imageUrl)
								|| ((ViewHolder) holder).staggeredImage
										.getDrawable() == null) {
							((ViewHolder) holder).lastImageUrl = imageUrl;

							// Anything other than an IMAGE media type is marked playable.
							if (mediaItem.getMediaType() == MediaType.IMAGE) {
								((ViewHolder) holder).staggeredImage
										.setPlayable(false);
							} else {
								((ViewHolder) holder).staggeredImage
										.setPlayable(true);
							}

							mImageLoader.displayImage(
									imageUrl,
									((ViewHolder) holder).staggeredImage,
									mDisplayOptions,
									new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(
												String imageUri, View view) {
										}

										@Override
										public void onLoadingFailed(
												final String imageUri,
												final View view,
												FailReason failReason) {
											// A failed thumbnail load is reported for this media
											// id as BROKENLINK, but only when the view's context
											// implements the report callback.
											if ((view.getContext() instanceof PantoReportAsyncTaskCallback)
													&& mediaItem != null) {
												((PantoReportAsyncTaskCallback) view
														.getContext())
														.reportMedia(
																mediaItem
																		.getId(),
																ReportReason.BROKENLINK);
											}
										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
										}

										@Override
										public void onLoadingCancelled(
												String imageUri, View view) {
										}
									});
						}

					}
				}

			}

		}
	}

	@Override
	public int getBasicItemCount() {
		// A null list counts as zero cells. Header and footer are added on top of this count.
		return (entries == null ? 0 : entries.size());
	}

	@Override
	public int getBasicItemType(int position) {
		// Position here is the entries index. Index 0 with the mock id gives the add-media type,
		// and every other index is normal.
		return ((position == 0 && entries.get(0).getId().longValue() == ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID) ? VIEWTYPE_ADD_MEDIA
				: VIEWTYPE_NORMAL);
	}

	/**
	 * Notifies only when something was removed, so clearing an empty or null list does not rebind.
	 */
	public synchronized void clear() {
		if (entries != null && !entries.isEmpty()) {
			entries.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * A null argument does nothing. An empty list still calls notifyDataSetChanged. The first
	 * non-empty add copies the argument into a new list; later adds append to it.
	 */
	public synchronized void addEntries(List<ImageInfo> entriesToAdd) {
		if (entriesToAdd != null) {
			if (entriesToAdd.size() > 0) {
				if (entries == null) {
					entries = new ArrayList<ImageInfo>(entriesToAdd);
				} else {
					entries.addAll(entriesToAdd);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Creates the list if needed and inserts one entry near the top, with a single-item insert
	 * notice instead of a full rebind.
	 */
	public synchronized void addEntryToHead(ImageInfo entry) {
		if (entry != null) {
			if (entries == null) {
				entries = new ArrayList<ImageInfo>();
			}

			int headPosition = 0;
			// Keeps the add-media cell first. Example: for [mock, a, b], a new real entry goes to
			// index 1, giving [mock, c, a, b]. A mock entry, or a list not starting with one, goes
			// to index 0.
			if (entry.getId().longValue() != ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID && !entries.isEmpty()
					&& entries.get(0).getId().longValue() == ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID)
				headPosition = 1;
			entries.add(headPosition, entry);

			// Adds one for the header. Example: index 1 becomes adapter position 2.
			notifyItemInserted(headPosition + (useHeader() ? 1 : 0));
		}
	}

	/**
	 * Replaces mScopeItem and fills the comment and share counts. Missing stats or counts of zero
	 * or below show "0": a comment count of 12 shows "12", and -1 shows "0". It does nothing until
	 * the header holder exists.
	 */
	public void showCounts(Scope scopeItem) {
		mScopeItem = scopeItem;
		if (mScopeItem != null && mHeaderViewHolder != null
				&& mHeaderViewHolder instanceof HeaderViewHolder) {
			((HeaderViewHolder) mHeaderViewHolder).mScopeForumCommentCount
					.setText("" + (mScopeItem.getStats() != null
							&& mScopeItem.getStats().getCommentCount() > 0L
							? mScopeItem.getStats().getCommentCount() : 0L));
			((HeaderViewHolder) mHeaderViewHolder).mScopeForumCommentCount
					.setVisibility(View.VISIBLE);
			((HeaderViewHolder) mHeaderViewHolder).mScopeShareCount
					.setText("" + (mScopeItem.getStats() != null
							&& mScopeItem.getStats().getShareCount() > 0L
							? mScopeItem.getStats().getShareCount() : 0L));
			((HeaderViewHolder) mHeaderViewHolder).mScopeShareCount
					.setVisibility(View.VISIBLE);
			// The description is made visible and linkified only when it is non-empty. An empty
			// one keeps its current visibility.
			if (mScopeItem.getDescription() != null
					&& !mScopeItem.getDescription().isEmpty()) {
				((HeaderViewHolder) mHeaderViewHolder).mScopeDescription
						.setVisibility(View.VISIBLE);
				ScopeUtils.linkifyHtml(
						((HeaderViewHolder) mHeaderViewHolder).mScopeDescription,
						mScopeItem.getDescription(), 15);
			}
		}
	}

	/**
	 * Works on the header holder from creation. The info button appears for any role other than
	 * OWN; the add button appears for the scope owner or an ADMIN and is hidden for everyone else.
	 */
	public void showActionButtons() {
		if (mHeaderViewHolder != null) {
			if (mScopeItem != null && mScopeItem.getScopeRole() != ScopeRole.OWN) {
				((HeaderViewHolder) mHeaderViewHolder).mScopeInfo
						.setVisibility(View.VISIBLE);
			}
			if (mScopeItem != null
					&& ((mScopeItem.getOwner() != null
							&& mScopeItem.getOwner().getId().longValue() == mMyUserId)
					|| (mScopeItem.getScopeRole() != null && mScopeItem
							.getScopeRole().equals(ScopeRole.ADMIN)))) {
				((HeaderViewHolder) mHeaderViewHolder).mScopeAdd
						.setVisibility(View.VISIBLE);
			} else {
				((HeaderViewHolder) mHeaderViewHolder).mScopeAdd
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always 1, because useHeader is true. Callers use it to turn adapter positions into entries
	 * indexes.
	 */
	public int getHeaderViewsCount() {
		return useHeader() ? 1 : 0;
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {

		public View container;
		public ImageView scopeCoverImage;
		public TextView scopeDescription;
		public RoundImageView scopeOwerAvatar;
		public TextView scopeOwerName;
		public TextView scopeOwerFollowed;
		/**
		 * Cover URL last passed to the loader for this holder. onBindHeaderView and updateHeader
		 * compare with it to skip reloading.
		 */
		public String lastCoverUrl;

		public LinearLayout mGridViewHeaderHolder;
		public ImageView mScopeInfo;
		public ImageView mScopeFavorite;
		public ImageView mScopeFavorited;
		public ImageView mScopeAdd;
		public ImageView mScopeForum;
		public TextView mScopeForumCommentCount;
		public TextView mScopeShareCount;
		public ImageView mScopeCoverImage;
		public TextView mScopeName;
		public RoundedImageView mScopeOwnerAvatar;
		public TextView mScopeOwnerName;
		public TextView mScopeDescription;
		public ImageView mScopeDateIcon;
		public TextView mScopeDateText;
		public ImageView mScopeLocationIcon;
		public TextView mScopeLocationText;
		public ImageView changeTypeView;

		public HeaderViewHolder(View v) {
			super(v);
			container = v;
			scopeCoverImage = (ImageView) container.findViewById(R.id.iv_header_cover);
			scopeDescription = (TextView) container.findViewById(R.id.tv_scope_header_title);
			scopeOwerAvatar = (RoundImageView) container.findViewById(R.id.riv_ower_avatar);
			scopeOwerName = (TextView) container.findViewById(R.id.tv_ower_name);
			scopeOwerFollowed = (TextView)container.findViewById(R.id.tv_scope_ower_followed);
			mGridViewHeaderHolder = (LinearLayout) container.findViewById(R.id.scope_action_holder);

			mScopeInfo = (ImageView) container.findViewById(R.id.scope_info);
			mScopeFavorite = (ImageView) container.findViewById(R.id.scope_favorite_scope);
			mScopeFavorited = (ImageView) container.findViewById(R.id.scope_favorited_scope);
			mScopeAdd = (ImageView) container.findViewById(R.id.scope_add_scope);
			mScopeForum = (ImageView) container.findViewById(R.id.scope_forum);
			mScopeForumCommentCount = (TextView) container.findViewById(R.id.scope_forum_comments_count);
			mScopeShareCount = (TextView) container.findViewById(R.id.scope_share_count);

			mScopeCoverImage = (ImageView) container.findViewById(R.id.scope_header_cover_image);
			mScopeName = (TextView) container.findViewById(R.id.scope_header_scope_title);
			mScopeOwnerAvatar = (RoundedImageView) container.findViewById(R.id.scope_header_user_avatar);
			mScopeOwnerName = (TextView) container.findViewById(R.id.scope_header_user_name);
			mScopeDescription = (TextView) container.findViewById(R.id.scope_header_description);
			mScopeDateIcon = (ImageView) container.findViewById(R.id.scope_header_date);
			mScopeDateText = (TextView) container.findViewById(R.id.scope_header_date_text);
			mScopeLocationIcon = (ImageView) container.findViewById(R.id.scope_header_location);
			mScopeLocationText = (TextView) container.findViewById(R.id.scope_header_location_text);

			// The owner avatar's corner radius is 35dp converted to pixels for this device's
			// density.
			mScopeOwnerAvatar.setCornerRadius(ScopeUtils.convertDpToPixel(35, container.getContext()));
			changeTypeView = (ImageView) container.findViewById(R.id.iv_change_type);
		}
	}
	
	/**
	 * Holds the footer view. Its load-more tap is wired in onCreateFooterViewHolder, not here.
	 */
	public class FooterViewHolder extends RecyclerView.ViewHolder {
		public View loadMoreView;
		
		public FooterViewHolder(View v) {
			super(v);
			loadMoreView = v.findViewById(R.id.view_loadmore);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public View container;
		public TextView txtLineOne;
		public DynamicHeightRoundedImageView staggeredImage;
		public TextView txtLike;
		public ImageView ownerAvatar;
		/**
		 * Per-holder record of the last image and avatar URLs, used to skip reloading when a
		 * recycled holder gets the same item again.
		 */
		public String lastImageUrl;
		public String lastAvatarUrl;
		public RelativeLayout descHolder;
		public RelativeLayout addHolder;
		public ImageView mailRecognize;

		public ViewHolder(View v) {
			super(v);
			container = v;
			staggeredImage = (DynamicHeightRoundedImageView) container
					.findViewById(R.id.staggered_image);
			txtLineOne = (TextView) container
					.findViewById(R.id.staggered_image_text);
			txtLike = (TextView) container
					.findViewById(R.id.staggered_image_likes);

			ownerAvatar = (RoundedImageView) container
					.findViewById(R.id.staggered_image_owner_avtar);
			descHolder = (RelativeLayout) container
					.findViewById(R.id.staggered_image_description_container);
			addHolder = (RelativeLayout) container
					.findViewById(R.id.staggered_image_add_holder);
			mailRecognize = (ImageView) container
					.findViewById(R.id.iv_mail_recognize);

			((RoundedImageView) ownerAvatar).setCornerRadius(ScopeUtils
					.convertDpToPixel(25, container.getContext()));

		}
	}

	/**
	 * Takes an entries index, header excluded, matching the position passed to onItemClick. It
	 * returns null only while entries is null.
	 */
	public ImageInfo getMediaItem(int position) {
		return entries == null ? null
				: entries.get(position);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it skip this adapter's
	 * notifications.
	 */
	public List<ImageInfo> getEntries() {
		return entries;
	}

	/**
	 * Each match removes the first element equal to it. One full rebind follows, only if something
	 * was removed.
	 */
	public synchronized void removeEntries(List<ImageInfo> removedEntries) {
		if (this.entries != null && removedEntries != null) {
			boolean update = false;
			for (ImageInfo imageInfo : removedEntries) {
				if (entries.contains(imageInfo)) {
					entries.remove(imageInfo);
					update = true;
				}
			}
			if (update) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds each updated item by equals and replaces it at the same index, so order is kept. Items
	 * not found are ignored, and one rebind follows if any replacement happened.
	 */
	public synchronized void updateEntries(List<ImageInfo> updatedEntries) {
		if (this.entries != null && updatedEntries != null) {
			boolean update = false;
			for (ImageInfo imageInfo : updatedEntries) {
				int index = entries.indexOf(imageInfo);
				if (index > -1 && index < entries.size()) {
					entries.remove(index);
					entries.add(index, imageInfo);
					update = true;
				}
			}
			if (update) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Both callbacks run on taps. onItemClick gets the entries index without the header, and
	 * onMailRecognizeClick gets the thumbnail URL of the tapped entry.
	 */
	public static interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onMailRecognizeClick(String url);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	/**
	 * Plain double division with no rounding. A zero width yields Infinity, or NaN when both are
	 * zero, rather than an exception.
	 */
	private double getPositionRatio(int height, int width) {
		return (double) height / (double) width;
	}

	/**
	 * Applies a new scope to the bound header. With a null scope, or no loader or bound holder
	 * yet, it returns without storing the scope.
	 */
	public void updateHeader(Scope scopeItem) {
		if (scopeItem != null) {
			if (mImageLoader != null && holder != null) {
				mScopeItem = scopeItem;
				coverImageUrl = mScopeItem.getCoverImage();
				// Uses the same reload check as onBindHeaderView, so an unchanged cover with a
				// drawable is not loaded again.
				if (holder.lastCoverUrl == null
						|| !holder.lastCoverUrl
								.equals(coverImageUrl)
						|| holder.mScopeCoverImage
								.getDrawable() == null) {
					holder.lastCoverUrl = coverImageUrl;

					mImageLoader.displayImage(coverImageUrl, holder.scopeCoverImage, mDisplayOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mCoverBitmap = loadedImage;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}
				Log.d(TAG, "cover = " + coverImageUrl);
								
				mImageLoader
						.displayImage(
								mScopeItem.getOwner() == null ? null
										: mScopeItem.getOwner().getAvatar(),
										holder.scopeOwerAvatar,
										mDisplayOptionsAvatar);
				holder.scopeDescription
						.setText(mScopeItem.getCaption());
				holder.scopeOwerName
						.setText(mScopeItem.getOwner() == null ? ""
								: mScopeItem.getOwner().getName());
				// Unlike onBindHeaderView, an empty description hides the view instead of setting
				// empty text.
				if (TextUtils.isEmpty(mScopeItem.getDescription())) {
					holder.mScopeDescription.setVisibility(View.GONE);
				} else {
					holder.mScopeDescription.setVisibility(View.VISIBLE);
					holder.mScopeDescription.setText(mScopeItem.getDescription());
				}

				if (mScopeItem.getLocation() != null
						&& !TextUtils.isEmpty(mScopeItem.getLocation()
								.getAddress())) {
					holder.mScopeLocationIcon.setVisibility(View.VISIBLE);
					holder.mScopeLocationText.setVisibility(View.VISIBLE);
					String location = mScopeItem.getLocation().getAddress();
					try {
						int position = -1;
						Pattern pattern = Pattern.compile("[ ,\\.]");
						Matcher matcher = pattern.matcher(location);
						if (matcher.find()) {
							position = matcher.start();
						}
						if (position > -1) {
							location = location.substring(0, position);
						}
					} catch (Exception e) {
					}
					holder.mScopeLocationText.setText(location);
				} else {
					holder.mScopeLocationIcon.setVisibility(View.GONE);
					holder.mScopeLocationText.setVisibility(View.GONE);
				}
				if (mScopeItem.getStartTime() == null) {
					holder.mScopeDateIcon.setVisibility(View.GONE);
					holder.mScopeDateText.setVisibility(View.GONE);
				} else {
					holder.mScopeDateIcon.setVisibility(View.VISIBLE);
					holder.mScopeDateText.setVisibility(View.VISIBLE);
					String duration = ScopeUtils
							.startTimeToString(mScopeItem.getStartTime());
					holder.mScopeDateText.setText(duration);
				}
				// Owner or ADMIN: only the favorite buttons are hidden, and the add button keeps
				// its visibility. Others: the add button is hidden, and the favorite buttons are
				// hidden only when stats or owner are missing, otherwise left as they are.
				if ((mScopeItem != null
						&& mScopeItem.getOwner() != null
						&& mScopeItem.getOwner().getId()
								.longValue() == mMyUserId)
						|| (mScopeItem.getScopeRole() != null && mScopeItem
								.getScopeRole().equals(ScopeRole.ADMIN))) {
					holder.mScopeFavorite.setVisibility(View.GONE);
					holder.mScopeFavorited.setVisibility(View.GONE);
				} else {
					holder.mScopeAdd.setVisibility(View.GONE);
					if (mScopeItem.getStats() == null
							|| mScopeItem.getOwner() == null) {
						holder.mScopeFavorite.setVisibility(View.GONE);
						holder.mScopeFavorited.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Looks up the primary connection's API for follow requests. Any failure is printed and leaves
	 * pantoOperations null.
	 */
	private void initPantoOperation() {
		try {
			MainApplication app = MainApplication.getContext();
			pantoOperations = app
					.getConnectionRepository().findPrimaryConnection(
							PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception e) {
			// With pantoOperations null, a later follow request throws inside FollowUserTask's
			// try, returns null, and the label and flag are restored.
			e.printStackTrace();
		}
	}

	/**
	 * Takes the owner's current followed flag: true asks for confirmation and then unfollows,
	 * false follows at once. Without an owner nothing happens.
	 */
	@SuppressWarnings("deprecation")
	private void followClicked(boolean isFollow) {
		if (mScopeItem.getOwner() != null) {
			if (isFollow) {
				// Bottom sheet–style confirmation: the positive action unfollows and the negative
				// one just closes it. A tap outside also cancels.
				final Dialog dialog = new Dialog(mActivity,
						R.style.DialogSlideAnimation);

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				View childDialgView = View.inflate(mActivity,
						R.layout.dialog_common_positive_negative, null);

				TextView delete = (TextView) childDialgView
						.findViewById(R.id.dialog_common_postive_action);
				TextView cancel = (TextView) childDialgView
						.findViewById(R.id.dialog_common_negative_action);

				// The positive action's label is replaced with the following string; the negative
				// action keeps its layout text.
				delete.setText(mActivity.getResources().getString(
						R.string.me_other_activity_following));

				dialog.setContentView(childDialgView);
				dialog.setCanceledOnTouchOutside(true);

				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The label and the followed flag change before the unfollow request is
						// sent. A failed request restores them.
						holder.scopeOwerFollowed.setText(R.string.to_add);
						holder.scopeOwerFollowed.setTextColor(mContext.getResources().getColor(R.color.have_not_add));
						holder.scopeOwerFollowed.setBackgroundResource(R.drawable.shape_search_group_add);
						mScopeItem.getOwner().followed = false;
						
						dialog.dismiss();
						followUser(mScopeItem.getOwner().getId(), false);
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// Copies the window's attributes, then sets full width, content height and
				// bottom-center gravity.
				WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
				dialogParams.copyFrom(dialog.getWindow().getAttributes());
				dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialogParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

				dialog.show();
				// The attributes are applied after show(), and the background is set to a
				// transparent color drawable so only the inflated layout shows.
				dialog.getWindow().setAttributes(dialogParams);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}else{
				// The request is sent and the flag set without waiting for a response. A failure
				// returns null from the task, which then restores the flag and label.
				followUser(mScopeItem.getOwner().getId(), true);
				// Set only after followUser starts the task, but onPostExecute runs on the main
				// thread later, so any rollback still comes after this line.
				mScopeItem.getOwner().followed = true;
			}

		}
	}

	/**
	 * From Honeycomb on, the thread pool executor lets follow tasks run in parallel instead of
	 * waiting on the default serial executor.
	 */
	void followUser(long toUserId, boolean follow) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			FollowUserTask task = new FollowUserTask(toUserId, follow);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			FollowUserTask task = new FollowUserTask(toUserId, follow);
			task.execute();
		}
	}
	

	/**
	 * Sends one follow or unfollow for a user id on a background thread, and undoes the local flag
	 * and label when the call throws.
	 */
	private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {
		private long userId;
		private boolean isFollowing;

		FollowUserTask(long userId, boolean isFollowing) {
			this.userId = userId;
			this.isFollowing = isFollowing;
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Null marks an exception. A returned false is handled differently from null in
			// onPostExecute.
			Boolean ret = null;
			try {
				ret = (isFollowing ? pantoOperations.follow(Long
						.valueOf(userId)) : pantoOperations
						.unfollow(Long.valueOf(userId)));
			} catch (Exception e) {
				ret = null;
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean isSuccessed) {
			// Success needs no work, because the change was already applied. A false result
			// matches neither branch and leaves the change in place.
			if (isSuccessed != null && isSuccessed.equals(true)) {

			} else if (isSuccessed == null && mScopeItem != null
					&& mScopeItem.getOwner() != null
					&& mScopeItem.getOwner().getId().longValue() == userId) {
				// Only null results roll back, and only when the scope's owner is still this user.
				// Example: a failed follow (isFollowing true) sets followed back to false and the
				// label back to the "to add" text.
				boolean followed = !isFollowing;
				mScopeItem.getOwner().followed = followed;
				// The flag is reverted even before a header bind. The label changes only when the
				// header holder exists.
				if (holder != null) {
					holder.scopeOwerFollowed.setText(followed ? R.string.have_add : R.string.to_add);
					holder.scopeOwerFollowed.setTextColor(mContext.getResources().getColor(
							followed ? R.color.have_add : R.color.have_not_add));
					holder.scopeOwerFollowed.setBackgroundResource(followed
							? R.drawable.shape_search_group_have_add : R.drawable.shape_search_group_add);
				}
			}
		}
	}

}
