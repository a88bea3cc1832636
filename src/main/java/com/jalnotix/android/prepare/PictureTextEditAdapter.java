/*
 * Backs an editable list of picture-and-text rows: each ItemModel holds an image path or URL plus
 * optional styled text, and getView binds it to a recycled row with a cover image, text, move
 * up/down, delete and an expandable add picture/add text panel. Rows come from plain paths or from
 * ImageInfo records, and the shared click listener reads the row position stored in each view's
 * tag to act on dataList. Image and text changes are forwarded to an AddItemListener, while
 * reordering, deleting and collapsing the add panel happen here. openAddDetailPosition records
 * which single row, if any, shows the add panel.
 */
package com.jalnotix.android.prepare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PictureTextEditAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ItemModel> dataList = new ArrayList<ItemModel>();
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private AddItemListener mListener;
    /**
     * -1 means no row has its add panel open; otherwise it holds the index of the one row whose
     * add detail layout is shown.
     */
    private int openAddDetailPosition = -1;

    public PictureTextEditAdapter(Context context, ArrayList<String> pathData) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);

        addPaths(pathData);
    }

    /**
     * With isLimitCount set, only the first 12 entries are kept, so 15 images become 12 rows;
     * without it all entries are added.
     */
    public PictureTextEditAdapter(Context context, ArrayList<ImageInfo> list, boolean isLimitCount) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);

        if (isLimitCount && list.size() > 12) {
            addPaths(list.subList(0, 12), isLimitCount);
        } else {
            addPaths(list, isLimitCount);
        }
    }

    public void setAddItemListener(AddItemListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public ItemModel getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever rows are moved, inserted or deleted.
        return position;
    }

    public ArrayList<ItemModel> getItems() {
        // Returns the adapter's own list rather than a copy, so changes made through it show only
        // after notifyDataSetChanged.
        return dataList;
    }

    public void deleteItem(int position) {
        dataList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Copies every styling and text field onto the existing row but keeps its path, so the row's
     * image stays as it was.
     */
    public void updateItemText(int position, ItemModel item) {
        if (item != null) {
            ItemModel currentItem = dataList.get(position);
            currentItem.isBold = item.isBold;
            currentItem.isBig = item.isBig;
            currentItem.textColor = item.textColor;
            currentItem.flag = item.flag;
            currentItem.text = item.text;

            notifyDataSetChanged();
        }
    }

    /**
     * Inserts after the given row, so position 2 puts the new item at index 3.
     */
    public void addItemText(int position, ItemModel item) {
        if (item != null) {
            dataList.add(position + 1, item);

            notifyDataSetChanged();
        }
    }

    public void updateItemImagePath(int position, String path) {
        dataList.get(position).path = path;

        notifyDataSetChanged();
    }

    /**
     * Appends one row per path with left alignment and no text; null or empty input changes
     * nothing and skips the refresh.
     */
    public void addPaths(ArrayList<String> pathData) {
        if (pathData == null || pathData.size() == 0) {
            return;
        }

        for (String itemPath : pathData) {
            ItemModel item = new ItemModel();
            item.path = itemPath;
            item.flag = 0;

            dataList.add(item);
        }

        notifyDataSetChanged();
    }

    public void addPaths(List<ImageInfo> dataArray, boolean isLimitCount){
        if (dataArray == null || dataArray.size() == 0) {
            return;
        }

        for (ImageInfo itemData : dataArray) {
            ItemModel item = new ItemModel();
            // The thumbnail URL is preferred; the retina URL is used only when no thumbnail gave a
            // non-empty path, and the path stays null if neither exists.
            if (itemData.getThumbnail() != null) {
                item.path = itemData.getThumbnail().getUrl();
            }
            if (TextUtils.isEmpty(item.path) && itemData.getRetina() != null) {
                item.path = itemData.getRetina().getUrl();
            }

            item.flag = 0;
            if (itemData.text != null) {
                item.text = itemData.text.text;
                if (itemData.text.font != null) {
                    // Only font size "2" counts as big, and only weight "bold" counts as bold.
                    item.isBig = "2".equals(itemData.text.font.size) ? true : false;
                    item.textColor = itemData.text.font.color;
                    item.isBold = "bold".equals(itemData.text.font.weight) ? true : false;
                }
                // Alignment maps LEFT to 0, CENTER to 1 and any other value, including null, to 2;
                // rows without text keep flag 0.
                if ("LEFT".equals(itemData.text.textAlignment)) {
                    item.flag = 0;
                } else if ("CENTER".equals(itemData.text.textAlignment)) {
                    item.flag = 1;
                } else {
                    item.flag = 2;
                }
            }
            dataList.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Inserts the new rows after position, so position 0 with paths a and b turns [x, y] into [x,
     * a, b, y].
     */
    public void addPaths(int position, ArrayList<String> pathData) {
        if (pathData == null || pathData.size() == 0) {
            return;
        }

        ArrayList<ItemModel> addedList = new ArrayList<>();
        for (String itemPath : pathData) {
            ItemModel item = new ItemModel();
            item.path = itemPath;
            item.flag = 0;

            addedList.add(item);
        }
        dataList.addAll(position + 1, addedList);
        // An empty first row, with neither path nor text, is dropped after the insert: [empty]
        // plus a and b at position 0 gives [empty, a, b] and then [a, b].
        if (TextUtils.isEmpty(dataList.get(0).path) && TextUtils.isEmpty(dataList.get(0).text)) {
            dataList.remove(0);
        }

        // Closes any open add panel, since indexes after position have shifted.
        openAddDetailPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Gives one entry per row in list order, so text-only rows contribute null or empty paths.
     */
    public ArrayList<String> getPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (ItemModel item : dataList) {
            paths.add(item.path);
        }

        return paths;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder mHolder;
        // Row views are recycled, so the Holder caches the view lookups and lives in the row's
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_picture_text_edit_layout, null);

            mHolder = new Holder();
            mHolder.coverView = (ImageView) convertView.findViewById(R.id.item_iv_cover);
            mHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_et_text);
            mHolder.positionRg = (RadioGroup) convertView.findViewById(R.id.rg_position);
            mHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
            mHolder.upView = (ImageView) convertView.findViewById(R.id.item_iv_up);
            mHolder.downView = (ImageView) convertView.findViewById(R.id.item_iv_down);

            mHolder.addContainerLayout = convertView.findViewById(R.id.fl_add_container);
            mHolder.addItemView = convertView.findViewById(R.id.ll_add_item);
            mHolder.addDetailLayout = convertView.findViewById(R.id.ll_add_detail);
            mHolder.addPictureView = convertView.findViewById(R.id.iv_add_picture);
            mHolder.addTextView = convertView.findViewById(R.id.iv_add_text);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }

        final ItemModel item = (ItemModel) dataList.get(position);
        // Every clickable view is tagged with the current position on each bind, because a
        // recycled view may still carry the position of the row it showed before.
        mHolder.descriptionView.setTag(position);
        mHolder.descriptionView.setOnClickListener(mClickListener);

        displayImage(item.path, mHolder.coverView);

        mHolder.coverView.setTag(position);
        mHolder.coverView.setOnClickListener(mClickListener);

        // 初始化文本的属性
        configTextProperty(item, mHolder.descriptionView);

        // 初始化图片，文本添加布局属性
        if (position == openAddDetailPosition) {
            mHolder.addDetailLayout.setVisibility(View.VISIBLE);
            mHolder.addItemView.setVisibility(View.GONE);
        } else {
            mHolder.addDetailLayout.setVisibility(View.GONE);
            mHolder.addItemView.setVisibility(View.VISIBLE);
        }
        mHolder.upView.setVisibility(View.VISIBLE);
        mHolder.downView.setVisibility(View.VISIBLE);
        // The up arrow is hidden on the first row and the down arrow on the last, so the move
        // handlers never step outside the list.
        if (position == 0) {
            mHolder.upView.setVisibility(View.GONE);
        }
        if (position == dataList.size() - 1) {
            mHolder.downView.setVisibility(View.GONE);
        }

        mHolder.upView.setTag(position);
        mHolder.upView.setOnClickListener(mClickListener);
        mHolder.downView.setTag(position);
        mHolder.downView.setOnClickListener(mClickListener);
        mHolder.deleteView.setTag(position);
        mHolder.deleteView.setOnClickListener(mClickListener);

        mHolder.addPictureView.setTag(position);
        mHolder.addPictureView.setOnClickListener(mClickListener);
        mHolder.addTextView.setTag(position);
        mHolder.addTextView.setOnClickListener(mClickListener);
        mHolder.addContainerLayout.setTag(position);
        mHolder.addContainerLayout.setOnClickListener(mClickListener);

        final Holder holder = mHolder;
        // Opening the panel updates this row's views directly and records the position without a
        // full refresh.
        mHolder.addItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddDetailPosition = position;
                v.setVisibility(View.GONE);
                holder.addDetailLayout.setVisibility(View.VISIBLE);
            }
        });

        return convertView;
    }

    // 设置文字属性
    private void configTextProperty(ItemModel itemModel, TextView textView) {
        // With no text the row shows a click-to-add prompt string instead.
        if (!TextUtils.isEmpty(itemModel.text)) {
            textView.setText(itemModel.text);
        } else {
            textView.setText(R.string.click_to_add_text);
        }

        if (!TextUtils.isEmpty(itemModel.textColor)) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse; with
            // no color the text uses #333333.
            textView.setTextColor(Color.parseColor(itemModel.textColor));
        } else {
            textView.setTextColor(Color.parseColor("#333333"));
        } // 初始化方位

        // Flags 0, 1 and 2 mean left, center and right; any other flag leaves the gravity the view
        // already had.
        switch (itemModel.flag) {
            case 0:
                textView.setGravity(Gravity.LEFT);
                break;
            case 1:
                textView.setGravity(Gravity.CENTER);
                break;
            case 2:
                textView.setGravity(Gravity.RIGHT);
                break;

            default:
                break;
        }

        // 设置文字大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemModel.isBig ? 20 : 16);
        // 是否加粗
        textView.getPaint().setFakeBoldText(itemModel.isBold);
    }

    private void displayImage(String path, ImageView view) {
        // Rows with no image show the upload placeholder drawable instead of loading anything.
        if (TextUtils.isEmpty(path)) {
            view.setImageResource(R.drawable.bg_upload_picture);
        } else {
            mImageLoader.displayImage(path, view);
        }
    }

    private class Holder {
        public ImageView coverView;
        public TextView descriptionView;
        public ImageView deleteView;
        public ImageView upView;
        public ImageView downView;
        public RadioGroup positionRg;

        public View addContainerLayout;
        public View addItemView;
        public View addDetailLayout;
        public View addPictureView;
        public View addTextView;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set in getView, and it is read at click time.
            int positionTag = (Integer) v.getTag();

            switch (v.getId()) {
                case R.id.iv_delete://删除
                    // The last remaining row cannot be removed; a toast explains the limit and the
                    // dialog is skipped.
                    if (dataList.size() == 1) {
                        Toast.makeText(mContext, R.string.edit_text_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(mContext).setMessage(R.string.sure_to_delete)
                                .setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteItem(positionTag);
                                    }
                                }).setNegativeButton(R.string.cancel, null).create().show();
                    }
                    break;
                case R.id.item_iv_cover://更换图片
                    if (mListener != null) {
                        mListener.changeItemImageClick(positionTag);
                    }
                    break;
                case R.id.item_et_text://更换文字
                    if (mListener != null) {
                        mListener.changeItemTextClick(positionTag);
                    }
                    break;
                case R.id.item_iv_up:
                    // Moving up removes the row and reinserts it one index earlier, so row 3 swaps
                    // with row 2.
                    ItemModel currentUpItem = dataList.get(positionTag);
                    dataList.remove(positionTag);
                    dataList.add(positionTag - 1, currentUpItem);
                    notifyDataSetChanged();
                    break;
                case R.id.item_iv_down:
                    // Moving down reinserts one index later after removal, which lands the row
                    // just past its old successor.
                    ItemModel currentDownItem = dataList.get(positionTag);
                    dataList.remove(positionTag);
                    dataList.add(positionTag + 1, currentDownItem);
                    notifyDataSetChanged();
                    break;
                case R.id.fl_add_container://收起添加图片或文字的布局
                    // A tap on the add container collapses the panel only when it belongs to the
                    // open row, and then refreshes so the button reappears.
                    if (openAddDetailPosition == positionTag) {
                        openAddDetailPosition = -1;

                        notifyDataSetChanged();
                    }
                    break;
                case R.id.iv_add_text:
                    if (mListener != null) {
                        mListener.addTextClick(positionTag);
                    }
                    break;
                case R.id.iv_add_picture:
                    if (mListener != null) {
                        mListener.addPictureClick(positionTag);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The position comes from the group's tag, and the chosen radio button sets the same
            // 0, 1 or 2 flag that configTextProperty turns into gravity.
            int position = (Integer) group.getTag();
            ItemModel itemModel = dataList.get(position);
            switch (checkedId) {
                case R.id.item_rb_left:
                    itemModel.flag = 0;
                    break;
                case R.id.item_rb_middle:
                    itemModel.flag = 1;
                    break;
                case R.id.item_rb_right:
                    itemModel.flag = 2;
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Each callback gets only the row position; data changes come back through methods such as
     * updateItemImagePath, updateItemText, addItemText or addPaths.
     */
    public interface AddItemListener {
        public void changeItemImageClick(int position);

        public void changeItemTextClick(int position);

        public void addPictureClick(int position);

        public void addTextClick(int position);
    }

    /**
     * 图片文本的Model
     */
    public static class ItemModel implements Serializable {
        public boolean isBold;
        public boolean isBig;
        /**
         * Text alignment: 0 left, 1 center, 2 right.
         */
        public int flag;
        public String text;
        /**
         * A color string in a form Color.parseColor accepts, such as "#333333"; empty means the
         * default color.
         */
        public String textColor;
        /**
         * A local path or URL handed to the image loader; empty shows the placeholder.
         */
        public String path;
    }
}
