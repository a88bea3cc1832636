/*
 * Feeds a pinned-section list view with scopes split into two groups, public and private, each led
 * by a placeholder Scope whose id is SECTION_SCOPE_ID and whose share type names the group. Every
 * method that changes the data goes through generateDataset, which rebuilds the list as public
 * header, public scopes, private header, private scopes, merging incoming scopes with the
 * non-header scopes already held and dropping duplicates. getView draws a header as an add-scope
 * row and a real scope as a card whose cover and owner avatar load through the image loader. Its
 * click handlers change the Scope in place and pass favorite and profile actions to whichever
 * known activity hosts the list.
 */
package com.jalnotix.android.activity.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.event.MapSearchScopeResultActivity;
import com.jalnotix.android.activity.scope.ScopeMineEditFragmentActivity;
import com.jalnotix.android.activity.search.SearchActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.customview.ListView.PinnedSectionListView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeScopePinnedSectionImageAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Always laid out as public header, public scopes, private header, private scopes once built
	 * by generateDataset or clear; positions in this list are the adapter positions.
	 */
	private List<Scope> entries;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	/**
	 * Cover image options: no memory cache, disk cache only, RGB_565 to halve the bytes per pixel
	 * against ARGB_8888, a transparent placeholder while loading, empty or failed, and a 400 ms
	 * fade-in.
	 */
	private DisplayImageOptions mDisplayOptions;
	/**
	 * Avatar options keep bitmaps in memory as well, since the same owner avatar tends to repeat
	 * across rows, and show the default avatar for a null or failed URL.
	 */
	private DisplayImageOptions mDisplayOptionsAvatar;
	private Context mContext;
	
	/**
	 * View type values must stay in 0..getViewTypeCount()-1, so SECTION and ITEM are 1 and 0 for a
	 * count of 2.
	 */
	public static final int SECTION = 1;
	public static final int ITEM = 0;
	/**
	 * Marks the placeholder header rows; generateDataset and removeEntry compare against the
	 * literal -1, so both must change together with this value.
	 */
	public static final long SECTION_SCOPE_ID = -1;
	
	private static final String TAG = "MeScopeImageAdapter";
	
	public MeScopePinnedSectionImageAdapter(Context context, List<Scope> data) {
		mContext = context;
		// entries is still null here, so generateDataset finds no old scopes and builds the list
		// from data alone.
		entries = generateDataset(data, false);
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		mDisplayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.transparent64) 
			.showImageForEmptyUri(R.drawable.transparent64) 
			.showImageOnFail(R.drawable.transparent64)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(false) 
			.cacheInMemory(false) 
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(400))
			.handler(new Handler())
			.build();
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_default) 
			.showImageForEmptyUri(R.drawable.avatar_default) 
			.showImageOnFail(R.drawable.avatar_default)
			.resetViewBeforeLoading(false) 
			.cacheInMemory(true) 
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new SimpleBitmapDisplayer())
			.handler(new Handler())
			.build();
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public Scope getItem(int i) {
		// Returns null rather than throwing for a position outside the list or when entries is
		// null; getView checks for that null.
		Scope scope = null;
		try {
			if (entries != null) {
				scope = entries.get(i);
			}
		} catch (IndexOutOfBoundsException e) {
		}
		
		return scope;
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids change whenever generateDataset reorders or an entry
		// is removed.
		return i;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int i) {
		Scope item = getItem(i);
		// Header placeholders get the SECTION view type, so the list view recycles their rows
		// apart from scope cards.
		return (item.getId() == SECTION_SCOPE_ID) ? SECTION : ITEM;
	}
	
	@Override
	public boolean isItemViewTypePinned(int i) {
		return i == SECTION;
	}
	
	/**
	 * Cached in the row's tag so a recycled row skips the findViewById lookups; lastImageUrl
	 * records which cover the row last asked the loader for.
	 */
	static class ViewHolder
	{
		RelativeLayout scopeHolder;
		TextView scopeName;
		TextView scopeInfo;
		ImageView scopePrivate;
		ImageView coverIcon;
		ImageView ownerAvatar;
		TextView userName;
		ImageView scopeEdit;
		ImageView scopeFavorite;
		ImageView scopeFavorited;
		TextView scopeLikeCount;
		RelativeLayout addScopeHolder;
		TextView addScopeShareType;
		String lastImageUrl;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			// Both the scope card and the add-scope row live in this one layout; getView toggles
			// which of the two is visible.
			convertView = mLayoutInflater.inflate(R.layout.me_scope_listview_simple_row, null);
			
			holder = new ViewHolder();
			holder.scopeHolder = (RelativeLayout)convertView.findViewById(R.id.me_scope_simple_row_holder);
			holder.addScopeHolder = (RelativeLayout)convertView.findViewById(R.id.me_add_scope_holder);
			holder.addScopeShareType = (TextView)convertView.findViewById(R.id.me_add_scope_sharetype);
			holder.scopeName = (TextView)convertView.findViewById(R.id.scope_name);
			holder.scopeInfo = (TextView)convertView.findViewById(R.id.scope_info);
			holder.scopePrivate = (ImageView)convertView.findViewById(R.id.scope_private);
			holder.coverIcon = (ImageView)convertView.findViewById(R.id.scope_cover_image);
			holder.ownerAvatar = (RoundedImageView)convertView.findViewById(R.id.scope_owner_avatar);
			holder.userName = (TextView)convertView.findViewById(R.id.scope_username);
			holder.scopeEdit = (ImageView)convertView.findViewById(R.id.scope_edit);
			holder.scopeFavorite = (ImageView)convertView.findViewById(R.id.scope_favorite);
			holder.scopeFavorited = (ImageView)convertView.findViewById(R.id.scope_favorited);
			holder.scopeLikeCount = (TextView)convertView.findViewById(R.id.scope_like_count);
			
			((RoundedImageView)holder.ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30, convertView.getContext()));			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A recycled row may have shown either kind of entry before, so each branch below sets the
		// visibility of both holders and of every toggled icon.
		Scope item = getItem(i);
		if (item != null) {
			if (item.getId() == -1) {
				//add scope button
				holder.scopeHolder.setVisibility(View.GONE);
				holder.addScopeHolder.setVisibility(View.VISIBLE);

				// The header's share type picks the label, so the public header reads as
				// create-public and every other header as create-private.
				holder.addScopeShareType.setText(item.getShareType() == ShareType.PUBLIC ? mContext.getString(R.string.me_activity_create_public_scope) : mContext.getString(R.string.me_activity_create_private_scope));
			} else {
				try {	
					holder.scopeHolder.setVisibility(View.VISIBLE);
					holder.addScopeHolder.setVisibility(View.GONE);
					
					holder.scopeName.setText(item.getCaption());
					holder.userName.setText(item.getOwner() == null ? "" : item.getOwner().getName());
					String scopeInfo = "";
					// The inner catch blanks only the info line when the duration or location
					// lookup throws, leaving the rest of the card to bind.
					try {
						String duration = ScopeUtils.durationToString(mContext, item.getStartTime(), item.getEndTime());
						String address = item.getLocation() == null ? null : item.getLocation().getAddress();
						if (address == null) address = "";
						// An empty address with a non-empty duration still gives a leading " - "
						// before the duration; a null or empty duration leaves just the address.
						scopeInfo = address + (duration != null && !duration.isEmpty() ? " - " + duration : "");
						holder.scopeInfo.setText(scopeInfo);
					} catch (Exception e) {
						holder.scopeInfo.setText("");
					}

					if (item.getShareType() == ShareType.PUBLIC) {
						holder.scopePrivate.setVisibility(View.GONE);
					} else {
						holder.scopePrivate.setVisibility(View.VISIBLE);
					}

					// Stats may be null, which counts as zero likes and hides the label.
					long likeCount = item.getStats() == null ? 0 : item.getStats().getLikeCount();
					
					if (likeCount > 0) {
						// A count of 1 uses the singular string, any higher count the plural, e.g.
						// 3 becomes "3 " followed by the plural word.
						holder.scopeLikeCount.setText(likeCount+" "+(likeCount == 1 ? mContext.getResources().getString(R.string.scope_mine_favorite_activity_like) : mContext.getResources().getString(R.string.scope_mine_favorite_activity_likes)));
						holder.scopeLikeCount.setVisibility(View.VISIBLE);
					} else {
						holder.scopeLikeCount.setVisibility(View.GONE);
					}

					String imageUrl = item.getCoverImage();
					// Skips reloading when the row already asked for this same URL and still holds
					// a drawable, which avoids the fade-in flicker each time a row is rebound.
					if (holder.lastImageUrl == null || !holder.lastImageUrl.equals(imageUrl) || holder.coverIcon.getDrawable() == null) {
						holder.lastImageUrl = imageUrl;
						mImageLoader.displayImage(imageUrl, holder.coverIcon, mDisplayOptions);
					}
					
					if (item.getOwner() != null) {
						mImageLoader.displayImage(item.getOwner().getAvatar(), holder.ownerAvatar, mDisplayOptionsAvatar);
					} else {
						// A null URL makes the loader show the default avatar, which clears the
						// avatar left from the row's previous item.
						mImageLoader.displayImage(null, holder.ownerAvatar, mDisplayOptionsAvatar);
					}
					
					// Owners and admins get the edit icon; everyone else gets the favorite toggle
					// in the state stored in stats.
					if (item.getScopeRole() == ScopeRole.OWN || item.getScopeRole() == ScopeRole.ADMIN) {
						holder.scopeEdit.setVisibility(View.VISIBLE);
						holder.scopeFavorite.setVisibility(View.GONE);
						holder.scopeFavorited.setVisibility(View.GONE);
					} else {
						holder.scopeEdit.setVisibility(View.GONE);
						if (item.getStats() != null && item.getStats().isLiked()) {
							holder.scopeFavorite.setVisibility(View.GONE);
							holder.scopeFavorited.setVisibility(View.VISIBLE);
						} else {
							holder.scopeFavorite.setVisibility(View.VISIBLE);
							holder.scopeFavorited.setVisibility(View.GONE);
						}
					}
					
					// Listeners are set on every bind because the row and holder are reused across
					// positions; each new listener captures the current item.
					holder.scopeEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FlurryAgent.logEvent("scope edit button tapped");
							
							Intent i = new Intent();
							i.setClass(v.getContext(), ScopeMineEditFragmentActivity.class);
							// The Scope goes in as an extra and the view's context is cast to
							// Activity to start the editor with request code 10.
							i.putExtra("Scope", item);
							((Activity) v.getContext()).startActivityForResult(i,	10);
						}
					});
					
					// Flips the icon at once and changes the item's stats in place, so a later
					// rebind of this row shows the new like state without fresh data.
					holder.scopeFavorite.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (item != null) {
								holder.scopeFavorite.setVisibility(View.GONE);
								holder.scopeFavorited.setVisibility(View.VISIBLE);
								if(item.getStats() != null) {
									item.getStats().setLiked(true);
									item.getStats().setLikeCount(item.getStats().getLikeCount()+1);
								}
								// Only MeActivity also gets its favorite count raised by one,
								// before the add call below.
								if (v.getContext() instanceof MeActivity) {
									((MeActivity)v.getContext()).updateFavoriteScopeCount(1);
								}
								// The if/else chain sends the add to the first matching host type;
								// any other host gets only the local icon and stats change.
								if (v.getContext() instanceof MeActivity) {
									((MeActivity)v.getContext()).addFavoriteScope(item.getId());
								}
								else if (v.getContext() instanceof MeOthersActivity) {
									((MeOthersActivity) v.getContext()).addFavoriteScope(item.getId());
								}
								else if (v.getContext() instanceof SearchActivity) {
									((SearchActivity) v.getContext()).addFavoriteScope(item.getId());
								} else if (v.getContext() instanceof SearchFragmentActivity) {
									((SearchFragmentActivity) v.getContext()).addFavoriteScope(item.getId());
								} else if (v.getContext() instanceof MapSearchScopeResultActivity) {
									((MapSearchScopeResultActivity) v.getContext()).addFavoriteScope(item.getId());
								}
							}
						}
					});
					
					// Mirrors the favorite listener: shows the unfavorited icon, clears liked and
					// lowers the like count by one.
					holder.scopeFavorited.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (item != null) {
								holder.scopeFavorite.setVisibility(View.VISIBLE);
								holder.scopeFavorited.setVisibility(View.GONE);
								if(item.getStats() != null) {
									item.getStats().setLiked(false);
									item.getStats().setLikeCount(item.getStats().getLikeCount()-1);
								}
								if (v.getContext() instanceof MeActivity) {
									((MeActivity)v.getContext()).updateFavoriteScopeCount(-1);
								}
								if (v.getContext() instanceof MeActivity) {
									((MeActivity)v.getContext()).removeFavoriteScope(item.getId());
								}
								else if (v.getContext() instanceof MeOthersActivity) {
									((MeOthersActivity) v.getContext()).removeFavoriteScope(item.getId());
								}
								else if (v.getContext() instanceof SearchActivity) {
									((SearchActivity) v.getContext()).removeFavoriteScope(item.getId());

								} else if (v.getContext() instanceof SearchFragmentActivity) {
									((SearchFragmentActivity) v.getContext()).removeFavoriteScope(item.getId());

								} else if (v.getContext() instanceof MapSearchScopeResultActivity) {
									((MapSearchScopeResultActivity) v.getContext()).removeFavoriteScope(item.getId());
								}
							}

						}
					});
					holder.ownerAvatar.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the owner's profile through the hosting activity, passing
							// owner id and avatar URL; with no owner the tap does nothing.
							if (item != null && item.getOwner() != null) {
								if (v.getContext() instanceof MeActivity) {
									((MeActivity)v.getContext()).startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar());
								}
								else if (v.getContext() instanceof MeOthersActivity) {
									((MeOthersActivity)v.getContext()).startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar());
								}
								else if (v.getContext() instanceof SearchActivity) {
									((SearchActivity)v.getContext()).startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar());
								}
								else if (v.getContext() instanceof SearchFragmentActivity) {
									((SearchFragmentActivity)v.getContext()).startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar());
								}
								else if (v.getContext() instanceof MapSearchScopeResultActivity) {
									((MapSearchScopeResultActivity)v.getContext()).startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar());
								}						
							}
						}
					});
					holder.userName.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// Tapping the name runs the avatar's click listener, so both share one
							// profile-opening path.
							holder.ownerAvatar.performClick();
						}
					});				
				} catch (Exception e) {
					// Any failure while binding a scope card is logged at debug level and the
					// partly bound row is still returned.
					Log.d(TAG, e.toString());
				}
			}
		}
		
		return convertView;
	}
	
	public List<Scope> getEntries() {
		// Returns the live list, so a later clear() also empties what callers got here.
		return entries;
	}
	
	public void setEntries(List<Scope> data) {
		// clear() leaves only the two headers, which generateDataset skips, so the result holds
		// only data; no change notice is sent.
		clear();
		entries = generateDataset(data, false);
	}
	
	public void updateEntries(List<Scope> data) {
		// Same as setEntries but also refreshes the list view.
		clear();
		entries = generateDataset(data, false);
		notifyDataSetChanged();
	}
	
	public void addEntries(List<Scope> data) {
		if (data != null && !data.isEmpty()) {
			// Merges rather than replaces: held scopes stay first in each group and new ones
			// follow, with duplicates dropped. Null or empty data changes nothing.
			entries = generateDataset(data, false);
			notifyDataSetChanged();
		}
	}
	
	public void addNewEntry(Scope item) {
		if (item != null) {
			List<Scope> newData = new ArrayList<Scope>();
			newData.add(item);
			// addNew puts the new item ahead of the held scopes in its group, e.g. [PubHdr, A,
			// PrivHdr, B] plus public C gives [PubHdr, C, A, PrivHdr, B].
			entries = generateDataset(newData, true);
			notifyDataSetChanged();
		}
	}
	
	public void removeEntry(long itemId) {
		// The -1 check keeps header rows from being removed by their placeholder id.
		if (entries != null && itemId != -1) {
			for (Scope scope : entries) {
				if (scope.getId() != null && scope.getId() == itemId) {
					entries.remove(scope);
					// The loop stops right after the removal, so the for-each iterator is never
					// advanced over the changed list.
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	public void updateEntry(long itemId, String newCaption, String newDescription) {
		if (entries != null) {
			for (Scope scope : entries) {
				if (scope.getId() == itemId) {
					// Removing and re-adding at the same index keeps the scope at its position
					// while its caption and description are changed in place.
					int positionIndex = entries.indexOf(scope);
					entries.remove(positionIndex);
					scope.setCaption(newCaption);
					scope.setDescription(newDescription);
					entries.add(positionIndex, scope);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	public void updateEntry(Scope newScope) {
		if (entries != null && newScope != null) {
			for (Scope scope : entries) {
				// Matches on id equality and swaps the held object for newScope at the same
				// position.
				if (scope.getId().equals(newScope.getId())) {
					int positionIndex = entries.indexOf(scope);
					entries.remove(positionIndex);
					entries.add(positionIndex, newScope);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	public void updateEntry(ScopeBase newScope) {
		if (entries != null && newScope != null) {
			for (Scope scope : entries) {
				if (scope.getId().equals(newScope.getId())) {
					int positionIndex = entries.indexOf(scope);
					// Unlike the Scope overload, only caption and cover image are copied into the
					// held object; its other fields stay as they were.
					Scope item = scope;
					item.setCaption(newScope.getCaption());
					item.setCoverImage(newScope.getCoverImage());
					
					entries.remove(positionIndex);
					entries.add(positionIndex, item);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Leaves just the two header placeholders, public then private, so getView can still draw both
	 * add-scope rows with no scopes loaded.
	 */
	public void clear() {
		if (entries == null) {
			entries = new ArrayList<Scope>();
		} else {
			entries.clear();
		}
		
		Scope publicItemSection = new Scope();
		Scope privateItemSection = new Scope();
		
		publicItemSection.setId(SECTION_SCOPE_ID);
		publicItemSection.setShareType(ShareType.PUBLIC);
		privateItemSection.setId(SECTION_SCOPE_ID);
		privateItemSection.setShareType(ShareType.PRIVATE);
		
		//Add dummy Section Element
		entries.add(publicItemSection);
		entries.add(privateItemSection);
	}
	
	/**
	 * Incoming scopes and held scopes are each split by share type; anything not PUBLIC, including
	 * a null share type, lands in the private group.
	 */
	private List<Scope> generateDataset(List<Scope> data, boolean addNew) {
		List<Scope> newData = new ArrayList<Scope>();

		List<Scope> publicScopes = new ArrayList<Scope>();
		List<Scope> privateScopes = new ArrayList<Scope>();
		
		List<Scope> oldPublicScopes = new ArrayList<Scope>();
		List<Scope> oldPrivateScopes = new ArrayList<Scope>();
		
		Scope publicItemSection = new Scope();
		Scope privateItemSection = new Scope();
		
		publicItemSection.setId(SECTION_SCOPE_ID);
		publicItemSection.setShareType(ShareType.PUBLIC);
		privateItemSection.setId(SECTION_SCOPE_ID);
		privateItemSection.setShareType(ShareType.PRIVATE);
		
		if (data != null) {
			for (Scope item : data) {
				if (item.getShareType() == ShareType.PUBLIC) {
					publicScopes.add(item);
				} else {
					privateScopes.add(item);
				}
			}
		}
		
		// Held headers are skipped here because fresh headers are built above, so headers never
		// pile up across rebuilds.
		if (entries != null && !entries.isEmpty()) {
			for (Scope existingScope : entries) {
				if (existingScope.getId() != -1) {
					if (existingScope.getShareType() == ShareType.PUBLIC) {
						oldPublicScopes.add(existingScope);
					} else {
						oldPrivateScopes.add(existingScope);
					}
				}
			}
		}
		
		newData.add(publicItemSection);
		
		// addNew only decides the order: new before held for a single added item, held before new
		// for appended pages.
		if (addNew) {
			if (!publicScopes.isEmpty()) {
				addWithoutDuplicate(newData, publicScopes);
			}
			
			if (!oldPublicScopes.isEmpty()) {
				addWithoutDuplicate(newData, oldPublicScopes);
			}
		} else {
			if (!oldPublicScopes.isEmpty()) {
				addWithoutDuplicate(newData, oldPublicScopes);
			}
			
			if (!publicScopes.isEmpty()) {
				addWithoutDuplicate(newData, publicScopes);
			}
		}
		
		newData.add(privateItemSection);
		
		if (addNew) {
			if (!privateScopes.isEmpty()) {
				addWithoutDuplicate(newData, privateScopes);
			}
			
			if (!oldPrivateScopes.isEmpty()) {
				addWithoutDuplicate(newData, oldPrivateScopes);
			}
		} else {
			if (!oldPrivateScopes.isEmpty()) {
				addWithoutDuplicate(newData, oldPrivateScopes);
			}
			
			if (!privateScopes.isEmpty()) {
				addWithoutDuplicate(newData, privateScopes);
			}
		}
		
		return newData;
	}
	
	/**
	 * Duplicates are judged by List.contains, so Scope.equals decides what counts as the same
	 * scope, and the first copy added keeps its position. The check scans the growing list for
	 * each item, so cost grows with the square of the list size.
	 */
	private void addWithoutDuplicate(List<Scope> dataList, List<Scope> newScopes) {
		if (dataList != null && newScopes != null) {
			Iterator<Scope> it = newScopes.iterator();
			while (it.hasNext()) {
				Scope item = it.next();
				
				if (!dataList.contains(item)) {
					dataList.add(item);
				}
			}
		}
	}
}
