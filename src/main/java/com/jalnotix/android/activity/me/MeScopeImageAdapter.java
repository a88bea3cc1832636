/*
 * Turns a list of Scope objects into rows for an Android list view. The row layout is inflated
 * once, and its child views are cached in a ViewHolder kept as the row's tag. getView fills each
 * row from the Scope at that position: caption, owner name, address with duration, a lock for
 * non-public scopes, like count, and cover and avatar images through the shared ImageLoader. It
 * also shows edit or favorite buttons depending on the viewer's role. The favorite handlers change
 * the Scope's stats in place and then pass the scope id to whichever host activity type the view's
 * context turns out to be. The adapter stores the caller's list without copying it; most mutators
 * edit that list and call notifyDataSetChanged, but setEntries and clear do not.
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
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ImageView.RectangleImageView;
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

public class MeScopeImageAdapter extends BaseAdapter {
	private static final String TAG = "MeScopeImageAdapter";
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	/**
	 * Cover images use mDisplayOptions and owner avatars use mDisplayOptionsAvatar; both are built
	 * once in the constructor and reused for every row.
	 */
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsAvatar;
	
	/**
	 * Held by reference, so additions and removals made here are visible to whoever passed the
	 * list in, and the reverse.
	 */
	private List<Scope> entries; 

	public MeScopeImageAdapter(Context context, List<Scope> entries) {
		this.mContext = context;
		this.entries = entries;
		
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		// Covers show a transparent placeholder while loading, for an empty URI and on failure.
		// They are cached on disk but not in memory and fade in over 400 ms.
		mDisplayOptions = new DisplayImageOptions.Builder()
										.showImageOnLoading(R.drawable.transparent64)
										.showImageForEmptyUri(R.drawable.transparent64)
										.showImageOnFail(R.drawable.transparent64)
										.bitmapConfig(Bitmap.Config.RGB_565) // save memory
										.resetViewBeforeLoading(false)
										.cacheInMemory(false)
										.cacheOnDisk(true)
										.considerExifParams(true)
										.displayer(new FadeInBitmapDisplayer(400)) // will display a fade in animation
										.handler(new Handler())
										.build();
		
		// Avatars fall back to the default avatar drawable in all three cases. Unlike covers they
		// are also cached in memory, and they appear without animation.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.bitmapConfig(Bitmap.Config.RGB_565) // save memory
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
		// A null list counts as zero rows rather than throwing.
		return entries == null ? 0 : entries.size();
	}

	@Override
	public Scope getItem(final int position) {
		
		Scope scopeItem = null;
		if (entries != null) {
			try {
				// An out-of-range position returns null instead of throwing. getView then leaves
				// the row's views exactly as they were last bound.
				scopeItem = entries.get(position);
			} catch (IndexOutOfBoundsException e) {

			}
		}
		return scopeItem;
	}

	@Override
	public long getItemId(final int position) {
		// The id is just the position, so ids shift whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent. The holder lookups below run only for new rows; recycled
			// rows reuse the tagged holder.
			convertView = mLayoutInflater.inflate(
					R.layout.me_scope_listview_simple_row, null);
			
			holder = new ViewHolder();
			holder.scopeName = (TextView) convertView.findViewById(R.id.scope_name);
			holder.scopeInfo = (TextView) convertView.findViewById(R.id.scope_info);
			holder.scopePrivate = (ImageView) convertView.findViewById(R.id.scope_private);
			holder.coverIcon = (RectangleImageView) convertView.findViewById(R.id.scope_cover_image);
			holder.userName = (TextView) convertView.findViewById(R.id.scope_username);
			holder.ownerAvatar = (RoundedImageView) convertView.findViewById(R.id.scope_owner_avatar);
			holder.scopeEdit = (ImageView) convertView.findViewById(R.id.scope_edit);
			holder.scopeFavorite = (ImageView) convertView.findViewById(R.id.scope_favorite);
			holder.scopeFavorited = (ImageView) convertView.findViewById(R.id.scope_favorited);
			holder.scopeLikeCount = (TextView) convertView.findViewById(R.id.scope_like_count);
			
			((RoundedImageView)holder.ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30f, convertView.getContext()));
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews and ImageView.
			holder = (ViewHolder)convertView.getTag();
		}

		final Scope scopeItem =  getItem(position);
		// Any exception while binding is only logged, and the row is returned with whatever fields
		// were set before the failure.
		try {
				
			if (scopeItem != null) {
				
				holder.scopeName.setText(scopeItem.getCaption());
				holder.userName.setText(scopeItem.getOwner() == null ? "" : scopeItem.getOwner().getName());
				
				try {
					// Address and duration are joined with " - ". With address "A" and time "T"
					// the text is "A - T"; with no time it is "A"; with no location it is " - T".
					// Any exception here blanks the text instead of aborting the row.
					String time = ScopeUtils.durationToString(mContext, scopeItem.getStartTime(), scopeItem.getEndTime());
					String address = scopeItem.getLocation() == null ? null : scopeItem.getLocation().getAddress();
					address = address == null ? "" : address;
					holder.scopeInfo .setText(address + ( (time == null || time.isEmpty()) ? "" : " - " + time));
				} catch (Exception e) {
					holder.scopeInfo.setText("");
				}
				
				
				// Every share type other than PUBLIC, including null, shows the lock icon.
				if (scopeItem.getShareType() == ShareType.PUBLIC) {
					holder.scopePrivate.setVisibility(View.GONE);
				} else { 
					holder.scopePrivate.setVisibility(View.VISIBLE);
				}
				
				// update like count
				long likeCount = scopeItem.getStats() == null ? 0 : scopeItem.getStats().getLikeCount();
				// A count of 1 uses the singular string, as in "1 like", and 2 uses the plural, as
				// in "2 likes". Zero or a negative count hides the label.
				if (likeCount > 0) {
					holder.scopeLikeCount.setText(likeCount+" " + (likeCount == 1 ? mContext.getResources().getString(R.string.scope_mine_favorite_activity_like) :  mContext.getResources().getString(R.string.scope_mine_favorite_activity_likes)));
					holder.scopeLikeCount.setVisibility(View.VISIBLE);
				} else {
					holder.scopeLikeCount.setVisibility(View.GONE);	
				}
				
				
				String imageUrl = scopeItem.getCoverImage();
				// lastImageUrl lives in the holder, so a recycled row showing a different scope's
				// cover reloads. A null URL leaves lastImageUrl null, so that row reloads on every
				// bind.
				if (holder.lastImageUrl == null 
						|| !holder.lastImageUrl.equals(imageUrl)
						|| holder.coverIcon.getDrawable() == null) {
					// only reload the image when the url changed or nothing is shown yet
					holder.lastImageUrl = imageUrl;
					mImageLoader.displayImage(imageUrl, holder.coverIcon, mDisplayOptions);
				}
				
			
				// The avatar is requested on every bind. A null owner passes a null URI, which
				// shows the default avatar through showImageForEmptyUri.
				if (scopeItem.getOwner() != null) {
					mImageLoader.displayImage(scopeItem.getOwner().getAvatar(), holder.ownerAvatar, mDisplayOptionsAvatar);
				} else {
					mImageLoader.displayImage(null, holder.ownerAvatar, mDisplayOptionsAvatar);
				}
				
				// Owners and admins get only the edit button. Everyone else gets exactly one of
				// favorite or favorited, chosen by stats.isLiked().
				if (scopeItem.getScopeRole() == ScopeRole.OWN || scopeItem.getScopeRole() == ScopeRole.ADMIN) {
					holder.scopeEdit.setVisibility(View.VISIBLE);
					holder.scopeFavorite.setVisibility(View.GONE);
					holder.scopeFavorited.setVisibility(View.GONE);
				} else {
					holder.scopeEdit.setVisibility(View.GONE);
					if (scopeItem.getStats() != null && scopeItem.getStats().isLiked()) {
						holder.scopeFavorite.setVisibility(View.GONE);
						holder.scopeFavorited.setVisibility(View.VISIBLE);
					} else {
						holder.scopeFavorite.setVisibility(View.VISIBLE);
						holder.scopeFavorited.setVisibility(View.GONE);
					}
					
				}
				
				// Listeners are reassigned on every bind so they capture this row's scopeItem; a
				// recycled row would otherwise act on the scope it showed before.
				holder.scopeEdit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						FlurryAgent.logEvent("scope edit button tapped");
						// The click logs an analytics event, then casts the context to Activity
						// and starts the editor for a result with request code 10, which the
						// host's onActivityResult receives.
						Intent scopeEditIntent = new Intent();
                        scopeEditIntent.setClass(v.getContext(), ScopeMineEditFragmentActivity.class);
                        scopeEditIntent.putExtra("Scope", scopeItem);
                        ((Activity) v.getContext()).startActivityForResult(scopeEditIntent, 10);
					}
				});
				
				// Copied into a final local so the anonymous listeners can capture the holder.
				final ViewHolder finalHolder = holder;
				holder.scopeFavorite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
                   
                        if (scopeItem != null) {
                        	
                        	// The buttons are swapped before the host is told, so the row changes
                        	// immediately whether or not the host call succeeds.
                        	finalHolder.scopeFavorite.setVisibility(View.GONE);
        					finalHolder.scopeFavorited.setVisibility(View.VISIBLE);
        					
        					// Stats are mutated in place so the next bind shows the liked state; a
        					// count of 4 becomes 5. No notifyDataSetChanged is called, so the like
        					// label keeps its old text until the row is rebound.
        					if (scopeItem.getStats() != null) {
        						scopeItem.getStats().setLiked(true);
        						scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount() + 1);
        					}
        					
        					// Only MeActivity gets the favorite-count update; it is told +1 here
        					// and -1 in the unfavorite handler.
        					if (v.getContext() instanceof MeActivity) {
                   			 	((MeActivity) v.getContext()).updateFavoriteScopeCount(1);
        					}
                   	 
                   			// The first matching context type wins. A context matching none of
                   			// these types gets only the local button and stats change.
                   			if (v.getContext() instanceof MeActivity) {
                   			 ((MeActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof MeOthersActivity) {
                   				((MeOthersActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof SearchActivity) {
                   				((SearchActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof SearchFragmentActivity) {
                   				((SearchFragmentActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof MapSearchScopeResultActivity) {
                   				((MapSearchScopeResultActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof PantoAddFavoriteScopeAsyncTaskCallback) {
                   				((PantoAddFavoriteScopeAsyncTaskCallback) v.getContext()).addFavoriteScope(scopeItem.getId());
                   			} 
                   			
                        }
					}
				});
				
				// Mirrors the favorite handler: liked is cleared and the count is decremented. A
				// count of 1 becomes 0, which hides the like label on the next bind.
				holder.scopeFavorited.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
                   
                        if (scopeItem != null) {
                        	finalHolder.scopeFavorite.setVisibility(View.VISIBLE);
        					finalHolder.scopeFavorited.setVisibility(View.GONE);
        					
        					if (scopeItem.getStats() != null) {
        						scopeItem.getStats().setLiked(false);
        						scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount() - 1);
        					}
        					
        					if (v.getContext() instanceof MeActivity) {
                   			 	((MeActivity) v.getContext()).updateFavoriteScopeCount(-1);
        					}
                   			
                   			if (v.getContext() instanceof MeActivity) {
                   			 ((MeActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof MeOthersActivity) {
                   				((MeOthersActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof SearchActivity) {
                   				((SearchActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof SearchFragmentActivity) {
                   				((SearchFragmentActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof MapSearchScopeResultActivity) {
                   				((MapSearchScopeResultActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} else if (v.getContext() instanceof PantoRemoveFavoriteScopeAsyncTaskCallback) {
                   				((PantoRemoveFavoriteScopeAsyncTaskCallback) v.getContext()).removeFavoriteScope(scopeItem.getId());
                   			} 
                   		
        					
        					
                        }
					}
				});
				
				// Opens the owner's profile through the host activity. Unlike the favorite
				// dispatch there is no callback-interface fallback, so other contexts ignore the
				// tap.
				holder.ownerAvatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
               
						if (scopeItem != null && scopeItem.getOwner() != null) {
							if (v.getContext() instanceof MeActivity) {
		                		((MeActivity) v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
		                	} else if (v.getContext() instanceof MeOthersActivity) {
		                		((MeOthersActivity) v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
		                	} else if (v.getContext() instanceof SearchActivity) {
		                		((SearchActivity) v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
		                	} else if (v.getContext() instanceof SearchFragmentActivity) {
		                		((SearchFragmentActivity) v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
		                	} else if (v.getContext() instanceof MapSearchScopeResultActivity) {
		                		((MapSearchScopeResultActivity) v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
		                	} 
						}
                        
                        
					}
				});
				
				holder.userName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// Tapping the name reuses the avatar handler, so both follow the same
						// context dispatch.
						finalHolder.ownerAvatar.performClick();
					}
				});
			} 
		} catch (Exception e) {
			Log.d(TAG,  e.toString());
	    }
		return convertView;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Scope> getEntries() {
		return entries;
	}

	public void setEntries(final List<Scope> entries) {
		// Does not notify; the caller must call notifyDataSetChanged before the view reflects the
		// new list.
		this.entries = entries;
	}


	/**
	 * Replaces the list and redraws in one step.
	 */
	public void updateEntries(final List<Scope> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}


	/**
	 * Null or empty input is ignored. Otherwise the entries are appended into the existing list,
	 * which the original owner of that list also sees, or the argument itself is adopted when
	 * there was no list.
	 */
	public void addEntries(final List<Scope> entries) {
		if (entries == null || entries.isEmpty()) {
			return;
		}
		if (this.entries == null) {
			this.entries = entries;
		} else {
			this.entries.addAll(entries);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * New entries are prepended at index 0 so they appear first; a list is created if none exists.
	 */
	public void addNewEntry(Scope entry) {
		if (entry == null) {
			return;
		}
		if (entries == null) {
			entries = new ArrayList<Scope>();
			entries.add(entry);
		} else {
			entries.add(0, entry);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only the first entry with a matching id is removed, and entries with null ids are skipped.
	 * The break right after remove is required, because continuing the for-each over a modified
	 * list would throw ConcurrentModificationException.
	 */
	public void removeEntry(long id) {
		if (entries == null) {
			return;
		}
		for (Scope scopeItem: entries) {
			if (scopeItem.getId() != null && scopeItem.getId().longValue() == id) {
				entries.remove(scopeItem);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * The matched entry is removed and re-added at the same index, so its position is kept while
	 * caption and description change on the same object.
	 */
	public void updateEntry(long id, String name, String description) {
		if (entries == null) {
			return;
		}
		for (Scope scopeItem: entries) {
			if (scopeItem.getId() != null && scopeItem.getId().longValue() == id) {
				int index = entries.indexOf(scopeItem);
				entries.remove(index);
				scopeItem.setCaption(name);
				scopeItem.setDescription(description);
				entries.add(index, scopeItem);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Swaps in the given object at the matched index. getId() is called on each stored entry, so
	 * every entry checked before a match must have a non-null id.
	 */
	public void updateEntry(Scope item) {
		if (entries == null || item == null) {
			return;
		}
		for (Scope scopeItem: entries) {
			if (scopeItem.getId().equals(item.getId())) {
				int index = entries.indexOf(scopeItem);
				entries.remove(index);
				entries.add(index, item);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Copies only caption and cover image from the ScopeBase into the existing Scope. The new
	 * cover URL differs from the holder's lastImageUrl, so the next bind reloads the image.
	 */
	public void updateEntry(ScopeBase item) {
		if (entries == null || item == null) {
			return;
		}
		for (Scope scopeItem: entries) {
			if (scopeItem.getId().equals(item.getId())) {
				int index = entries.indexOf(scopeItem);
				scopeItem.setCaption(item.getCaption());
				scopeItem.setCoverImage(item.getCoverImage());
				entries.remove(index);
				entries.add(index, scopeItem);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	
	
	/**
	 * Empties or creates the list without notifying; callers must trigger the redraw themselves.
	 */
	public void clear() {
		if (entries == null) {
			entries = new ArrayList<Scope>();
		} else  {
			entries.clear();
		}
		
	}
	

	// View holder is a look up configuration. Save a ViewHolder as field
	// in the Views
	static class ViewHolder {
		TextView scopeName;
		TextView scopeInfo; // time and address
		ImageView scopePrivate; // lock icon
		ImageView scopeFavorite;
		ImageView scopeFavorited;
		ImageView scopeEdit;
		ImageView coverIcon;
		TextView scopeLikeCount;
		/**
		 * The URL last requested for coverIcon. getView compares it with the bound scope's URL to
		 * decide whether to reload the cover.
		 */
		String lastImageUrl;
		
		ImageView ownerAvatar;
		TextView userName;
		
	}
	
}
