/*
 * Fills the photo grid of a map search dialog with thumbnails and runs a zoom effect between a
 * thumbnail and a larger image view held in the same dialog. Tapping a cell while the grid is
 * visible animates the expanded view from the thumbnail's bounds into a space holder by animating
 * X, Y and scale, hides the grid and fades in an info icon. Tapping the expanded view plays the
 * same animation in reverse and brings the grid back. If the info icon started that reverse
 * animation, its end opens SingleMediaActivity for the item. One animator field makes sure only
 * one zoom set runs at a time. A thumbnail that fails to load is reported as a broken link to a
 * host context that implements the report callback.
 */
package com.jalnotix.android.activity.event;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo adapter in Map Search Dialog
 */
public class MapSearchPhotoImageAdapter extends MapSearchPhotoResultMediaListImageAdapter {
  final private static String TAG = MapSearchPhotoImageAdapter.class.getSimpleName();
  private Context mContext;
  private ImageView expandedImageView;
  private LinearLayout multiItemHolder;
  private GridView multiItemGridView;
  private ImageView clusterItemInfo;
  private ImageView expandedImageViewSpaceHolder;
  /**
   * The zoom set that is currently running; it is cancelled before another starts and set to null
   * when it ends or is cancelled.
   */
  private Animator mCurrentAnimator;
  /**
   * Duration of the zoom and fades in milliseconds; the info icon fades out in half of this.
   */
  private int mShortAnimationDuration = 500;
  private View rootView;
  private Dialog parentDialog;
  /**
   * Set by the info icon and cleared when a zoom-in starts; the zoom-out end reads it to decide
   * whether to open the single image screen.
   */
  private boolean hasImageInfoClicked = false;

