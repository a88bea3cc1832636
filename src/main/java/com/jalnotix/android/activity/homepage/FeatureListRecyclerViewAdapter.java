/*
 * Drives a vertical RecyclerView of features. Each row shows a label, an optional icon chosen by
 * feature id and a horizontal HListView of the feature's items. Each ViewHolder owns one image
 * adapter and one avatar adapter. On bind, the row attaches one of them according to the feature
 * type and refills it with the feature's items. A tap on an item logs an analytics event and, when
 * the given fragment is a JalnoTixMainFragment, forwards the feature id and the item to it.
 * addNoneEmptyEntries filters and orders incoming features and may insert a placeholder item for
 * the nearby feature.
 */
package com.jalnotix.android.activity.homepage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FeatureListRecyclerViewAdapter
        extends RecyclerView.Adapter<FeatureListRecyclerViewAdapter.ViewHolder>{
    public static final String TAG = FeatureListRecyclerViewAdapter.class.getSimpleName();
    /**
     * The constructors replace this with the caller's list object, so changes here also show in
     * the caller's list. It may be null.
     */
    public List<Feature> list = new ArrayList<Feature>();
    public Context context;

    public Fragment mFragment;

    public FeatureListRecyclerViewAdapter(ArrayList<Feature> arrayList, Context context) {
        this.context = context;
        list = arrayList;

    }
    /**
     * Item clicks are forwarded only when this fragment is a JalnoTixMainFragment. With the
     * other constructor it stays null and clicks are only logged.
     */
    public FeatureListRecyclerViewAdapter(ArrayList<Feature> arrayList, Context context,Fragment fragment) {
        this.context = context;
        list = arrayList;
        mFragment = fragment;

    }
    /**
     * Not part of RecyclerView.Adapter. It returns null for a null list or an out-of-range
     * position.
     */
    public Object getItem(int position) {
        try {
            return list == null ? null : list.get(position);

        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public FeatureListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single row layout whatever viewType is.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_list_view_simple_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        if (list != null) {
            try {

                // A bad position throws here and is caught by the outer handler, which leaves the
                // row unbound.
                final Feature feature = list.get(position);

                if (feature != null) {
                    try {
                        vh.label.setText(feature.getLabel());

                        // Five feature ids map to title icons. Any other id hides the icon, which
                        // clears an icon left on a recycled holder.
                        if(feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID ){
                            vh.icon.setImageResource(R.drawable.homeview_content_title_hot);
                            vh.icon.setVisibility(View.VISIBLE);
                        }else if(feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_FEATURED_SCOPE_ID ){
                            vh.icon.setImageResource(R.drawable.homeview_content_title_feature);
                            vh.icon.setVisibility(View.VISIBLE);
                        }else if(feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_MOST_ACTIVE_USER_ID ){
                            vh.icon.setImageResource(R.drawable.homeview_content_title_user);
                            vh.icon.setVisibility(View.VISIBLE);
                        }else if(feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_UPCOMING_EVENT_ID ){
                            vh.icon.setImageResource(R.drawable.homeview_content_title_event);
                            vh.icon.setVisibility(View.VISIBLE);
                        }else if( feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID){
                            vh.icon.setImageResource(R.drawable.homeview_content_title_nearby);
                            vh.icon.setVisibility(View.VISIBLE);
                        }else{
                            vh.icon.setVisibility(View.GONE);
                        }

                        // USER features use the avatar strip with a divider width of 20. Every
                        // other type, including null, uses the image strip.
                        if (feature.getFeatureType() == FeatureType.USER) {

                            vh.hListView.setAdapter(vh.avatarAdapter);
                            vh.hListView.setDividerWidth(20);
                            // The child adapter was built with its own empty list, so
                            // updateEntries copies the feature's items into it instead of sharing
                            // the feature's list.
                            vh.avatarAdapter.updateEntries(feature.getItemList());

                        } else {
                            vh.hListView.setAdapter(vh.imageAdapter);
                            vh.imageAdapter.updateEntries(feature.getItemList());
                        }

                    } catch (Exception e) {

                    }
                    try {
                        // The listener is replaced on every bind, so it always refers to the
                        // feature now bound to this holder. Its position indexes the same item
                        // list the strip was filled from.
                        vh.hListView.setOnItemClickListener(new HListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // The event is logged on every tap, before any check, even when
                                // nothing is forwarded.
                                FlurryAgent.logEvent("Feature view image selected");

                                if (feature != null && feature.getItemList() != null) {

                                    FeatureItem mediaItem = feature.getItemList().get(position);

                                    // instanceof is false for a null fragment, so with the
                                    // two-argument constructor clicks are only logged.
                                    if (mFragment instanceof  JalnoTixMainFragment) {
                                        ((JalnoTixMainFragment) mFragment)
                                                .FeatureItemClicked(feature.getId(), mediaItem);
                                    }
                                }
                            }
                        });

                    } catch (IndexOutOfBoundsException e2) {

                    }
                }
            } catch (IndexOutOfBoundsException e2) {

            }
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            // Returns -1 for a null list, a bad position or a null feature.
            return list == null ? -1 : list.get(position).getId();
        } catch (Exception e) {
            return -1;
        }
    }





    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Appends every feature unfiltered and unordered, then notifies.
     */
    public void addEntries(List<Feature> featureList) {
        if (featureList != null) {
            if (list == null) {
                list = new ArrayList<Feature>();
            }
            list.addAll(featureList);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Only features whose item list is null are skipped; an empty, non-null list still passes. A
     * SCOPE feature with the happening-now id is put at index 0, so with an empty list, input [A,
     * HappeningNow, B] becomes [HappeningNow, A, B]. Every other kept feature is appended in
     * arrival order.
     */
    public void addNoneEmptyEntries(List<Feature> featureList) {
        if (featureList != null) {
            if (list == null) {
                list = new ArrayList<Feature>();
            }
            for (Feature feature : featureList) {
                if (feature.getItemList() != null) {
                    // Feature 30 is never shown
                    if(feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_BANNER_ID) continue;
                    if (feature.getFeatureType() == FeatureType.SCOPE &&
                            feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID) {
                        list.add(0, feature);
                    } else if (feature.getFeatureType() == FeatureType.SCOPE &&
                            feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID) {
                        // When location is off, the nearby items are removed from the feature's
                        // own list, so only the placeholder below is shown.
                        if(!ScopeUtils.isLocationEnabled(context)){
                            feature.getItemList().clear();
                        }
                        // An empty nearby feature gets one placeholder item at the front. It has a
                        // fixed id, the MULTI_SCOPE type, a localized label and a fixed cover
                        // image.
                        if (feature.getItemList().isEmpty()) {
                            List<FeatureItem> itemList = feature.getItemList();
                            if (itemList == null) {
                                itemList = new ArrayList<FeatureItem>();
                            }
                            FeatureItem fitem = new FeatureItem();
                            fitem.setId(ScopeConstants.JALNOTIX_GLOBAL_FAKE_FEATURE_ITEM_PHOTO_NEAR_YOU_ID);
                            fitem.setFeatureItemType(FeatureItemType.MULTI_SCOPE);
                            fitem.setLabel(context.getString(R.string.scope_media_main_activity_fake_feature_item_photo_near_you));
                            fitem.setImagePath("https://cdn.example/covers/photonearby.png");
                            itemList.add(0, fitem);
                            feature.setItemList(itemList);
                        }
                        // The nearby feature is always added, because an emptied one now holds the
                        // placeholder.
                        list.add(feature);


                    } else
                        list.add(feature);
                }
            }
            // The view is notified once after the whole batch, not once per feature.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Empties the list without notifying. The caller has to notify or add entries afterwards so
     * the view does not bind positions that are gone.
     */
    public void clear() {
        if (list == null) {
            list = new ArrayList<Feature>();
        } else {
            list.clear();
        }
    }

    /**
     * Built once per inflated row. It keeps both child adapters alive so rebinding only swaps and
     * refills them. The icon view is expected to be a RoundedImageView, because it is cast to one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        HListView hListView;
        TextView label;
        ImageView icon;
        FeatureImageListViewAdapter imageAdapter ;
        FeatureAvatarListViewAdapter avatarAdapter;
        public ViewHolder(View v){
            super(v);

            hListView = (HListView)v.findViewById(R.id.feature_list);
            label = (TextView)v.findViewById(R.id.feature_label);
            icon = (RoundedImageView)v.findViewById(R.id.feature_icon);
            // Each adapter starts with its own empty list, which the bind step later fills by
            // copying.
            imageAdapter = new FeatureImageListViewAdapter(new ArrayList<FeatureItem>(),v.getContext());
            avatarAdapter = new FeatureAvatarListViewAdapter(new ArrayList<FeatureItem>(),v.getContext());
            ((RoundedImageView) icon).setCornerRadius(ScopeUtils.convertDpToPixel(5f, v.getContext()));

        }
    }


}
