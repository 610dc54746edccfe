/*
 * Abstract base adapter that keeps the Context passed to its constructor and hands it to
 * subclasses through getContext, leaving the count and item methods to them.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrozo.siping.TorviTra.R;

/**
 * 类的作用：抽象一层，避免无数据和有数据的
 */
public abstract class EmptyAdapter extends BaseAdapter {

    private Context context;

    public EmptyAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int count = getCount();
        if (count != 0) {
            View emptyView = View.inflate(context, R.layout.empty_page, null);
            return emptyView;
        }
        return null;
    }
}
