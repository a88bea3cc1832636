/*
 * Backs an editable list of picture-and-text rows. Each row is an ItemModel holding an image path,
 * text, link and style, built from local file paths, from server ImageInfo records, or from an
 * existing model list. getView binds each row's image, styled text and controls, and tags every
 * clickable view with its position. One shared click listener then reorders or deletes rows,
 * toggles the add panel, or passes the position to an AddItemListener. Besides the list itself,
 * the rows share openAddDetailPosition, the one row whose add panel is expanded, or -1 when none
 * is.
 */
package com.jalnotix.android.prepare.adapter;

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

/**
 * 编辑图文列表适配器
 */
public class PictureTextEditAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * getItems returns this same list object, so a caller that changes it must call
	 * notifyDataSetChanged itself.
	 */
	private ArrayList<ItemModel> dataList = new ArrayList<>(); // 数据集合
	private ImageLoader mImageLoader; // 图片加载器
	/**
	 * Index of the single row showing its add-detail panel, or -1. Only addPaths(int, ArrayList)
	 * and a tap on that row's add container reset it to -1.
	 */
	private int openAddDetailPosition = -1; // 添加详情面板打开位置
	/**
	 * Loaded once in init; configTextProperty fills it with the item's description to show a link
	 * line.
	 */
	private String mLinkFormatString; // 链接格式串

	/**
	 * May be null; every callback that uses it is skipped when it is.
	 */
	private AddItemListener mListener; // 添加条目监听器

	/**
	 * 本地路径构造函数
	 * 
	 * @param context
	 * @param pathData
	 */
	public PictureTextEditAdapter(Context context, ArrayList<String> pathData) {
		init(context);

		// A null or empty list leaves the adapter with zero rows.
		addPaths(pathData);
	}

	/**
	 * 服务器端数据构造函数
	 * 
	 * @param context
	 * @param dataList
	 * @param isLimitCount
	 *            是否需要限制显示数目
	 */
	public PictureTextEditAdapter(Context context, ArrayList<ImageInfo> dataList, boolean isLimitCount) {
		init(context);

		// With the limit on, only the first 12 records become rows: 20 records give 12 rows, 5
		// give 5. subList is a view of the caller's list that addPaths reads once.
		addPaths(isLimitCount && (dataList.size() > 12) ? dataList.subList(0, 12) : dataList, isLimitCount);
	}

	/**
	 * 已有条目构造函数
	 * 
	 * @param data
	 * @param context
	 */
	public PictureTextEditAdapter(ArrayList<ItemModel> data, Context context) {
		init(context);
		if (data != null) {
			// The ItemModel objects are shared, not copied, so edits made through this adapter
			// also change the caller's objects.
			dataList.addAll(data);
		}
	}

	/**
	 * 初始化方法
	 * 
	 * @param context
	 */
	private void init(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = ScopeImageUtils.getImageLoader(mContext);
		mLinkFormatString = mContext.getString(R.string.format_link);
	}

	/**
	 * 设置添加条目监听器
	 * 
	 * @param listener
	 */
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
		// Ids are positions, so an item's id changes whenever rows are moved, inserted or deleted.
		return position;
	}

	/**
	 * 获取当前的数据集
	 * 
	 * @return
	 */
	public ArrayList<ItemModel> getItems() {
		return dataList;
	}

	/**
	 * 删除当前位置条目
	 * 
	 * @param position
	 */
	public void deleteItem(int position) {
		// Called from the confirm dialog with the position that was tagged when the row was last
		// bound.
		dataList.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * 更新普通text
	 * 
	 * @param position
	 * @param item
	 */
	public void updateItemText(int position, ItemModel item) {
		if (item != null) {
			// Copies every field except path, so the row keeps its image while its text, style,
			// alignment and link are replaced.
			ItemModel currentItem = dataList.get(position);
			currentItem.isBold = item.isBold;
			currentItem.isBig = item.isBig;
			currentItem.textColor = item.textColor;
			currentItem.flag = item.flag;
			currentItem.text = item.text;
			currentItem.url = item.url;
			currentItem.description = item.description;
			notifyDataSetChanged();
		}
	}

	/**
	 * 添加text
	 * 
	 * @param position
	 * @param item
	 */
	public void addItemText(int position, ItemModel item) {
		if (item != null) {
			// Inserts just after the tapped row, so add text on row 2 puts the new item at index
			// 3. position must range from -1 to size-1.
			dataList.add(position + 1, item);
			notifyDataSetChanged();
		}
	}

	/**
	 * 更新图片path
	 * 
	 * @param position
	 * @param path
	 */
	public void updateItemImagePath(int position, String path) {
		ItemModel currentItem = dataList.get(position);
		// Only the image path changes; the row's text and style stay as they are.
		currentItem.path = path;

		notifyDataSetChanged();
	}

	/**
	 * 添加文件路径集合
	 * 
	 * @param pathData
	 */
	public void addPaths(ArrayList<String> pathData) {
		if ((pathData == null) || (pathData.size() == 0)) {
			return;
		}

		for (String itemPath : pathData) {
			ItemModel item = new ItemModel();
			item.path = itemPath;
			// Flag 0 is left alignment, the default for rows made from paths alone.
			item.flag = 0;
			dataList.add(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * 添加服务器端数据集合
	 * 
	 * @param dataArray
	 *            数据集合
	 * @param isLimitCount
	 */
	public void addPaths(List<ImageInfo> dataArray, boolean isLimitCount) {
		if ((dataArray == null) || (dataArray.size() == 0)) {
			return;
		}

		for (ImageInfo itemData : dataArray) {
			ItemModel item = new ItemModel();
			// Prefers the thumbnail URL. It falls back to the retina URL only when there is no
			// thumbnail or its URL is empty.
			if (itemData.getThumbnail() != null) {
				item.path = itemData.getThumbnail().getUrl();
			}
			if (TextUtils.isEmpty(item.path) && itemData.getRetina() != null) {
				item.path = itemData.getRetina().getUrl();
			}
			// Records without text keep left alignment.
			item.flag = 0; // 位置状态
			if (itemData.text != null) {
				item.text = itemData.text.text;
				if (itemData.text.font != null) {
					// Only font size "2" maps to the large style; any other value, including null,
					// is normal size.
					item.isBig = "2".equals(itemData.text.font.size);
					item.textColor = itemData.text.font.color;
					item.isBold = "bold".equals(itemData.text.font.weight);
				}
				// Any alignment other than LEFT or CENTER, including null, becomes right (2).
				if ("LEFT".equals(itemData.text.textAlignment)) {
					item.flag = 0;
				} else if ("CENTER".equals(itemData.text.textAlignment)) {
					item.flag = 1;
				} else {
					item.flag = 2;
				}
				item.url = itemData.text.url;
				item.description = itemData.text.urlDescription;
			}
			dataList.add(item);
		}

		notifyDataSetChanged();
	}

	/**
	 * 添加条目
	 * 
	 * @param position
	 * @param pathData
	 */
	public void addPaths(int position, ArrayList<String> pathData) {
		if ((pathData == null) || (pathData.size() == 0)) {
			return;
		}

		ArrayList<ItemModel> addedList = new ArrayList<>();
		ItemModel item;
		for (String itemPath : pathData) {
			item = new ItemModel();
			item.path = itemPath;
			item.flag = 0;
			addedList.add(item);
		}

		// The new rows go after the given position in their given order; position -1 puts them at
		// the front.
		dataList.addAll(position + 1, addedList);

		// 删除集合中第一个空条目
		if (TextUtils.isEmpty(dataList.get(0).path) && TextUtils.isEmpty(dataList.get(0).text)) {
			dataList.remove(0);
		}

		// 重置添加列表位置
		openAddDetailPosition = -1;

		notifyDataSetChanged();
	}

	/**
	 * 获取当前集合中的图片路径
	 * 
	 * @return
	 */
	public ArrayList<String> getPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (ItemModel item : dataList) {
			// Rows without an image are skipped, so the result can be shorter than getCount and
			// its indexes need not match row positions.
			if (!TextUtils.isEmpty(item.path)) {
				paths.add(item.path);
			}
		}
		return paths;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (convertView == null) {
			// Inflated with a null parent, so the inflater does not apply the root's layout params
			// from the XML.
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

			// The holder is kept in the tag so a recycled row skips the findViewById lookups.
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		ItemModel item = dataList.get(position);

		// 设置文本
		mHolder.descriptionView.setTag(position);
		// Every clickable view gets its position as a tag on each bind, because a recycled view
		// may have belonged to another row. mClickListener reads that tag back as an Integer.
		mHolder.descriptionView.setOnClickListener(mClickListener);

		// 设置图片
		displayImage(item.path, mHolder.coverView);

		mHolder.coverView.setTag(position);
		mHolder.coverView.setOnClickListener(mClickListener);

		// 文字属性设置
		configTextProperty(item, mHolder.descriptionView);

		// 设置添加容器显示状态
		if (position == openAddDetailPosition) {
			// Both branches set visibility because a recycled view keeps whatever state its
			// previous row left.
			mHolder.addDetailLayout.setVisibility(View.VISIBLE);
			mHolder.addItemView.setVisibility(View.GONE);
		} else {
			mHolder.addDetailLayout.setVisibility(View.GONE);
			mHolder.addItemView.setVisibility(View.VISIBLE);
		}

		// up
		mHolder.upView.setVisibility(View.VISIBLE);
		// Both arrows are first made visible again, since a recycled row may have hidden one. Then
		// row 0 loses up and the last row loses down, so a one-row list shows neither, and the
		// move handlers never go past either end.
		mHolder.downView.setVisibility(View.VISIBLE);
		if (position == 0) {
			mHolder.upView.setVisibility(View.GONE);
		}
		if (position == (dataList.size() - 1)) {
			mHolder.downView.setVisibility(View.GONE);
		}
		mHolder.upView.setTag(position);
		mHolder.upView.setOnClickListener(mClickListener);
		// down
		mHolder.downView.setTag(position);
		mHolder.downView.setOnClickListener(mClickListener);
		// delete
		mHolder.deleteView.setTag(position);
		mHolder.deleteView.setOnClickListener(mClickListener);
		// add picture
		mHolder.addPictureView.setTag(position);
		mHolder.addPictureView.setOnClickListener(mClickListener);
		// add text
		mHolder.addTextView.setTag(position);
		mHolder.addTextView.setOnClickListener(mClickListener);
		// add container
		mHolder.addContainerLayout.setTag(position);
		mHolder.addContainerLayout.setOnClickListener(mClickListener);
		// add item
		final Holder holder = mHolder;
		// Sets the open position and notifies, so any other open panel closes and later rebinds
		// keep this row's panel open.
		mHolder.addItemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddDetailPosition = position;
				// The views also change directly, so the panel appears at once, before the rebind
				// triggered below.
				v.setVisibility(View.GONE);
				holder.addDetailLayout.setVisibility(View.VISIBLE);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * 配置文字属性
	 *
	 * @param itemModel
	 * @param textView
	 */
	private void configTextProperty(ItemModel itemModel, TextView textView) {
		// 设置文字
		if (!TextUtils.isEmpty(itemModel.text)) {
			textView.setText(itemModel.text);
		} else {
			textView.setText(R.string.click_to_add_text);
		}

		// 设置链接
		if (!TextUtils.isEmpty(itemModel.url)) {
			// A link changes the shown text. With no text, only the formatted description appears;
			// otherwise text and link sit on two lines. Text "Hi" with description "Shop" shows
			// "Hi", a newline, then format_link filled with "Shop".
			if (TextUtils.isEmpty(itemModel.text)) {
				textView.setText(String.format(mLinkFormatString, itemModel.description));
			} else {
				textView.setText(itemModel.text + "\n" + String.format(mLinkFormatString, itemModel.description));
			}
		}

		// 颜色
		if (!TextUtils.isEmpty(itemModel.textColor)) {
			// textColor must be a string Color.parseColor accepts, such as "#RRGGBB"; an empty
			// value falls back to #333333.
			textView.setTextColor(Color.parseColor(itemModel.textColor));
		} else {
			textView.setTextColor(Color.parseColor("#333333"));
		}

		// 对齐方式
		switch (itemModel.flag) {
		// A flag outside 0..2 leaves whatever gravity the recycled view already had.
		case 0:
			textView.setGravity(Gravity.LEFT);
			break;
		case 1:
			textView.setGravity(Gravity.CENTER);
			break;
		case 2:
			textView.setGravity(Gravity.RIGHT);
			break;
		}

		// 字体大小
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemModel.isBig ? 20 : 16);

		// 粗体
		textView.getPaint().setFakeBoldText(itemModel.isBold);
	}

	/**
	 * 使用UIL设置图片
	 * 
	 * @param path
	 *            图片路径(网络或者本地)
	 * @param view
	 *            imageview
	 */
	private void displayImage(String path, ImageView view) {
		// An empty path shows the bg_upload_picture drawable instead of starting a load.
		if (TextUtils.isEmpty(path)) {
			view.setImageResource(R.drawable.bg_upload_picture);
		} else {
			mImageLoader.displayImage(path, view);
		}
	}

	/**
	 * 点击事件监听器
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every view wired to this listener gets an Integer tag in getView; the view id picks
			// the action.
			int positionTag = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.item_et_text:
				if (mListener != null) {
					mListener.changeItemTextClick(positionTag);
				}
				break;
			case R.id.iv_delete:
				// The last remaining row cannot be deleted; a toast is shown and no dialog opens.
				if (dataList.size() == 1) {
					Toast.makeText(mContext, R.string.edit_text_limit, Toast.LENGTH_SHORT).show();
					return;
				}

				new AlertDialog.Builder(mContext).setMessage(R.string.sure_to_delete)
						.setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the row at the position tagged when the delete button
								// was tapped, once the user confirms.
								deleteItem(positionTag);
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
				break;
			case R.id.item_iv_up:
				// Moves the row up one place by removing it and inserting it at position-1;
				// tapping up on index 2 of [a, b, c] gives [a, c, b]. The up arrow is hidden on
				// row 0, so position is at least 1 here.
				ItemModel currentUpItem = dataList.get(positionTag);
				dataList.remove(positionTag);
				dataList.add(positionTag - 1, currentUpItem);
				notifyDataSetChanged();
				break;
			case R.id.item_iv_down:
				// Removing, then inserting at position+1, moves the row one place down; the last
				// row has no down arrow.
				ItemModel currentDownItem = dataList.get(positionTag);
				dataList.remove(positionTag);
				dataList.add(positionTag + 1, currentDownItem);
				notifyDataSetChanged();
				break;
			case R.id.item_iv_cover:
				if (mListener != null) {
					mListener.changeItemImageClick(positionTag);
				}
				break;
			case R.id.fl_add_container:
				// A tap on the container collapses the panel only if this row owns it; taps on
				// other rows do nothing.
				if (openAddDetailPosition == positionTag) {
					openAddDetailPosition = -1;
					notifyDataSetChanged();
				}
				break;
			case R.id.iv_add_text:
				// addItemText and addPaths(int, ...) insert new rows after the position passed in
				// these callbacks.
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

	/**
	 * RadioGroup状态改变监听器
	 */
	private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the row position from the group's tag and stores the chosen alignment (0 left,
			// 1 center, 2 right) in the model without refreshing the list.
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
			}
		}
	};

	/**
	 * 视图持有者
	 */
	private class Holder {
		public ImageView coverView;
		public TextView descriptionView;
		public RadioGroup positionRg;
		public ImageView deleteView;
		public ImageView upView;
		public ImageView downView;
		public View addContainerLayout;
		public View addItemView;
		public View addDetailLayout;
		public View addPictureView;
		public View addTextView;
	}

	/**
	 * bean
	 */
	public static class ItemModel implements Serializable {
		/**
		 * Either a local file path or a URL; displayImage passes either one straight to the image
		 * loader.
		 */
		public String path; // 图片路径
		public String text; // 文字
		public String url; // 文字Url
		public String description; // 文本链接描述
		public boolean isBold; // 粗体
		public boolean isBig; // 大号
		public String textColor; // 颜色值
		public int flag; // 0左边,1中间,2右边
	}

	/**
	 * 添加项监听器
	 */
	public interface AddItemListener {
		/**
		 * 添加普通文本
		 * 
		 * @param position
		 */
		void addTextClick(int position);

		/**
		 * 添加图片文本
		 * 
		 * @param position
		 */
		void addPictureClick(int position);

		/**
		 * 改变文本
		 * 
		 * @param position
		 */
		void changeItemTextClick(int position);

		/**
		 * 改变图片
		 * 
		 * @param position
		 */
		void changeItemImageClick(int position);
	}
}
