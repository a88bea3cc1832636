/*
 * A RecyclerView adapter that shows a list of Scope objects as grid cards with a cover image,
 * caption, owner name and a location/duration line. Each bind attaches click handlers that capture
 * that row's Scope. The card opens the scope screen, the edit icon opens the edit screen, and the
 * favorite icons flip the local liked state and then pass the scope id to whichever hosting
 * activity type matches. The entries list is held by reference and changed in place by the add,
 * update and remove methods, so the caller's list changes with it.
 */
package com.jalnotix.android.activity.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.event.MapSearchScopeResultActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.scope.ScopeMineEditFragmentActivity;
import com.jalnotix.android.activity.search.SearchActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.Layout.AspectRatioRelativeLayout;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeOtherScopeRecyclerViewAdapter extends RecyclerView.Adapter<MeOtherScopeRecyclerViewAdapter.ViewHolder> {
	/**
	 * Tag for the debug log written when a bind throws.
	 */
	private static final String TAG = MeOtherScopeRecyclerViewAdapter.class.getSimpleName();

	private Context mContext;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsAvatar;
	private LayoutInflater mLayoutInflater;
	/**
	 * Backing list, stored as given and never copied; it may be null, which the getters treat as
	 * empty.
	 */
	private List<Scope> entries;

	/**
	 * Chooses whether each card's aspect ratio is keyed off its width or its height during
	 * binding.
	 */
	private boolean mIsCardViewBasedOnWidth;

	public MeOtherScopeRecyclerViewAdapter(Context context, List<Scope> entries, boolean aIsCardViewBasedOnWidth) {
		mContext = context;
		this.entries = entries;
		mIsCardViewBasedOnWidth = aIsCardViewBasedOnWidth;

		mLayoutInflater = LayoutInflater.from(mContext);
		mImageLoader = ScopeImageUtils.getImageLoader(mContext);
		// Cover options show the gradient drawable while loading, for an empty URI and on failure.
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and images are cached both in
		// memory and on disk.
		mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.scopegradiant).showImageForEmptyUri(R.drawable.scopegradiant).showImageOnFail(R.drawable.scopegradiant).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
		// Same settings as the cover options, but with the default avatar drawable as the
		// placeholder.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
	}

	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	/**
	 * Returns null instead of throwing when the list is null or the position is out of range, for
	 * example position 5 in a 3-item list.
	 */
	public Scope getItem(int position) {
		Scope scope = null;
		if (entries != null) {
			try {
				scope = entries.get(position);
			}
			catch (IndexOutOfBoundsException e) {}
		}

		return scope;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the item view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_scope_grid_simple_cell, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder vh, int position) {
		// Any exception during binding is logged at debug level, and the cell keeps whatever it
		// showed before.
		try {
			final Scope scopeItem = getItem(position);
			if (scopeItem != null) {
				// The cast requires scope_cardview to be an AspectRatioRelativeLayout; otherwise
				// the outer catch ends the bind here.
				if (mIsCardViewBasedOnWidth) {
					((AspectRatioRelativeLayout)vh.scopeCardView).setBasedOnWidth();
				}
				else {
					((AspectRatioRelativeLayout)vh.scopeCardView).setBasedOnHeight();
				}

				vh.scopeName.setText(scopeItem.getCaption());
				// A missing owner shows an empty name.
				vh.userName.setText(scopeItem.getOwner()==null? "" : scopeItem.getOwner().getName());

				try {
					// With address "A" and duration string "B" the text is "A - B"; a null or
					// empty duration gives just "A", and a null location gives " - B".
					String scopeInfo = ScopeUtils.durationToString(mContext, scopeItem.getStartTime(), scopeItem.getEndTime());
					String scopeLocation = scopeItem.getLocation()==null? null : scopeItem.getLocation().getAddress();
					if (scopeLocation==null) {
						scopeLocation = "";
					}
					vh.scopeInfo.setText(scopeLocation + (scopeInfo==null||scopeInfo.isEmpty() ? "" : (" - "+scopeInfo)));
				}
				catch (Exception e) {
					vh.scopeInfo.setText("");
				}

				String imageUrl = scopeItem.getCoverImage();
				// The image is reloaded only when the URL differs from the one this holder last
				// requested, or when the view has no drawable. Because resetViewBeforeLoading is
				// false, a rebind with the same URL does not flash the placeholder.
				if (vh.lastImageUrl == null || !vh.lastImageUrl.equals(imageUrl) || vh.coverIcon.getDrawable()==null) {
					vh.lastImageUrl  = imageUrl;
					mImageLoader.displayImage(imageUrl, vh.coverIcon, mDisplayOptions);
				}

				if (scopeItem.getScopeRole()==ScopeRole.OWN || scopeItem.getScopeRole()==ScopeRole.ADMIN) {
					vh.scopeEdit.setVisibility(View.GONE);
					vh.scopeFavorite.setVisibility(View.GONE);
					vh.scopeFavorited.setVisibility(View.GONE);
				}
				else {
					vh.scopeEdit.setVisibility(View.GONE);
					if (scopeItem.getStats()!=null && scopeItem.getStats().isLiked()) {
						vh.scopeFavorite.setVisibility(View.GONE);
						vh.scopeFavorited.setVisibility(View.GONE);
					}
					else {
						vh.scopeFavorite.setVisibility(View.GONE);
						vh.scopeFavorited.setVisibility(View.GONE);
					}
				}

				// Listeners are replaced on every bind so that recycled holders act on the current
				// row's Scope. Request code 10 is shared with the card click.
				vh.scopeEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("scope edit button tapped");

						Intent intent = new Intent();
						intent.setClass(v.getContext(), ScopeMineEditFragmentActivity.class);

						intent.putExtra("Scope", scopeItem);
						((Activity)v.getContext()).startActivityForResult(intent, 10);
					}
				});

				// The local stats are updated before the host is told, so the count is already
				// incremented when addFavoriteScope runs. Only MeActivity gets the favorite count
				// change, and the host dispatch stops at the first type that matches.
				vh.scopeFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (scopeItem!=null) {
							vh.scopeFavorite.setVisibility(View.GONE);
							vh.scopeFavorited.setVisibility(View.VISIBLE);
							if (scopeItem.getStats()!=null) {
								scopeItem.getStats().setLiked(true);
								scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount()+1);
							}

							if (v.getContext() instanceof MeActivity) {
								((MeActivity) v.getContext()).updateFavoriteScopeCount(1);
							}

							if (v.getContext() instanceof MeActivity) {
								((MeActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof MeOthersActivity) {
								((MeOthersActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof SearchActivity) {
								((SearchActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof SearchFragmentActivity) {
								((SearchFragmentActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof MapSearchScopeResultActivity) {
								((MapSearchScopeResultActivity) v.getContext()).addFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof PantoAddFavoriteScopeAsyncTaskCallback) {
								((PantoAddFavoriteScopeAsyncTaskCallback)v.getContext()).addFavoriteScope(scopeItem.getId());
							}
						}
					}
				});

				// Mirror of the favorite handler: the count goes down by one and
				// removeFavoriteScope is forwarded to the first matching host type.
				vh.scopeFavorited.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (scopeItem!=null) {
							vh.scopeFavorite.setVisibility(View.VISIBLE);
							vh.scopeFavorited.setVisibility(View.GONE);
							if (scopeItem.getStats()!=null) {
								scopeItem.getStats().setLiked(false);
								scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount()-1);
							}

							if (v.getContext() instanceof MeActivity) {
								((MeActivity) v.getContext()).updateFavoriteScopeCount(-1);
							}

							if (v.getContext() instanceof MeActivity) {
								((MeActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof MeOthersActivity) {
								((MeOthersActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof SearchActivity) {
								((SearchActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof SearchFragmentActivity) {
								((SearchFragmentActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof MapSearchScopeResultActivity) {
								((MapSearchScopeResultActivity) v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
							else if (v.getContext() instanceof PantoRemoveFavoriteScopeAsyncTaskCallback) {
								((PantoRemoveFavoriteScopeAsyncTaskCallback)v.getContext()).removeFavoriteScope(scopeItem.getId());
							}
						}
					}
				});

				// This uses the adapter's context rather than the view's. If that context is not
				// an Activity, the ClassCastException is swallowed and nothing opens.
				vh.scopeCardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (scopeItem!=null) {
							Intent intent = new Intent();
							intent.setClass(mContext, ScopeMineActivity.class);

							intent.putExtra("Scope", scopeItem);
                            // The id, caption and description are also sent as separate extras
                            // next to the whole Scope.
                            intent.putExtra("ScopeId", scopeItem.getId());
                            intent.putExtra("ScopeName", scopeItem.getCaption());
                            intent.putExtra("ScopeDescription", scopeItem.getDescription());
							try {
								((Activity) mContext).startActivityForResult(intent, 10);
							} catch (ClassCastException cce) {}
						}
					}
				});
			}
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever entries are inserted or removed.
		return position;
	}

	@Override
	public int getItemCount() {
		return getCount();
	}

	public List<Scope> getEntries() {
		return this.entries;
	}

	/**
	 * Does not notify the RecyclerView; the caller must refresh it.
	 */
	public void setEntries(List<Scope> entries) {
		this.entries = entries;
	}

	/**
	 * Replaces the list by reference and redraws every row.
	 */
	public void updateEntries(List<Scope> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * A null or empty batch is ignored. With no current list the batch itself is adopted;
	 * otherwise it is appended, which needs a mutable list.
	 */
	public void addEntries(List<Scope> entries) {
		if (entries!=null && !entries.isEmpty()) {
			if (this.entries==null) {
				this.entries = entries;
			}
			else {
				this.entries.addAll(entries);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * New entries go to index 0, so the latest one appears first; a fresh ArrayList is made when
	 * none exists.
	 */
	public void addNewEntry(Scope entry) {
		if (entry != null) {
			if (entries == null) {
				entries = new ArrayList<Scope>();
				entries.add(entry);
			} else {
				entries.add(0, entry);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Removal inside the for-each loop is followed straight away by break, so the iterator never
	 * advances after the change and no ConcurrentModificationException is raised. Only the first
	 * matching id is removed.
	 */
	public void removeEntry(long scopeId) {
		if (entries!=null) {
			for (Scope scopeItem : entries) {
				if (scopeItem.getId()!=null && scopeItem.getId()==scopeId) {
					entries.remove(scopeItem);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Changes caption and description on the first entry whose id matches, then removes and
	 * reinserts it at the same index. The break again keeps the loop from iterating after the
	 * change.
	 */
	public void updateEntry(long scopeId, String name, String description) {
		if (entries!=null) {
			for (Scope scopeItem : entries) {
				if (scopeItem.getId()==scopeId) {
					final int index = entries.indexOf(scopeItem);
					entries.remove(index);

					scopeItem.setCaption(name);
					scopeItem.setDescription(description);

					entries.add(index, scopeItem);
					notifyDataSetChanged();

					break;
				}
			}
		}
	}

	/**
	 * Swaps in the given object for the first entry with an equal id, so later reads see the new
	 * instance.
	 */
	public void updateEntry(Scope scope) {
		if (entries!=null && scope!=null) {
			for (Scope scopeItem : entries) {
				if (scopeItem.getId().equals(scope.getId())) {
					final int index = entries.indexOf(scopeItem);
					entries.remove(index);
					entries.add(index, scope);
					notifyDataSetChanged();

					break;
				}
			}
		}
	}

	/**
	 * Copies only the caption and cover image from the lighter ScopeBase into the existing Scope
	 * and keeps its position.
	 */
	public void updateEntry(ScopeBase scope) {
		if (entries!=null && scope!=null) {
			for (Scope scopeItem : entries) {
				if (scopeItem.getId().equals(scope.getId())) {
					final int index = entries.indexOf(scopeItem);

					scopeItem.setCaption(scope.getCaption());
					scopeItem.setCoverImage(scope.getCoverImage());

					entries.remove(index);
					entries.add(index, scopeItem);
					notifyDataSetChanged();

					break;
				}
			}
		}
	}

	/**
	 * Empties the list in place, or creates one, without notifying the RecyclerView.
	 */
	public void clear() {
		if (entries==null) {
			entries = new ArrayList<Scope>();
		}
		else {
			entries.clear();
		}
	}

	/**
	 * Counts entries whose stats are not marked liked, for example 2 when 1 of 3 scopes is liked.
	 */
	public int getUnlikeCount() {
		int unlikeCount = 0;
		if (entries!=null) {
			for (Scope scopeItem : entries) {
				if (!scopeItem.getStats().isLiked()) {
					unlikeCount++;
				}
			}
		}
		return unlikeCount;
	}

	/**
	 * Caches the cell's view lookups. lastImageUrl holds the cover URL this holder last requested,
	 * so rebinding can skip a reload.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout scopeCardView;
		TextView scopeName;
		ImageView coverIcon;
		ImageView coverOverlay;
		TextView scopeInfo;
		TextView userName;
		ImageView scopeEdit;
		ImageView scopeFavorite;
		ImageView scopeFavorited;

		String lastImageUrl;

		public ViewHolder(View v) {
			super(v);
			scopeCardView = (RelativeLayout) v.findViewById(R.id.scope_cardview);
			scopeName = (TextView) v.findViewById(R.id.scope_name);
			scopeInfo = (TextView) v.findViewById(R.id.scope_info);
			coverIcon = (ImageView) v.findViewById(R.id.scope_cover_image);
			coverOverlay = (ImageView) v.findViewById(R.id.scope_cover_image_overlay);
			userName = (TextView)v.findViewById(R.id.scope_username);

			scopeEdit = (ImageView)v.findViewById(R.id.scope_edit);
			scopeFavorite = (ImageView)v.findViewById(R.id.scope_favorite);
			scopeFavorited = (ImageView)v.findViewById(R.id.scope_favorited);
		}
	}
}
