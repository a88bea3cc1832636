/*
 * Builds every row fresh from the ImageInfo list given to the constructor, and edits that list in
 * place. Per-row UI state is kept as positions: the selected row, the row with the open more panel
 * and the row whose video plays, with -1 meaning none for the last two. Counts reported back by
 * the comment and rescope screens are kept by media id instead. Each state change ends in
 * notifyDataSetChanged so rows are rebuilt, and list edits shift or clear the positions so they
 * stay on the same media.
 */
package com.jalnotix.android.activity.media;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ImageStats;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.utils.ScopeImageUtils;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of SingleMediaActivity: owner, picture, description, and the actions like (its count lists
 * the likers), comment, rescope (its count lists the rescopers) and "more" (report, save, edit,
 * remove, copy link; edit and remove on my own photos only), which open the activity's screens
 * and tasks. A tap on the picture selects the row and goes to the activity's gesture detector
 * (tap: full screen, double tap: like). A video row's play button plays its video in the row, as
 * the pager plays its page; one video plays at a time.
 */
public class SingleMediaListViewAdapter extends BaseAdapter {

    /**
     * IDLE is the only state; updateVideoState answers it by stopping the playing video.
     */
    public enum MediaState {
        IDLE
    }

    /**
     * The row last touched on its picture. addEntriesToHead shifts it so it keeps pointing at the
     * same media.
     */
    public int mSelectPosition = 0;

    private final SingleMediaActivity mActivity;
    private final List<ImageInfo> mEntries;
    /**
     * Counts reported after commenting or rescoping are keyed by media id, so they survive
     * position shifts. They take precedence over the counts in ImageStats.
     */
    private final HashMap<Long, Long> mCommentCounts = new HashMap<Long, Long>();
    private final HashMap<Long, Long> mRescopeCounts = new HashMap<Long, Long>();
    /**
     * Only one more panel is open at a time.
     */
    private int mMorePanelPosition = -1;
    /**
     * The position and mVideoView are set together in playVideo and cleared together in
     * putAllVideoEntriesInIdel.
     */
    private int mPlayPosition = -1;
    private PLVideoTextureView mVideoView;

    public SingleMediaListViewAdapter(SingleMediaActivity activity, List<ImageInfo> entries) {
        mActivity = activity;
        mEntries = entries;
    }

    public List<ImageInfo> getEntries() {
        return mEntries;
    }

    // The list is shared with the activity's pager, so it is filled in place.
    public void setEntries(List<ImageInfo> entries) {
        // The playing video is stopped first, because its row may hold different media after the
        // swap.
        putAllVideoEntriesInIdel();
        // If the caller passes the very list already held, clear would empty it before addAll
        // copied anything. So the same list is left as it is and only the views refresh.
        if (entries != mEntries) {
            mEntries.clear();
            mEntries.addAll(entries);
        }
        notifyDataSetChanged();
    }

    public void addEntries(List<ImageInfo> entries) {
        // Appending leaves existing positions valid, so no index needs shifting.
        mEntries.addAll(entries);
        notifyDataSetChanged();
    }

    public void addEntriesToHead(List<ImageInfo> entries) {
        mEntries.addAll(0, entries);
        // Prepending n items moves every existing row down by n: with the video at row 2 and 5 new
        // items, it moves to row 7. Unset (-1) positions stay unset, but the selection is always
        // shifted.
        mSelectPosition += entries.size();
        if (mPlayPosition != -1)
            mPlayPosition += entries.size();
        if (mMorePanelPosition != -1)
            mMorePanelPosition += entries.size();
        notifyDataSetChanged();
    }

    public ImageInfo getMediaDetails(int position) {
        // Out-of-range positions, -1 included, give null, and callers use that as a "no such row"
        // check.
        return position >= 0 && position < mEntries.size() ? mEntries.get(position) : null;
    }

    /**
     * Only the count is stored; recentComments isn't used here. A position with no entry changes
     * nothing.
     */
    public void updateEntryComment(int position, int count, List<Comment> recentComments) {
        ImageInfo item = getMediaDetails(position);
        if (item != null) {
            mCommentCounts.put(item.getId(), (long) count);
            notifyDataSetChanged();
        }
    }