  public MapSearchPhotoImageAdapter (Context context, List<ImageInfo> data, View multiItemRootView, Dialog dialog) {
    mContext = context;
    entries = data;
    rootView = multiItemRootView;
    parentDialog = dialog;
    mLayoutInflater = LayoutInflater.from (context);

    // The views are looked up only with a root, but the holder's click listener below is set in
    // every case, so the root must contain the holder layout.
    if (rootView != null) {
      multiItemHolder = (LinearLayout) rootView.findViewById (R.id.dialog_cluster_multi_items_image_holder);
      multiItemGridView = (GridView) rootView.findViewById (R.id.dialog_cluster_items_gridview);
      expandedImageView = (ImageView) rootView.findViewById (R.id.dialog_cluster_item_expanded_image);
      expandedImageViewSpaceHolder = (ImageView) rootView.findViewById (R.id.dialog_cluster_item_expanded_image_space_holder);
      clusterItemInfo = (ImageView) rootView.findViewById (R.id.dialog_cluster_item_info);
    }

    mImageLoader = ScopeImageUtils.getImageLoader (context);

    // A light gray fill stands in while loading, for a null URL and on failure. Bitmaps are
    // decoded as RGB_565 at two bytes per pixel and cached on disk but not in memory. The Handler
    // is bound to the thread that builds the adapter.
    mDisplayOptions = new DisplayImageOptions.Builder ()
      .showImageOnLoading (R.color.lightergray)        // resource or drawable
      .showImageForEmptyUri (R.color.lightergray)    // resource or drawable
      .showImageOnFail(R.color.lightergray)
      .resetViewBeforeLoading (false)
      .bitmapConfig (Bitmap.Config.RGB_565)
      .cacheInMemory (false)
      .cacheOnDisk (true)
      .considerExifParams (true)
      .displayer (new SimpleBitmapDisplayer ())
      .handler (new Handler ())
      .build ();

    // Tapping the holder area around the grid closes the dialog.
    multiItemHolder.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View v) {
        if (parentDialog != null)
          parentDialog.dismiss ();
      }
    });
  }

  // Handle each cell of the Grid
  @Override
  public View getView (int position, View convertView, ViewGroup parent) {
    // A ViewHolder keeps references to children views to avoid unneccessary calls
    // to findViewById() on each row.
    ViewHolder holder;
    // When convertView is not null, we can reuse it directly, there is no need
    // to re-inflate it. We only inflate a new View when the convertView supplied
    // by ListView is null.
    final ImageInfo mediaItem  = getItem (position);
    if (convertView == null) {
      convertView = mLayoutInflater.inflate (R.layout.selection_grid_single_cell, null);
      // Creates a ViewHolder and store references to the two children views we want to bind data to.
      holder = new ViewHolder ();
      holder.text = (TextView) convertView.findViewById (R.id.grid_text);
      holder.image = (RoundedSquareImageView) convertView.findViewById (R.id.grid_image); // customized ImageView
      holder.image.setCornerRadius (ScopeUtils.convertDpToPixel (5, convertView.getContext ()));
      holder.position = position;
      // Bind the data efficiently with the holder.
      convertView.setTag (holder);
    } else {
      // Get the ViewHolder back to get fast access to the widgets.
      holder = (ViewHolder) convertView.getTag ();
    }

    if (mediaItem != null) {
      // The text label is hidden for every item that has data, so the cell shows only the image.
      holder.text.setVisibility (View.GONE);
      String imageUrl = null;
      if (mediaItem.getThumbnail () != null) {
        imageUrl = mediaItem.getThumbnail ().getUrl ();
      }

      // The image reloads only when the URL changed or the view has no drawable, so a rebind with
      // the same thumbnail does not restart the load.
      if (holder.lastImageUrl == null || !holder.lastImageUrl.equals (imageUrl) || holder.image.getDrawable () == null) {
        holder.lastImageUrl = imageUrl;
        if (imageUrl != null && holder.image != null) {
          mImageLoader.displayImage (imageUrl, holder.image, mDisplayOptions, new ImageLoadingListener () {
              @Override
              public void onLoadingStarted (String imageUri, View view) {
              }

              @Override
              public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
                // A failed thumbnail is reported as a broken link only when the view's context
                // implements the report callback.
                if (view.getContext() instanceof PantoReportAsyncTaskCallback && mediaItem != null)
                  ((PantoReportAsyncTaskCallback) view.getContext()).reportMedia(mediaItem.getId(), ReportReason.BROKENLINK);
              }

              @Override
              public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {

              }

              @Override
              public void onLoadingCancelled (String imageUri, View view) {

              }
            }
          );

          // With the grid showing, the tap zooms this thumbnail. Otherwise an expanded image is
          // already up, so the tap replays that view's click to start the zoom-out and then closes
          // the dialog.
          holder.image.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (final View view) {
              if (mediaItem != null && mediaItem.getThumbnail () != null && multiItemGridView != null) {
                if (multiItemGridView.getVisibility () == View.VISIBLE) {
                  hasImageInfoClicked = false;
                  zoomImage (view, mediaItem);
                } else {
                  expandedImageView.performClick ();
                  if (parentDialog != null) {
                    parentDialog.dismiss();
                  }
                }
              }
            }
          });
        } else if (holder.image != null) {
          // Without a URL the loader shows the empty-URI gray, and the click handler is removed so
          // a recycled cell does not keep the previous item's handler.
          mImageLoader.displayImage (imageUrl, holder.image, mDisplayOptions);
          holder.image.setOnClickListener (null);
        }
      }
    }

    return convertView;
  }

  // Displaying the zoomed image when user clicks on one multi item image
  private void zoomImage (final View thumbView, final ImageInfo mediaItem) {
    // Cancelling first stops two animator sets from driving the expanded view's properties at
    // once.
    if (mCurrentAnimator != null) {
      mCurrentAnimator.cancel ();
    }

    // The info listener is bound again on each zoom so it refers to the current item. A tap while
    // it is visible sets the flag and then clicks the expanded view, which starts the zoom-out
    // whose end opens the item.
    clusterItemInfo.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View v) {
        if (v.getVisibility () == View.VISIBLE) {
          hasImageInfoClicked = true;

          if (expandedImageView != null)
            expandedImageView.performClick ();
        }
      }
    });

    // The expanded view shows the same thumbnail URL, so the cached file on disk can be reused.
    if (mediaItem != null && mediaItem.getThumbnail () != null)
      mImageLoader.displayImage (mediaItem.getThumbnail ().getUrl (), expandedImageView, mDisplayOptions);

    final Rect startBounds = new Rect ();
    final Rect finalBounds = new Rect ();
    final Point globalOffset = new Point ();

    // Both rects are moved from screen coordinates into the space holder's by its global offset.
    thumbView.getGlobalVisibleRect (startBounds);
    expandedImageViewSpaceHolder.getGlobalVisibleRect (finalBounds ,globalOffset);

    startBounds.offset (-globalOffset.x, -globalOffset.y);
    finalBounds.offset (-globalOffset.x, -globalOffset.y);

    // The start rect is widened or heightened to the final rect's aspect ratio so one uniform
    // scale fits both. For example, with a final 400x300 and a start 100x100 at left 50, the final
    // ratio of 1.33 is greater than 1, so startScale = 100/300 = 0.333, startWidth = 133.3 and
    // deltaWidth = 16.67. Left becomes 33 and right becomes 166, because the int fields truncate
    // the float result.
    float startScale;
    if ((float) finalBounds.width () / finalBounds.height ()
      > (float) startBounds.width () / startBounds.height ()) {
      // Extend start bounds horizontally
      startScale = (float) startBounds.height () / finalBounds.height ();
      float startWidth = startScale * finalBounds.width ();
      float deltaWidth = (startWidth - startBounds.width ()) / 2;
      startBounds.left -= deltaWidth;
      startBounds.right += deltaWidth;
    } else {
      // Extend start bounds vertically
      startScale = (float) startBounds.width () / finalBounds.width ();
      float startHeight = startScale * finalBounds.height ();
      float deltaHeight = (startHeight - startBounds.height ()) / 2;
      startBounds.top -= deltaHeight;
      startBounds.bottom += deltaHeight;
    }

    // INVISIBLE rather than GONE keeps the grid's layout space, so the space holder's bounds stay
    // where they were measured.
    multiItemGridView.setVisibility (View.INVISIBLE);

    expandedImageView.setVisibility (View.VISIBLE);

    // With the pivot at the top-left corner, scaling keeps that corner at the animated X and Y, so
    // the view lines up with the rects' left and top edges.
    expandedImageView.setPivotX (0f);
    expandedImageView.setPivotY (0f);

    AnimatorSet set = new AnimatorSet ();
    set
      .play (ObjectAnimator.ofFloat (expandedImageView, View.X, startBounds.left, finalBounds.left))
      .with (ObjectAnimator.ofFloat (expandedImageView, View.Y, startBounds.top, finalBounds.top))
      .with (ObjectAnimator.ofFloat (expandedImageView, View.SCALE_X, startScale, 1f))
      .with (ObjectAnimator.ofFloat (expandedImageView, View.SCALE_Y, startScale, 1f));
    set.setDuration (mShortAnimationDuration);
    set.setInterpolator (new DecelerateInterpolator ());
    // Clearing the field on end or cancel lets the next tap know no zoom is running.
    set.addListener (new AnimatorListenerAdapter () {
      @Override
      public void onAnimationEnd (Animator animation) {
        mCurrentAnimator = null;
      }

      @Override
      public void onAnimationCancel (Animator animation) {
        mCurrentAnimator = null;
      }
    });
    set.start ();
    mCurrentAnimator = set;

    // The info icon appears only while an image is expanded.
    fadeInView (clusterItemInfo, mShortAnimationDuration, View.VISIBLE);

    // startScale is assigned in two branches, so a final copy is needed for the listener below to
    // read it.
    final float startScaleFinal = startScale;

    expandedImageView.setOnClickListener (
      new View.OnClickListener () {
        @Override
        public void onClick (final View view) {
          // A zoom-in that is still running is stopped so the reverse animation starts from the
          // view's current values.
          if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel ();
          }

          fadeOutView (clusterItemInfo, mShortAnimationDuration / 2, View.INVISIBLE);
          fadeInView (multiItemGridView, mShortAnimationDuration, View.VISIBLE);

          // Animate the four positioning/sizing properties in parallel,
          // back to their original values.
          AnimatorSet set = new AnimatorSet ();
          // Each animator is given one value only, so it runs from the property's current value
          // back to the thumbnail bounds and start scale, and a zoom-out started midway shrinks
          // from where the view is.
          set.play (ObjectAnimator
            .ofFloat (expandedImageView, View.X, startBounds.left))
            .with (ObjectAnimator
              .ofFloat (expandedImageView, View.Y, startBounds.top))
            .with (ObjectAnimator
              .ofFloat (expandedImageView, View.SCALE_X, startScaleFinal))
            .with (ObjectAnimator
              .ofFloat (expandedImageView, View.SCALE_Y, startScaleFinal));
          set.setDuration (mShortAnimationDuration);
          set.setInterpolator (new DecelerateInterpolator ());
          set.addListener (new AnimatorListenerAdapter () {
            @Override
            public void onAnimationEnd (Animator animation) {
              // Only a completed zoom-out opens the single image screen; a cancelled one just
              // hides the view.
              expandedImageView.setVisibility (View.INVISIBLE);
              mCurrentAnimator = null;

              if (hasImageInfoClicked)
                gotoSingleImage (mediaItem, view.getContext ());
            }

            @Override
            public void onAnimationCancel (Animator animation) {
              expandedImageView.setVisibility (View.INVISIBLE);
              mCurrentAnimator = null;
            }
          });
          set.start ();
          mCurrentAnimator = set;
        }
      }
    );
  }

  /**
   * Starts the single media screen with a one-element list holding this item, position 0 and the
   * FEED operation type; the extra keys are spelled as they stand. The target class is resolved
   * with the adapter's context, but the activity is started from the context that was passed in.
   */
  private void gotoSingleImage (ImageInfo imageInfo, Context context) {
    if (imageInfo != null) {
      Intent intent = new Intent ();
      intent.setClass (mContext, SingleMediaActivity.class);
      intent.putExtra ("SingleeMediaOperationType",
        SingleMediaActivity.SingleMediaOperationType.FEED);
      intent.putExtra ("MediaSearchId", imageInfo.getId ());
      intent.putExtra ("Position", 0);
      ArrayList<ImageInfo> medium = new ArrayList<ImageInfo> ();
      medium.add (imageInfo);
      intent.putExtra ("MediaDetailsSerialized", medium);
      context.startActivity (intent);
    }
  }

  private void clusterItemInfoFadeIn () {
    Animation animFadein = AnimationUtils.loadAnimation (mContext, R.anim.fade_in);
    animFadein.setDuration (mShortAnimationDuration);
    clusterItemInfo.setVisibility (View.VISIBLE);
    clusterItemInfo.startAnimation (animFadein);
  }

  private void clusterItemInfoFadeOut () {
    Animation animFadeOut = AnimationUtils.loadAnimation (mContext, R.anim.fade_out);
    animFadeOut.setDuration (mShortAnimationDuration);
    clusterItemInfo.startAnimation (animFadeOut);
    clusterItemInfo.setVisibility (View.INVISIBLE);
  }

  /**
   * Visibility is set before the animation starts so the view is already shown while it fades in.
   */
  private void fadeInView (View view, int duration, int postVisibility) {
    Animation animFadein = AnimationUtils.loadAnimation (mContext, R.anim.fade_in);
    animFadein.setDuration (duration);
    view.setVisibility (postVisibility);
    view.startAnimation (animFadein);
  }

  /**
   * The fade still plays after the view is set invisible, because the framework draws a child
   * while an animation is attached; once it ends, the view stays hidden.
   */
  private void fadeOutView (View view, int duration, int postVisibility) {
    Animation animFadeOut = AnimationUtils.loadAnimation (mContext, R.anim.fade_out);
    animFadeOut.setDuration (duration);
    view.startAnimation (animFadeOut);
    view.setVisibility (postVisibility);
  }
}
