/*
 * Backs a vertical list in which each row shows one feature: a label, an icon picked by feature
 * id, and a horizontal HListView of that feature's items. Rows are recycled through a ViewHolder
 * that owns two item adapters per row view. USER features are bound to the avatar adapter and all
 * others to the image adapter, refilled on every bind. Features arrive through addEntries or
 * addNoneEmptyEntries, which both call notifyDataSetChanged, while clear empties the list without
 * notifying. Taps on a horizontal item pass the feature id and tapped item to the fragment.
 */
package com.jalnotix.android.activity.homepage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragment;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.FeatureItemType;
import com.jalnotix.shared.dto.FeatureType;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class FeatureListViewAdapter extends BaseAdapter {

    public final static String TAG = FeatureListViewAdapter.class
            .getSimpleName();

    /**
     * May be null when a constructor receives null; getCount treats that as zero rows, and the add
     * methods create a fresh list first.
     */
    public List<Feature> list = new ArrayList<Feature>();
    public Context context;
    /**
     * Null after the two-argument constructor.
     */
    public Fragment mFragment;

    /**
     * Without a fragment, taps on items are logged but go no further.
     */
    public FeatureListViewAdapter(ArrayList<Feature> list, Context context) {
        super();
        this.context = context;
        this.list = list;
    }

    /**
     * Item taps reach the fragment only when it is a JalnoTixMainFragment. Otherwise they are
     * only logged.
     */
    public FeatureListViewAdapter(ArrayList<Feature> list, Context context,
            Fragment f) {
        super();
        this.context = context;
        this.list = list;
        this.mFragment = f;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflation and view lookup happen only for a new row view. The two item adapters built
        // here stay with that row view and are reused for whichever feature it later shows.
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(
                    R.layout.feature_list_view_simple_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.hListView = (HListView) view
                    .findViewById(R.id.feature_list);
            viewHolder.label = (TextView) view
                    .findViewById(R.id.feature_label);
            viewHolder.icon = (ImageView) view
                    .findViewById(R.id.feature_icon);
            viewHolder.imageAdapter = new FeatureImageListViewAdapter(
                    new ArrayList<FeatureItem>(), view.getContext());
            viewHolder.avatarAdapter = new FeatureAvatarListViewAdapter(
                    new ArrayList<FeatureItem>(), view.getContext());

            ((RoundedImageView) viewHolder.icon)
                    .setCornerRadius(ScopeUtils.convertDpToPixel(5,
                            view.getContext()));
            // The holder is stored on the view so a recycled row skips findViewById.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (list != null) {
            Feature listEntry = null;
            // An out-of-range position leaves listEntry null, and the view is returned without
            // rebinding, keeping whatever a recycled row last showed.
            try {
                listEntry = list.get(position);
            } catch (IndexOutOfBoundsException e) {
            }
            if (listEntry != null) {
                try {
                    // This inner catch swallows any binding error so that the click listener below
                    // is still attached.
                    try {
                        viewHolder.label.setText(listEntry.getLabel());
                        // The icon is picked by feature id. Any other id clears the icon.
                        if (listEntry.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID) {
                            viewHolder.icon.setImageResource(R.drawable.homeview_content_title_hot);
                        }
                        else if (listEntry.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_FEATURED_SCOPE_ID) {
                            viewHolder.icon.setImageResource(R.drawable.homeview_content_title_feature);
                        }
                        else if (listEntry.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_MOST_ACTIVE_USER_ID) {
                            viewHolder.icon.setImageResource(R.drawable.homeview_content_title_user);
                        }
                        else if (listEntry.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_UPCOMING_EVENT_ID) {
                            viewHolder.icon.setImageResource(R.drawable.homeview_content_title_event);
                        }
                        else if (listEntry.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID) {
                            viewHolder.icon.setImageResource(R.drawable.homeview_content_title_nearby);
                        }
                        else {
                            viewHolder.icon.setImageDrawable(null);
                        }
                        // USER rows swap in the avatar adapter with a divider of 20. Every other
                        // type swaps in the image adapter, and then the active adapter is given
                        // this feature's items.
                        if (listEntry.getFeatureType() == FeatureType.USER) {
                            viewHolder.hListView.setAdapter(viewHolder.avatarAdapter);
                            viewHolder.hListView.setDividerWidth(
                                    20);
                            viewHolder.avatarAdapter.updateEntries(listEntry
                                    .getItemList());
                        } else {
                            viewHolder.hListView.setAdapter(viewHolder.imageAdapter);
                            viewHolder.imageAdapter.updateEntries(listEntry.getItemList());
                        }
                    } catch (Exception e) {
                    }
                    // Captured as final for the listener. The position inside onItemClick is the
                    // tap's index in the horizontal list and is used to index this feature's item
                    // list.
                    final Feature feature = list.get(position);
                    viewHolder.hListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            FlurryAgent.logEvent("Feature view image selected");
                            if (feature != null
                                    && feature.getItemList() != null) {
                                FeatureItem item = feature.getItemList().get(
                                        position);
                                if (mFragment instanceof JalnoTixMainFragment) {
                                    ((JalnoTixMainFragment) mFragment)
                                            .FeatureItemClicked(
                                                    feature.getId(), item);
                                }
                            }
                        }
                    });
                } catch (IndexOutOfBoundsException a) {
                }
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        Object object = null;
        if (list != null) {
            try {
                object = list.get(position);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for a null list, an out-of-range position, or any failure while reading the
        // id.
        long id = -1;
        if (list != null) {
            try {
                Feature listEntry = null;
                listEntry = list.get(position);
                id = listEntry.getId();
            } catch (Exception e) {
                id = -1;
            }
        }
        return id;
    }

    private static class ViewHolder {
        HListView hListView;
        TextView label;
        ImageView icon;
        FeatureImageListViewAdapter imageAdapter;
        FeatureAvatarListViewAdapter avatarAdapter;
    }

    /**
     * Appends every feature as given, including features whose item list is null.
     */
    public void addEntries(List<Feature> listEntries) {

        if (listEntries != null) {
            if (list == null) {
                list = new ArrayList<Feature>();
            }
            list.addAll(listEntries);
            notifyDataSetChanged();
        }
    }

    /**
     * Skips features whose item list is null, though an empty non-null list is kept. A SCOPE
     * feature with the happening-now id is put first, and a SCOPE feature with the nearby id is
     * appended after its items are adjusted. Every other feature is appended in order.
     */
    public void addNoneEmptyEntries(List<Feature> listEntries) {
        if (listEntries != null) {
            if (list == null) {
                list = new ArrayList<Feature>();
            }
            for (Feature feature : listEntries) {
                if (feature.getItemList() != null) {
                    if (feature.getFeatureType() == FeatureType.SCOPE && feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID) {
                        // Each such insert pushes the rows already present down by one. If two
                        // arrive in one call, the later one ends up on top.
                        list.add(0, feature); // add this feature always at the top;
                    }
                    else {
                        if (feature.getFeatureType() == FeatureType.SCOPE && feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID) { // add fake nearby photo
                            // When location is off, the nearby items are cleared on the caller's
                            // Feature object, so the placeholder below replaces them. For example,
                            // three real items become one placeholder item.
                            if (!ScopeUtils.isLocationEnabled(context)) {
                                feature.getItemList().clear();
                            }
                            // An empty nearby list gets a single MULTI_SCOPE placeholder item at
                            // index 0, so this row always has at least one item to show.
                            if (feature.getItemList().isEmpty()) {
                                List<FeatureItem> fakeItemList = feature.getItemList();
                                if (fakeItemList == null) {
                                    fakeItemList = new ArrayList<FeatureItem>();
                                }
                                FeatureItem fakeItem = new FeatureItem();
                                fakeItem.setId(ScopeConstants.JALNOTIX_GLOBAL_FAKE_FEATURE_ITEM_PHOTO_NEAR_YOU_ID);
                                fakeItem.setFeatureItemType(FeatureItemType.MULTI_SCOPE);
                                fakeItem.setLabel(context.getString(R.string.scope_media_main_activity_fake_feature_item_photo_near_you));
                                fakeItem.setImagePath("https://assets.example/0cover/photonearby.png");
                                fakeItemList.add(0, fakeItem);
                                feature.setItemList(fakeItemList);
                            }
                            list.add(feature);
                        }
                        else {
                            list.add(feature);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the list on screen updates only on the next add or an
     * external notify.
     */
    public void clear() {
        if (list == null) {
            list = new ArrayList<Feature>();
        } else {
            list.clear();
        }
    }
}