    public void updateEntryRescope(int position, int count) {
        ImageInfo item = getMediaDetails(position);
        if (item != null) {
            mRescopeCounts.put(item.getId(), (long) count);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the entry in place after an edit; nothing happens when the media is null or the
     * position is out of range.
     */
    public void updateEntryEdit(ImageInfo media, int position) {
        if (media != null && getMediaDetails(position) != null) {
            mEntries.set(position, media);
            notifyDataSetChanged();
        }
    }

    public void updateEntryDelete(int position) {
        if (getMediaDetails(position) != null) {
            // Removing an item moves later rows up by one. The video is therefore stopped and the
            // more panel closed, so neither is left on the wrong item.
            putAllVideoEntriesInIdel();
            mEntries.remove(position);
            mMorePanelPosition = -1;
            notifyDataSetChanged();
        }
    }

    public boolean isMoreActionPanelShown() {
        return mMorePanelPosition != -1;
    }

    public void hideMoreActionPanel() {
        if (mMorePanelPosition != -1) {
            mMorePanelPosition = -1;
            notifyDataSetChanged();
        }
    }

    // The row whose video plays, -1 for none, and its video view.
    public int getCurrentPlayPosition() {
        return mPlayPosition;
    }

    public PLVideoTextureView getCurrentVideoView() {
        return mVideoView;
    }

    public void updateVideoState(ImageInfo media, MediaState state) {
        // Acts only when the given object is the very one at the playing row. An IDLE report for
        // another item is ignored, and so is one when nothing plays, since position -1 gives null.
        if (state == MediaState.IDLE && media != null && media == getMediaDetails(mPlayPosition))
            putAllVideoEntriesInIdel();
    }

    public void putAllVideoEntriesInIdel() {
        // Without a video view there is nothing to do. Otherwise the video is stopped, its view
        // and position are forgotten, and the refresh shows the row's picture again.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
            mPlayPosition = -1;
            notifyDataSetChanged();
        }
    }

    // Plays the row's video as SingleMediaActivity's pager does: non-square videos turned by 270 degrees.
    private void playVideo(int position, ImageInfo item) {
        // Stopping the current video first keeps playback to one video at a time.
        putAllVideoEntriesInIdel();
        mVideoView = new PLVideoTextureView(mActivity, null);
        mVideoView.setVideoPath(item.getVideo().getUrl());
        // Example: a 1280×720 video is turned 270 degrees, while a 480×480 one is shown as it is.
        mVideoView.setDisplayOrientation(item.getVideo().getWidth() != item.getVideo().getHeight() ? 270 : 0);
        // The view is only created here; after notifyDataSetChanged, getView attaches it to this
        // row and starts it.
        mPlayPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public ImageInfo getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are added at the head or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageInfo item = getItem(position);
        final ImageStats stats = item.getStats();
        // convertView isn't reused; each call inflates a new row, so no visibility or listener set
        // for another row carries over.
        View row = LayoutInflater.from(mActivity).inflate(R.layout.single_media_listview_simple_row, parent, false);

        TextView owner = (TextView) row.findViewById(R.id.row_single_media_owner);
        owner.setText(item.getOwner() == null ? "" : item.getOwner().getName());
        owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getOwner() != null)
                    mActivity.startMeActivity(item.getOwner().getId(), item.getOwner().getAvatar(), 0);
            }
        });

        final ImageView picture = (ImageView) row.findViewById(R.id.row_single_media_picture);
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        // The picture is square, as tall as the screen is wide.
        picture.getLayoutParams().height = width;
        // A missing thumbnail passes a null url to the image loader.
        ScopeImageUtils.getImageLoader(mActivity).displayImage(item.getThumbnail() == null ? null
                : item.getThumbnail().getUrl(), picture);
        if (item.getMediaType() == MediaType.VIDEO && item.getVideo() != null) {
            // the playing row shows its video view in the picture's place; a rebuilt row takes it over
            if (position == mPlayPosition) {
                picture.setVisibility(View.GONE);
                // A view can have only one parent, so it is taken off the previous row before it
                // is added here. start is called again each time this row is rebuilt.
                if (mVideoView.getParent() != null)
                    ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                ((ViewGroup) row.findViewById(R.id.row_single_media_video)).addView(mVideoView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width));
                mVideoView.start();
            }
            TextView play = (TextView) row.findViewById(R.id.row_single_media_play);
            // Only video rows show the play button.
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(position, item);
                }
            });
        }

        if (item.getDescription() != null) {
            TextView description = (TextView) row.findViewById(R.id.row_single_media_description);
            description.setText(item.getDescription());
            description.setVisibility(View.VISIBLE);
        }

        // liked is captured when the row is built, so every handler acts on the state shown; each
        // toggle rebuilds the row with the new state.
        final boolean liked = stats != null && stats.isLiked();
        final ImageView like = (ImageView) row.findViewById(R.id.row_single_media_like);
        like.setImageResource(liked ? R.drawable.single_image_like_colour : R.drawable.single_image_like_normal);
        TextView likeCount = (TextView) row.findViewById(R.id.row_single_media_like_count);
        likeCount.setText(String.valueOf(stats == null ? 0 : stats.getLikeCount()));
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stats == null)
                    return;
                // The stats change locally at once, before the activity sends the request: liked
                // with 12 likes becomes not liked with 11. The activity is then told that the item
                // changed.
                stats.setLiked(!liked);
                stats.setLikeCount(stats.getLikeCount() + (liked ? -1 : 1));
                if (liked)
                    mActivity.setMediaUnlike(item.getId());
                else
                    mActivity.setMediaLike(item.getId());
                mActivity.addUpdateEntries(item);
                notifyDataSetChanged();
            }
        });
        likeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startMediaLikersActivity(item);
            }
        });
        Long comments = mCommentCounts.get(item.getId());
        TextView comment = (TextView) row.findViewById(R.id.row_single_media_comment);
        // The count shown is the one reported back from the comment screen, else the one in stats,
        // else 0.
        comment.setText(mActivity.getString(R.string.single_media_row_comments, comments != null ? comments : stats == null ? 0 : stats.getCommentCount()));
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startCommentActivity(item, position, true);
            }
        });
        Long rescopes = mRescopeCounts.get(item.getId());
        TextView rescope = (TextView) row.findViewById(R.id.row_single_media_rescope);
        rescope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startRescopeActivity(item, position, null);
            }
        });
        TextView rescopeCount = (TextView) row.findViewById(R.id.row_single_media_rescope_count);
        rescopeCount.setText(String.valueOf(rescopes != null ? rescopes : stats == null ? 0 : stats.getRescopeCount()));
        rescopeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startMediaRescopersActivity(item);
            }
        });
        TextView more = (TextView) row.findViewById(R.id.row_single_media_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the more button of the row whose panel is open closes it; tapping
                // another row's button moves the panel there.
                mMorePanelPosition = mMorePanelPosition == position ? -1 : position;
                notifyDataSetChanged();
            }
        });

        if (mMorePanelPosition == position) {
            row.findViewById(R.id.row_single_media_more_panel).setVisibility(View.VISIBLE);
            int[] buttons = {R.id.row_single_media_report, R.id.row_single_media_save, R.id.row_single_media_edit,
                    R.id.row_single_media_delete, R.id.row_single_media_link};
            // as in MySingleMediaActivity, only the owner may edit or delete
            boolean mine = item.getOwner() != null && item.getOwner().getId() != null
                    && item.getOwner().getId() == ScopeUserSharedPreference.getInstance().getUserId();
            // These numbers index into buttons. Owners get all five actions; others get report
            // (0), save (1) and copy link (4). The same number picks the action in the click
            // handler.
            for (final int action : mine ? new int[]{0, 1, 2, 3, 4} : new int[]{0, 1, 4}) {
                View button = row.findViewById(buttons[action]);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel closes before the chosen action runs.
                        hideMoreActionPanel();
                        if (action == 0)
                            mActivity.startReportMediaActivity(item);
                        else if (action == 1)
                            mActivity.saveMedia(item);
                        else if (action == 2)
                            mActivity.editMedia(item, position);
                        else if (action == 3)
                            mActivity.removeMediaFromScope(item, position);
                        else
                            mActivity.shortenUrl(item);
                    }
                });
            }
        }

        picture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the picture marks this row selected and goes on to the activity's
                // gesture detector. Returning true keeps the rest of the gesture coming to this
                // listener.
                mSelectPosition = position;
                // For a row already liked, null is handed over, so the activity gets no like view
                // to act on for that row.
                mActivity.setCurrentLikeImageView(liked ? null : like, null);
                if (mActivity.getGestureDetector() != null)
                    mActivity.getGestureDetector().onTouchEvent(event);
                return true;
            }
        });
        return row;
    }
}
