/*
 * Shows a read-only list of picture-and-text rows from one of two sources: server ImageInfo
 * records or local ItemModel items from the edit adapter. The constructor used decides the source.
 * getCount and getItem use imageData when it is set and localData otherwise, and getView picks
 * bindOnlineInfo or bindLocalInfo by the item's type. The binders set image, alignment, color,
 * size, boldness and text visibility on the reused row views.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.ImageView.DynamicHeightSelectableRoundedScopeImageView;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter.ItemModel;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文展示适配器
 */
public class PictureTextShowAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ImageInfo> imageData;
	private ArrayList<ItemModel> localData;
	private ImageLoader mImageLoader;
	/**
	 * Set only by the online constructor; local rows load with the image loader's own defaults.
	 */
	private DisplayImageOptions mDisplayOptions;

	/**
	 * 在线访问数据构造函数
	 * 
	 * @param context
	 * @param data
	 */
	public PictureTextShowAdapter(Context context, List<ImageInfo> data) {
		this.imageData = data;
		this.mInflater = LayoutInflater.from(context);
		this.mImageLoader = ScopeImageUtils.getImageLoader(context);
		// The same scopegradiant drawable shows while loading, for an empty URI and when loading
		// fails.
		mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.scopegradiant).showImageForEmptyUri(R.drawable.scopegradiant)
				.showImageOnFail(R.drawable.scopegradiant).build();
	}

	/**
	 * 本地图片访问数据构造函数
	 * 
	 * @param context
	 * @param localData
	 */
	public PictureTextShowAdapter(Context context, ArrayList<ItemModel> localData) {
		// The list is held, not copied, so the rows reflect later changes the caller makes to it.
		this.localData = localData;
		this.mInflater = LayoutInflater.from(context);
		this.mImageLoader = ScopeImageUtils.getImageLoader(context);
	}

	@Override
	public int getCount() {
		// imageData takes priority when set; when neither source is set there are zero rows.
		return imageData != null ? imageData.size() : ((localData != null) ? (localData.size()) : 0);
	}

	@Override
	public Object getItem(int position) {
		return imageData != null ? imageData.get(position) : ((localData != null) ? localData.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (convertView == null) {
			// Inflated with a null parent, so the inflater does not apply the root's layout params
			// from the XML.
			convertView = mInflater.inflate(R.layout.item_picture_text_show_layout, null);
			mHolder = new Holder();
			mHolder.mImageView = (DynamicHeightSelectableRoundedScopeImageView) convertView.findViewById(R.id.item_view);
			mHolder.mTextView = (TextView) convertView.findViewById(R.id.item_tv_description);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		// getItem returns an ImageInfo or an ItemModel depending on the source, and the instanceof
		// checks choose the matching binder.
		Object itemObject = getItem(position);
		if (itemObject != null) {
			if (itemObject instanceof ImageInfo) {
				bindOnlineInfo(mHolder, (ImageInfo) itemObject);
			} else if (itemObject instanceof ItemModel) {
				bindLocalInfo(mHolder, (ItemModel) itemObject);
			}
		}

		return convertView;
	}

	private void bindLocalInfo(Holder mHolder, ItemModel itemObject) {
		ItemModel localItem = itemObject;

		// 设置图片
		displayImage(localItem.path, mHolder.mImageView);

		// 文字 flag
		switch (localItem.flag) {
		// Same flag meaning as the edit adapter: 0 left, 1 center, 2 right.
		case 0:
			mHolder.mTextView.setGravity(Gravity.LEFT);
			break;
		case 1:
			mHolder.mTextView.setGravity(Gravity.CENTER);
			break;
		case 2:
			mHolder.mTextView.setGravity(Gravity.RIGHT);
			break;
		}

		if (!TextUtils.isEmpty(localItem.textColor)) {
			mHolder.mTextView.setTextColor(Color.parseColor(localItem.textColor));
		} else {
			mHolder.mTextView.setTextColor(Color.parseColor("#333333"));
		}
		// Large items use 20sp and normal items 16sp.
		mHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (localItem.isBig ? 20 : 16));
		mHolder.mTextView.getPaint().setFakeBoldText(localItem.isBold);
		// Empty text hides the TextView so the row leaves no blank line.
		if (!TextUtils.isEmpty(localItem.text)) {
			mHolder.mTextView.setVisibility(View.VISIBLE);
			mHolder.mTextView.setText(localItem.text);
		} else {
			mHolder.mTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 绑定在线数据
	 * 
	 * @param mHolder
	 * @param itemObject
	 */
	private void bindOnlineInfo(Holder mHolder, ImageInfo itemObject) {
		ImageInfo item = itemObject;

		// 图片
		if (item.getRetina() != null) {
			// 按图片宽高比设置高度
			double ratio = (double) (item.getRetina().getHeight()) / item.getRetina().getWidth();
			// The view's height follows the retina aspect ratio: an image 600 high and 800 wide
			// gives 0.75.
			mHolder.mImageView.setHeightRatio(ratio);
			mHolder.mImageView.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(item.getRetina().getUrl(), mHolder.mImageView, mDisplayOptions);
		} else {
			// A record with no retina image shows no picture at all.
			mHolder.mImageView.setVisibility(View.GONE);
		}

		// 文字
		if (item.text != null) {
			// Any alignment other than LEFT or CENTER, including null, is shown right-aligned.
			if ("LEFT".equals(item.text.textAlignment)) {
				mHolder.mTextView.setGravity(Gravity.LEFT);
			} else if ("CENTER".equals(item.text.textAlignment)) {
				mHolder.mTextView.setGravity(Gravity.CENTER);
			} else {
				mHolder.mTextView.setGravity(Gravity.RIGHT);
			}

			if (!TextUtils.isEmpty(item.text.text)) {
				mHolder.mTextView.setVisibility(View.VISIBLE);
				mHolder.mTextView.setText(item.text.text);
			} else {
				mHolder.mTextView.setVisibility(View.GONE);
			}

			configOnlineFontInfo(mHolder, item);
		} else {
			mHolder.mTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 配置在线文字色值
	 * 
	 * @param mHolder
	 * @param item
	 */
	private void configOnlineFontInfo(Holder mHolder, ImageInfo item) {
		if (item.text.font != null) {

			try {
				// Color.parseColor throws IllegalArgumentException on a string it cannot read; the
				// catch then applies #333333, regular weight and 16sp.
				mHolder.mTextView.setTextColor(TextUtils.isEmpty(item.text.font.color) ? Color.parseColor("#333333") : Color.parseColor(item.text.font.color));
				mHolder.mTextView.getPaint().setFakeBoldText("bold".equals(item.text.font.weight));
				// Only size "1" gives 16sp; any other value, including an empty one, gives 20sp.
				mHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (TextUtils.isEmpty(item.text.font.size) || !"1".equals(item.text.font.size)) ? 20 : 16);
			} catch (Exception e) {
				e.printStackTrace();
				mHolder.mTextView.setTextColor(Color.parseColor("#333333"));
				mHolder.mTextView.getPaint().setFakeBoldText(false);
				mHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
		} else {
			// With no font info the text gets #333333, regular weight and 16sp.
			mHolder.mTextView.setTextColor(Color.parseColor("#333333"));
			mHolder.mTextView.getPaint().setFakeBoldText(false);
			mHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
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
		// An empty path clears whatever image the recycled view last showed.
		if (!TextUtils.isEmpty(path)) {
			mImageLoader.displayImage(path, view);
		} else {
			// Cancelling first keeps an earlier pending load from filling this view after it has
			// been cleared.
			mImageLoader.cancelDisplayTask(view);
			view.setImageDrawable(null);
		}
	}

	/**
	 * ViewHolder
	 */
	private class Holder {
		DynamicHeightSelectableRoundedScopeImageView mImageView;
		TextView mTextView;
	}
}
