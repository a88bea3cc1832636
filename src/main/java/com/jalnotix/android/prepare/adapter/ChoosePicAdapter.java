/*
 * Backs a picture-picking grid of image paths in either single-choice or multi-choice mode, and
 * handles taps itself as the list's item click listener. In single mode the tapped position
 * becomes checkPosition and the grid redraws, so only that cell shows its check mark. With
 * cropping on, the chosen image is then sent to a 2:1 crop screen. Paths starting with "http" are
 * first saved to a temporary JPEG. In multi mode, taps toggle the path in selectList and flip the
 * check mark on the tapped view directly. getCheckedPath and getCheckedPaths return the result for
 * the matching mode.
 */
package com.jalnotix.android.prepare.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.utils.crop.Crop;
import com.jalnotix.utils.FileUtils;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 选择图片父界面适配器
 */
public class ChoosePicAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<String> pathArray;
    private ImageLoader mImageLoader;
    /**
     * -1 means nothing is chosen yet, and getCheckedPath then returns null.
     */
    private int checkPosition = -1;//选中哪个文件

    private boolean isMultiMode = false; //是否是多选操作模式
    private boolean isNeedCrop = false;// 是否需要裁切操作

    /**
     * Filled only in multi mode, in tap order; paths are matched by string value, so equal paths
     * at two positions share one selection state.
     */
    private ArrayList<String> selectList = new ArrayList<String>(); //选取的图片地址

    public ChoosePicAdapter(Context context, ArrayList<String> array) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        pathArray = array;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    public ChoosePicAdapter(Context context, ArrayList<String> array, boolean isMultiMode, boolean needCrop) {
        // Delegates shared setup to the two-argument constructor, then sets the modes; the
        // two-argument form leaves both off, giving single choice without cropping.
        this(context, array);
        this.isMultiMode = isMultiMode;
        this.isNeedCrop = needCrop;
    }

    @Override
    public int getCount() {
        return pathArray.size();
    }

    @Override
    public Object getItem(int position) {
        return pathArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获得选中图片的Uri地址
     */
    public String getCheckedPath() {
        return checkPosition != -1 ? pathArray.get(checkPosition) : null;
    }

    public ArrayList<String> getCheckedPaths() {
        // Returns the live list, not a copy, so later taps change what a caller already holds.
        return selectList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_choose_picture_layout, null);
            mHolder = new Holder();
            mHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_picture);
            mHolder.mCheckFlag = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        // The image loads on every bind, including on reuse, so a recycled view gets the current
        // position's image.
        displayImage(pathArray.get(position), mHolder.mImageView);

        if (isMultiMode) {
            // In multi mode the mark follows list membership, so redraws keep the marks in step
            // with selectList.
            mHolder.mCheckFlag.setVisibility(selectList.contains(pathArray.get(position)) ? View.VISIBLE : View.GONE);
        } else {
            mHolder.mCheckFlag.setVisibility(position == checkPosition ? View.VISIBLE : View.GONE);
        }


        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isMultiMode) {
            // Multi mode reads the tapped view's own mark to decide which way to toggle, and
            // updates it directly instead of redrawing the grid.
            View checkFlag = view.findViewById(R.id.iv_check);
            String pathUri = pathArray.get(position);
            if (checkFlag.getVisibility() == View.VISIBLE) {
                checkFlag.setVisibility(View.GONE);
                // Removes the first entry equal to this path.
                selectList.remove(pathUri);
            } else {
                checkFlag.setVisibility(View.VISIBLE);
                selectList.add(pathUri);
            }

        } else {
            // Records the choice and redraws before any crop starts, so the grid shows the mark
            // even if cropping does not happen.
            updateCheckedItem(position);

            if (isNeedCrop) {
                String itemCheckedPath = getCheckedPath();
                if (!TextUtils.isEmpty(itemCheckedPath)) {
                    // A path starting with "http" is downloaded and written to a temporary file,
                    // whose file URI goes to the crop screen; any other path is parsed as a URI
                    // directly.
                    if (itemCheckedPath.startsWith("http")) {
                        mImageLoader.loadImage(itemCheckedPath, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // Runs when the loader delivers the bitmap; a failure writing the
                                // file or starting the crop is printed and the crop is skipped,
                                // and a failed or cancelled load does nothing.
                                try {
                                    File photo = FileUtils.getTempFile();
                                    FileOutputStream fos = new FileOutputStream(photo);
                                    // Written as JPEG at quality 100 before the crop screen reads
                                    // it.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    Uri imageUri = Uri.fromFile(photo);
                                    Crop mCrop = new Crop(imageUri).output(Uri.fromFile(FileUtils.getTempCropFile()));
                                    // The crop frame is 2 wide by 1 tall; the result goes to the
                                    // temporary crop file.
                                    mCrop.withAspect(2, 1);
                                    // Requires the adapter's context to be an Activity, since the
                                    // crop screen is started from it.
                                    mCrop.start((Activity) mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    } else {
                        Uri imageUri = Uri.parse(itemCheckedPath);
                        Crop mCrop = new Crop(imageUri).output(Uri.fromFile(FileUtils.getTempCropFile()));
                        mCrop.withAspect(2, 1);
                        mCrop.start((Activity) mContext);

                    }
                }

            }
        }
    }

    private void updateCheckedItem(int position) {
        checkPosition = position;
        notifyDataSetChanged();
    }

    private class Holder {
        public ImageView mImageView;
        public ImageView mCheckFlag;
    }

    private void displayImage(String uri, ImageView view) {
        // A null or empty path skips the load and leaves the cell's current image.
        if (!TextUtils.isEmpty(uri)) {
            mImageLoader.displayImage(uri, view);
        }
    }
}
