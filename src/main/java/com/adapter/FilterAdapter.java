/*
 * Backs an AutoCompleteTextView drop-down: all keeps every item added, shown is what the rows
 * display, and the Filter rebuilds shown from all. performFiltering runs off the main thread and
 * publishResults on it, which swaps in the new list and notifies. addAll and clear reset shown
 * directly.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Suggestions of an AutoCompleteTextView: it keeps all items it was given and shows those whose
 * text contains what was typed (ignoring case). Rows are the given layout, a TextView.
 */
public class FilterAdapter<T> extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private final int resource;
    private final List<T> all = new ArrayList<>();
    private List<T> shown = new ArrayList<>();

    public FilterAdapter(Context context, int resource, List<T> objects) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        addAll(objects);
    }

    public void clear() {
        all.clear();
        shown = new ArrayList<>();
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null) {
            all.addAll(items);
            // Adding resets shown to all items, which drops any filter in effect until the next
            // filtering.
            shown = new ArrayList<>(all);
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be a TextView or this cast fails; a recycled row is reused as it
        // is.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
        view.setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or empty entry yields "", which every string contains, so all items
                // match. For example, with items Aspirin and Ibuprofen and "PRIN" typed, "prin" is
                // found only in "aspirin".
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                List<T> matches = new ArrayList<>();
                // Iterates over a copy of all, since this runs on a worker thread while addAll or
                // clear may change all on the main thread.
                for (T item : new ArrayList<>(all)) {
                    if (String.valueOf(item).toLowerCase().contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
