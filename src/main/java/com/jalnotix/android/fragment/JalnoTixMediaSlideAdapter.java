/*
 * Feeds a horizontal list of single media items. The page fragment appends each fetched ImageInfo
 * through setMediaDetails, and getCount, getItem, getItemId and getView read only that appended
 * list. Each cell loads the first MediaData URL of its item through Universal Image Loader, using
 * options built once in the constructor, and writes the item's shot time into the fragment's date
 * view. setEntries keeps a separate paged list and reports paging state back to the fragment
 * through setHasRequestedMore and setLastPage.
 */
package com.jalnotix.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.utils.ScreenSize;

import java.util.ArrayList;
import java.util.List;

public class JalnoTixMediaSlideAdapter extends BaseAdapter {
    private static final String TAG = "MediaListAdapter";

    private ImageLoader mImageLoader;
    private LayoutInflater mLayoutInflater;
    /**
     * Paged entries from the fragment. The first non-empty list is kept by reference and later
     * pages are appended to it, so the caller's list object grows as well.
     */
    private List<ImageInfo> entries;
    private Context mContext;
    private ImageInfo mediaDetails;
    private JalnoTixMediaSlidePageFragment mFragment;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Items actually shown. The list is created on the first setMediaDetails call, so the adapter
     * reports zero items until then.
     */
    private List<ImageInfo> mediaDetailsList;


    public JalnoTixMediaSlideAdapter(Context c, JalnoTixMediaSlidePageFragment fragment,ImageLoader imageLoader){
        mContext = c;
        mImageLoader = imageLoader;
        mFragment = fragment;
        mLayoutInflater = LayoutInflater.from(mContext);
        // The Handler is created on the calling thread, so the adapter must be built on a thread
        // with a Looper, normally the UI thread. RGB_565 uses 2 bytes per pixel instead of 4, and
        // images are cached on disk only, not in memory.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)// TODO: set it to the placeholder
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)  // default
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()) // default
                .handler(new Handler()) // default
                .build();
    }

    @Override
    public int getCount() {
        return(mediaDetailsList != null? mediaDetailsList.size():0);
    }

    @Override
    public Object getItem(int position) {
        return(mediaDetailsList != null? mediaDetailsList.get(position):null);
    }

    @Override
    public long getItemId(int position) {
        // The id is unboxed, so an item without an id throws here. Before any item is added this
        // returns 0.
        return(mediaDetailsList != null? mediaDetailsList.get(position).getId().longValue():0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listViewCell;
        // Recycled cells are reused as they are. New cells are inflated without a parent, so they
        // take no layout params from the list.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // create a new view layout from XML layout
            listViewCell = inflater.inflate(R.layout.horizontal_media_list_item, null);
        } else {
            listViewCell = convertView;
        }

        // get all items of listview cell v
        TextView textView = (TextView) listViewCell.findViewById(R.id.horizontal_media_lsit_title);
        ImageView imageView = (ImageView) listViewCell.findViewById(R.id.horizontal_media_list_image);

        // populate the contents of the cell
        if(mediaDetailsList != null) {
            // Only the first MediaData of the item is shown, so an item with an empty media
            // collection throws here.
            String imageUrl = ((MediaData)mediaDetailsList.get(position).getMediaData().toArray()[0]).getUrl();
            // The context must be the main fragment activity or this cast throws. The image is
            // made at least screen-sized so one item fills the view.
            ScreenSize ss = new ScreenSize((JalnoTixMainFragmentActivity)mContext);
            imageView.setMinimumHeight(ss.height());
            imageView.setMinimumWidth(ss.width());

            if(imageUrl!=null && imageView != null) {
                mImageLoader.displayImage(imageUrl, imageView, mDisplayOptions);
            }
            // update the date taken
            if(mFragment != null && mFragment.getDateOfTaken() != null && mediaDetailsList.get(position).getShotTime() != null) {
                mFragment.getDateOfTaken().setText(mediaDetailsList.get(position).getShotTime().toString());
            }
        }
        return listViewCell;
    }

    public void setEntries(List<ImageInfo> entries) {
        // A null list marks the last page and an empty list changes nothing. A non-empty list is
        // merged in and clears the fragment's request flag, so another page can be asked for.
        if (entries != null) {
            if (entries.size() > 0) {
                if (this.entries == null) {
                    this.entries = entries;
                } else {
                    this.entries.addAll(entries);
                }
                mFragment.setHasRequestedMore(false);
            }
        } else {
            mFragment.setLastPage(true);
        }
    }

    /**
     * Appends rather than replaces, so passing the same item twice lists it twice. A null argument
     * only makes sure the list exists.
     */
    public void setMediaDetails(ImageInfo mediaDetails) {
        this.mediaDetails = mediaDetails;

        if (mediaDetailsList == null) {
            mediaDetailsList = new ArrayList<ImageInfo>();
        }

        if(mediaDetails != null) {
            mediaDetailsList.add(mediaDetails);
        }
    }
}
