/*
 * Shows each item of a list as a plain black TextView made in code, one per row, with the item's
 * String.valueOf text.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the reminder dialog's list: each item as text.
 */
public class RemindDialogAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as given and may be null, in which case getCount reports 0 and no rows are asked for.
     */
    private final List list;

    public RemindDialogAdapter(Context context, List list, String tag) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
        view.setTextColor(Color.BLACK);
        // setPadding takes pixels, so these gaps do not scale with screen density.
        view.setPadding(16, 12, 16, 12);
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
