/*
 * Adapts a list of Scope entries into cards for a RecyclerView, with an optional header row above
 * them and no footer. The base HeaderRecyclerViewAdapter asks for the header and item holders, and
 * binding goes through getItem, which maps adapter positions to list indexes. The header is either
 * a view supplied by the caller or an inflated default whose two buttons are routed to MeActivity.
 * The entries list is held by reference and changed in place by the add, update and remove
 * methods, which then refresh the whole list.
 */
package com.jalnotix.android.activity.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.customview.RecyclerView.HeaderRecyclerViewAdapter;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeScopeRecyclerViewAdapter extends HeaderRecyclerViewAdapter{
	private Context mContext;
	private List<Scope> entries;
	private View.OnClickListener mItemClickListener;
	private boolean mIsCardViewBasedOnWidth;
	/**
	 * Compared with Liked when binding: only "LIKED" shows the liked-list row on each card, and
	 * the header-view constructor passes null, so that row stays hidden.
	 */
	private String type;
	private LayoutInflater mLayoutInflater;
	private static final String TAG = MeScopeRecyclerViewAdapter.class
			.getSimpleName();
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsAvatar;
	private ImageLoader mImageLoader;
	private String draftFlag;
	private boolean needHeaderView = true;
	private View headerView;
	private String Liked = "LIKED";

	public void setItemClickListener(View.OnClickListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}

	public MeScopeRecyclerViewAdapter(Context context, List<Scope> entries,
			boolean isCardViewBasedOnWidth, boolean needHeaderView, String type) {

		this.mContext = context;
		this.entries = entries;
		this.type = type;
		this.mIsCardViewBasedOnWidth = isCardViewBasedOnWidth;
		this.mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		// Cover options use a gradient placeholder while loading and for empty or failed URIs, and
		// RGB_565 to halve bitmap memory; results are cached on disk but not in memory.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.scopegradiant)
				.showImageForEmptyUri(R.drawable.scopegradiant)
				.showImageOnFail(R.drawable.scopegradiant)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(false).cacheOnDisk(true)
				.build();

		// Avatar options cache in memory and on disk, apply EXIF orientation, and keep the old
		// image on screen until the new one loads.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
		this.needHeaderView = needHeaderView;
		// Loaded once from resources so it reflects the context's locale at construction.
		draftFlag = mContext.getResources().getString(R.string.flag_draft);

	}

	public MeScopeRecyclerViewAdapter(Context context, List<Scope> entries,
			boolean isCardViewBasedOnWidth, View headerView) {
		// Always enables the header with a null type; the supplied header view is stored
		// afterwards and replaces the default layout in onCreateHeaderViewHolder.
		this(context, entries, true, true, null);
		this.headerView = headerView;
	}

	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	// The header, when shown, takes adapter position 0, so items are shifted by one.
	public Scope getItem(int position) {
		Scope scope = null;
		try {
			// An index past either end, for example position 0 while the header is on, is caught
			// and yields null, so callers must handle a null Scope.
			scope = entries != null ? (useHeader() ? this.entries.get(position - 1) : this.entries
					.get(position))
					: null;
		} catch (IndexOutOfBoundsException ioobe) {
		}
		return scope;

	}
	
	@Override
	public boolean useHeader() {
		return needHeaderView;
	}


	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
		// A caller-supplied header is wrapped in an anonymous ViewHolder as is; otherwise the
		// default header layout is inflated with the parent for layout params but not attached.
		return needHeaderView ? (headerView != null ? new RecyclerView.ViewHolder(headerView) {
		}
				: new HeaderHolder(mLayoutInflater.inflate(
						R.layout.layout_me_header, parent,
						false))) : null;
	}

	@Override
	public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
		// Only the inflated default header has the two create buttons, so a supplied header view
		// gets no listeners.
		if (needHeaderView && headerView == null) {
			
			holder.itemView.findViewById(R.id.ll_create_picture_text)
					.setOnClickListener(mHeaderClickListener);
			holder.itemView.findViewById(R.id.ll_create_scope)
					.setOnClickListener(mHeaderClickListener);
		}
	}
	
	@Override
	public boolean useFooter() {
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

	@Override
	public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {

	}
	
	@Override
	public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
		// Every item uses the same card layout, matching the single type from getBasicItemType.
		return new ViewHolder(mLayoutInflater.inflate(R.layout.item_scope_mixed, null));
	}
	
	@Override
	public void onBindBasicItemView(RecyclerView.ViewHolder holder, final int position) {
		if(holder instanceof ViewHolder){
			ViewHolder myselfHolder = (ViewHolder)holder;
			// Receives the adapter position, so the header offset is applied inside getItem.
			final Scope scope = getItem(position);
			if(scope != null){
				// Mixed scopes hide the photo count; other scopes show it. For example, a
				// mediaCount of 150 shows the scopephotomix string, while 42 shows "42".
				if("MIXED".equals(scope.contentType)){
					myselfHolder.type.setText(R.string.othermixed);
					myselfHolder.type.setBackgroundResource(R.drawable.shape_mix);
					myselfHolder.llPhotoNumber.setVisibility(View.GONE);
				}else{
					myselfHolder.type.setText(R.string.otherscope);
					myselfHolder.type.setBackgroundResource(R.drawable.shape_scope);
					myselfHolder.llPhotoNumber.setVisibility(View.VISIBLE);
					// With no stats the count view keeps whatever text the recycled holder last
					// showed.
					if(scope.getStats() != null){
						if(scope.getStats().mediaCount > 99){
							myselfHolder.tvPhotoNumber.setText(R.string.scopephotomix);
						}else{
							myselfHolder.tvPhotoNumber.setText(""+scope.getStats().mediaCount);
						}
					}
				}
				if(TextUtils.isEmpty(scope.getCaption())){
					myselfHolder.title.setVisibility(View.GONE);
				}else{
					myselfHolder.title.setVisibility(View.VISIBLE);
					myselfHolder.title.setText(scope.getCaption().toString().trim());
				}
				// Creation time is shown as year-month-day only.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String time = format.format(scope.getCreationTime());
				myselfHolder.sendTime.setText(time);
				if(Liked.equals(type)){
					myselfHolder.llLikedList.setVisibility(View.VISIBLE);
				}else{
					myselfHolder.llLikedList.setVisibility(View.GONE);
				}
				// Views are always reset in the else branches so a recycled holder does not show
				// another scope's owner or counts.
				if(scope.getOwner() !=null ){
					myselfHolder.owerName.setText(scope.getOwner().getName());
				}else{
					myselfHolder.owerName.setText("");
				}
				if(scope.getStats() != null){
					myselfHolder.visitNumber.setText(String.valueOf(scope.getStats().getViewCount()));
					myselfHolder.likedNumber.setText(String.valueOf(scope.getStats().heartCount));
				}else{
					myselfHolder.visitNumber.setText("");
					myselfHolder.likedNumber.setText("");
				}
				// Called without the options built in the constructor, so the loader's own
				// defaults apply.
				mImageLoader.displayImage(
						scope.getCoverImage(),
						myselfHolder.photo);
				myselfHolder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(scope != null){
							// The scope travels to the shared listener as the view's tag;
							// setItemClickListener must be called before any card is tapped.
							v.setTag(scope);
							mItemClickListener.onClick(v);
						}
					}
				});
			}
		}
	}
	
	@Override
	public int getBasicItemCount() {
		// Counts only list entries; the base adapter accounts for the header row.
		return getCount();
	}

	@Override
	public int getBasicItemType(int position) {
		return 0;
	}

	/**
	 * Looks up every card child view once per holder so binding does not search the tree on each
	 * bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private View mView;
		private RoundImageView photo;
		private TextView type;
		private TextView title;
		private TextView sendTime;
		private TextView visitNumber;
		private TextView likedNumber;
		private TextView tvPhotoNumber;
		private LinearLayout llPhotoNumber;
		private LinearLayout llLikedList;
		private TextView owerName;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			photo = (RoundImageView) view.findViewById(R.id.iv_hot_topic_photo);
			type = (TextView) view.findViewById(R.id.tv_scope_or_mixed);
			title = (TextView) view.findViewById(R.id.tv_title);
			sendTime = (TextView) view.findViewById(R.id.tv_send_time);
			visitNumber = (TextView) view.findViewById(R.id.tv_visit_number);
			likedNumber = (TextView) view.findViewById(R.id.tv_liked_number);
			tvPhotoNumber = (TextView) view.findViewById(R.id.tv_scope_photo_number);
			llPhotoNumber = (LinearLayout) view.findViewById(R.id.ll_scope_photo_number);
			llLikedList = (LinearLayout) view.findViewById(R.id.ll_liked_list);
			owerName = (TextView) view.findViewById(R.id.tv_ower_name);
		}
	}

	private class HeaderHolder extends RecyclerView.ViewHolder {
		View headerView;
		public HeaderHolder(View v) {
			super(v);
			headerView = v;
		
		}
	}

	public List<Scope> getEntries() {
		return this.entries;
	}

	public void setEntries(List<Scope> entries) {
		this.entries = entries;
	}

	/**
	 * Swaps in the caller's list by reference and redraws; setEntries does the same swap without
	 * redrawing.
	 */
	public void updateEntries(List<Scope> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	public void addEntries(List<Scope> entries) {
		if (entries == null || entries.isEmpty()) {
			return;
		}
		// With no list yet the caller's list is adopted by reference, so later additions also
		// change that list.
		if (this.entries == null) {
			this.entries = entries;
		} else {
			this.entries.addAll(entries);
		}
		notifyDataSetChanged();
	}

	public void addNewEntry(Scope entry) {
		if (entry == null)
			return;
		if (entries == null) {
			entries = new ArrayList<Scope>();
			entries.add(entry);
		} else {
			// New entries go to the front, so the newest appears first under the header.
			entries.add(0, entry);

		}
		notifyDataSetChanged();
	}

	public void removeEntry(long scopeId) {
		if (entries == null)
			return;
		// Matches on id, skipping entries whose id is null; the break right after removal stops
		// iteration over the changed list and removes at most the first match.
		for (Scope scopeItem : entries) {
			if (scopeItem.getId() != null
					&& scopeItem.getId().longValue() == scopeId) {
				entries.remove(scopeItem);
				notifyDataSetChanged();

				break;
			}
		}
	}

	public void updateEntry(long scopeId, String scopeCaption,
			String scopeDescription) {
		if (entries == null)
			return;
		// Edits caption and description on the matched object and puts it back at the same index,
		// so its position in the list is kept.
		for (Scope scopeItem : entries) {
			if (scopeItem.getId().longValue() == scopeId) {
				int location = entries.indexOf(scopeItem);
				entries.remove(location);
				scopeItem.setCaption(scopeCaption);
				scopeItem.setDescription(scopeDescription);
				entries.add(location, scopeItem);
				notifyDataSetChanged();

				break;
			}
		}

	}

	public void updateEntry(Scope item) {
		if (entries == null || item == null)
			return;

		// Replaces the first entry whose id equals the given item's id with that new object,
		// keeping its index; no match leaves the list unchanged.
		for (Scope s : entries) {
			if (s.getId().equals(item.getId())) {
				int i = entries.indexOf(s);
				entries.remove(i);
				entries.add(i, item);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void updateEntry(ScopeBase item) {
		if (entries == null || item == null)
			return;

		// Copies only caption and cover image from the lighter ScopeBase onto the existing Scope,
		// keeping its stats, owner and other fields.
		for (Scope s : entries) {
			if (s.getId().equals(item.getId())) {
				int i = entries.indexOf(s);
				s.setCaption(item.getCaption());
				s.setCoverImage(item.getCoverImage());
				entries.remove(i);
				entries.add(i, s);
				notifyDataSetChanged();
				break;
			}
		}
	}


	/**
	 * Does not notify the view, so callers must refresh after clearing or the old rows stay on
	 * screen.
	 */
	public void clear() {
		if (entries == null) {
			entries = new ArrayList<Scope>();
		} else {
			entries.clear();
		}
	}
	
	private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches by the id of the clicked header button; both actions need the context to
			// be a MeActivity and do nothing otherwise.
			switch (v.getId()) {
			case R.id.ll_create_picture_text:
				// Opens the media picker limited to picture-and-text content, with request code 9
				// for the activity's result handling.
				Intent mOnlyPictureTextIntent = new Intent(mContext,
						InScopeSelectMediaToUploadActivity.class);
				mOnlyPictureTextIntent.putExtra("only_picture_text", true);
				if (mContext instanceof MeActivity) {
					((MeActivity) mContext).startActivityForResult(
							mOnlyPictureTextIntent, 9);
				}
				break;
			case R.id.ll_create_scope:
				if (mContext instanceof MeActivity) {
					((MeActivity) mContext).addPublicScope();
				}
				break;
			default:
				break;
			}

		}
	};
}
