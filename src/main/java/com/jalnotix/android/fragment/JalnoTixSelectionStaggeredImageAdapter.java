/*
 * Feeds a staggered grid of image cards, each with a thumbnail whose height follows its own aspect
 * ratio. Cards from some owners also show the owner's name, a like count and a rounded avatar. Two
 * lists are kept side by side: the ArrayAdapter base holds one id string per entry and supplies
 * the item count, while entries holds the ImageInfo objects each cell renders from. setEntries
 * appends each page of results and tells the fragment whether it may request more or has reached
 * the last page.
 */
package com.jalnotix.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.StaggeredGridView.DynamicHeightImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class JalnoTixSelectionStaggeredImageAdapter extends ArrayAdapter<String> {
    private static final String TAG = "StaggeredImageAdapter";
    private JalnoTixSelectionFragment mFragment;
    private ImageLoader mImageLoader;
    private final LayoutInflater mLayoutInflater;
    private List<ImageInfo> entries;
    private DisplayImageOptions mDisplayOptions;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private Context mContext;

    public JalnoTixSelectionStaggeredImageAdapter(Context context, int textViewResourceId, JalnoTixSelectionFragment fragment,List<ImageInfo> entries) {

        super(context, textViewResourceId);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mFragment = fragment;

        // Emptying both lists first makes setEntries take its first-page path and copy the given
        // list. That call also reaches into the fragment, so the fragment must be non-null.
        this.clear();
        this.entries = null;
        this.setEntries(entries);

        // Thumbnails use a transparent placeholder, a 500 ms fade, disk-only caching and EXACTLY
        // scaling to fit the view.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64) // resource or drawable
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .handler(new Handler())
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // Avatars fall back to a default image and are drawn with 30 dp corners converted to
        // pixels. They decode with IN_SAMPLE_INT subsampling.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(30, context)))
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final ViewHolder vh;
        ImageInfo mediaItem ;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.single_selection_grid_single_cell_staggered, parent, false);
            vh = new ViewHolder();
            vh.infoHolder = (RelativeLayout)convertView.findViewById(R.id.staggered_image_description_container);
            vh.staggeredImage = (DynamicHeightImageView) convertView.findViewById(R.id.staggered_image);
            vh.txtLineOne = (TextView) convertView.findViewById(R.id.staggered_image_text);
            vh.txtLike = (TextView) convertView.findViewById(R.id.staggered_image_likes);
            vh.ownerAvator = (ImageView)convertView.findViewById(R.id.staggered_image_owner_avtar);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if(entries!=null){
            mediaItem = entries.get(position);
            // Owners with an id of 1000 or more show the info bar. Lower ids hide it with GONE, so
            // it takes no space.
            if(mediaItem.getOwner().getId() >= 1000L){
                vh.infoHolder.setVisibility(View.VISIBLE);
                if(vh.txtLineOne!=null){
                    vh.txtLineOne.setText(mediaItem.getOwner().getName()==null?"":mediaItem.getOwner().getName());
                }

                long likeCount = (mediaItem.getStats()==null)?0:mediaItem.getStats().getLikeCount();
                // A count of 0 or missing stats gives an empty label, 1 gives "1 like" and 5 gives
                // "5 likes".
                vh.txtLike.setText((likeCount>0)?(likeCount>1)?(likeCount+" likes"):(likeCount+" like"):"");

                String avatarUrl = mediaItem.getOwner().getAvatar();

                if(vh.ownerAvator!=null){
                    mImageLoader.displayImage(avatarUrl, vh.ownerAvator, mDisplayOptionsAvatar);
                }
            }else{
                vh.infoHolder.setVisibility(View.GONE);
            }

            // Assumes every item has a thumbnail. A null URL shows the empty-URI image with this
            // item's height ratio.
            String imageUrl = mediaItem.getThumbnail().getUrl();
            if(imageUrl!=null){
                if (vh.staggeredImage != null) {
                    // Reloading is skipped when the recycled cell already shows this URL. The
                    // height ratio below is still set on every bind, because a recycled cell may
                    // have held an image of a different shape.
                    if(null ==vh.lastImageUrl||!vh.lastImageUrl.equals(imageUrl)||vh.staggeredImage.getDrawable()==null) {
                        vh.lastImageUrl = imageUrl;
                        mImageLoader.displayImage(imageUrl, vh.staggeredImage, mDisplayOptions);
                    }
                    MediaData mediaData =  mediaItem.getThumbnail();
                    // The ratio is height over width, so a thumbnail 400 wide and 600 high gives
                    // 1.5. Because the division is floating-point, a zero width yields Infinity or
                    // NaN rather than an exception.
                    double positionRatio = getPositionRatio(mediaData.getHeight(),mediaData.getWidth());
                    vh.staggeredImage.setHeightRatio(positionRatio);
                }
            }else if (vh.staggeredImage != null) {
                // Clearing the remembered URL makes the next non-null URL load. displayImage with
                // null shows the empty-URI placeholder.
                vh.lastImageUrl = null;
                mImageLoader.displayImage(null, vh.staggeredImage, mDisplayOptions);
                MediaData mediaData =  mediaItem.getThumbnail();
                vh.staggeredImage.setHeightRatio(getPositionRatio(mediaData.getHeight(),mediaData.getWidth()));
            }
        }
        return convertView;
    }

    private double getPositionRatio(final int height,final int width){
        return (double)height/(double)width;
    }

    public ImageInfo getMediaItem(int position){
        return entries.get(position);
    }

    /**
     * ArrayAdapter uses position ids by default; here each row's id is its ImageInfo id.
     */
    @Override
    public long getItemId(int position)
    {
        return entries.get(position).getId();
    }

    public List<ImageInfo> getEntries() {
        return entries;
    }

    /**
     * A null list marks the last page, and an empty one changes nothing, not even the request
     * flag. A non-empty page is copied on the first call and appended on later ones. Each id is
     * also added to the base list, which refreshes the grid under ArrayAdapter's default
     * notify-on-change. Clearing hasRequestedMore then lets the fragment ask for the next page.
     */
    public void setEntries(List<ImageInfo> entries) {
        if(entries!=null){
            if(entries.size()>0){
                if ( this.entries== null){
                    this.entries = new ArrayList<ImageInfo>(entries);
                }else{
                    this.entries.addAll(entries);
                }

                for(int i=0;i<entries.size();i++)
                {
                    add(entries.get(i).getId().toString());
                }

                mFragment.setHasRequestedMore(false);
            }
        }else{
            mFragment.setLastPage(true);
        }
    }

    private static class ViewHolder {
        DynamicHeightImageView staggeredImage;
        ImageView ownerAvator;
        RelativeLayout infoHolder;
        TextView txtLineOne,txtLike;
        String lastImageUrl;
    }

}
