/*
 * Supplies a pager with five full-bleed introduction images. Each ImageView is built once in the
 * constructor and reused, so pages are only attached to and detached from the container. Views are
 * matched to their pages by identity.
 */
package com.jalnotix.android.activity.login;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnotix.android.R;

import java.util.ArrayList;

public class IntroduceAdapter extends PagerAdapter {
    private int[] resArray = {
            R.drawable.bg_introduce_one,
            R.drawable.bg_introduce_two,
            R.drawable.bg_introduce_three,
            R.drawable.bg_introduce_four,
            R.drawable.bg_introduce_five
    };

    private ArrayList<View> viewList;

    public IntroduceAdapter(Context context) {
        viewList = new ArrayList<View>();
        // The position in viewList matches the position in resArray, so instantiateItem and
        // destroyItem can index viewList directly by page position.
        for (int i = 0; i < resArray.length; i++) {
            ImageView itemView = new ImageView(context);
            itemView.setImageResource(resArray[i]);
            itemView.setScaleType(ImageView.ScaleType.FIT_XY);
            viewList.add(itemView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        // The view itself is the page key, which is why isViewFromObject only compares references.
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public int getCount() {
        // The count comes from the resource array, so adding a drawable there adds a page without
        // further changes.
        return resArray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
