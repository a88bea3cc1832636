/*
 * Backs the scope-picking list: it holds an ArrayList of scopes and one selected index, and draws
 * each row from a scope's cover image and caption. Callers either append whole lists or insert one
 * scope at the top, and addEntry shifts the selected index so it stays on the same scope. Lookups
 * by id scan the list and skip scopes whose id is null.
 */
package com.jalnotix.android.activity.rescope;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * My scopes, one row each (cover and caption); the selected row is highlighted.
 */
public class ScopesListViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final DisplayImageOptions mDisplayOptions;
    /**
     * The list passed to the constructor is stored, not copied, so addEntries and addEntry change
     * it in place; updateScopeItems swaps it for another.
     */
    private ArrayList<ScopeBase> mScopes;
    /**
     * -1 means no row is highlighted; an index past the end also highlights nothing.
     */
    private int mSelectPosition = -1;

    public ScopesListViewAdapter(Context context, ArrayList<ScopeBase> scopes, DisplayImageOptions displayOptions) {
        mContext = context;
        mScopes = scopes;
        mDisplayOptions = displayOptions;
    }

    public void addEntries(ArrayList<ScopeBase> scopes) {
        mScopes.addAll(scopes);
        notifyDataSetChanged();
    }

    // A new scope goes first; the selection moves with its row.
    public void addEntry(Scope scope) {
        mScopes.add(0, scope);
        if (mSelectPosition >= 0)
            mSelectPosition++;
        notifyDataSetChanged();
    }

    public void updateScopeItems(ArrayList<ScopeBase> scopes) {
        // The selected index is kept as it is, so after the swap it may point at a different
        // scope.
        mScopes = scopes;
        notifyDataSetChanged();
    }

    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first match or -1; null ids are skipped so unboxing them
     * cannot fail.
     */
    public int getScopePosition(long scopeId) {
        for (int i = 0; i < mScopes.size(); i++)
            if (mScopes.get(i).getId() != null && mScopes.get(i).getId() == scopeId)
                return i;
        return -1;
    }

    public ScopeBase getScope(long scopeId) {
        int position = getScopePosition(scopeId);
        return position < 0 ? null : mScopes.get(position);
    }

    @Override
    public int getCount() {
        return mScopes == null ? 0 : mScopes.size();
    }

    @Override
    public ScopeBase getItem(int position) {
        return mScopes.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = mScopes.get(position).getId();
        // A scope without an id reports its position, e.g. a null-id scope in row 3 gets id 3,
        // which can equal a real scope id.
        return id == null ? position : id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(mContext).inflate(R.layout.scopes_listview_simple_row, parent, false);
        ScopeBase scope = getItem(position);
        ScopeImageUtils.getImageLoader(mContext).displayImage(scope.getCoverImage(), (ImageView) row.findViewById(R.id.scopes_listview_cover), mDisplayOptions);
        ((TextView) row.findViewById(R.id.scopes_listview_caption)).setText(scope.getCaption());
        // The background is set on every bind, not only for the selected row, because a recycled
        // row would otherwise keep the highlight of the row it last showed.
        row.setBackgroundColor(position == mSelectPosition ? Color.parseColor("#CCE5FF") : Color.TRANSPARENT);
        return row;
    }
}
