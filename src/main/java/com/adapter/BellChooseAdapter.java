/*
 * Lists the bell choices from Settings, one row per entry of BELLS, each showing the name at the
 * same index of BELL_NAME. Only the row at currentId is checked. BELL_NAME must be at least as
 * long as BELLS.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.torvitra.Settings;

public class BellChooseAdapter extends BaseAdapter {

    Context context;

    /**
     * Row position of the checked bell; -1 checks no row. setCurrentId does not redraw, so the
     * list must be refreshed for a change to show.
     */
    int currentId = -1;

    public BellChooseAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    @Override
    public int getCount() {
        return Settings.BELLS.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewTag viewTag;

        if (view == null) {
            view = View.inflate(context, R.layout.listview_item_bell_choose, null);
            viewTag = new ViewTag();
            viewTag.initView(view);
            view.setTag(viewTag);
        } else {
            viewTag = (ViewTag) view.getTag();
        }

        // Every bind sets the box, so a recycled row does not keep the checked state of the
        // position it showed before.
        viewTag.setCheckBox(currentId == position ? true : false);
        viewTag.setName(Settings.BELL_NAME[position]);
        return view;
    }

    class ViewTag {
        TextView name;
        CheckBox checkBox;

        public void initView(View view) {
            name = (TextView) view.findViewById(R.id.choose_bell_name);
            checkBox = (CheckBox) view.findViewById(R.id.choose_bell_checkBox);
        }

        public void setName(String str) {
            name.setText(str);
        }

        public void setCheckBox(boolean isCheck) {
            checkBox.setChecked(isCheck);
        }
    }
}
