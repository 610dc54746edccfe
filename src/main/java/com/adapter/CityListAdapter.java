/*
 * Holds the SortModel rows of a RecyclerView and answers count and item lookups, leaving view
 * creation and binding to subclasses.
 */
package com.adapter;

import android.support.v7.widget.RecyclerView;

import com.model.SortModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts of a RecyclerView; the subclass makes and binds the rows.
 */
public abstract class CityListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<SortModel> items = new ArrayList<>();

    public void setItems(List<SortModel> items) {
        // Null becomes an empty list so getItemCount cannot fail; the given list is kept rather
        // than copied, and nothing here notifies the view.
        this.items = items == null ? new ArrayList<SortModel>() : items;
    }

    public SortModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
