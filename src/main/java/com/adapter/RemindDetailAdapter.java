/*
 * Lists a reminder's medicines and pairs each Medicine by position with a dose string from a
 * parallel counts list. getView reuses row views through a ViewHolder kept in each view's tag,
 * then fills in the name, the dose with its unit, and the remark. A list whose first element is
 * null is treated as empty.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

import java.util.List;

import realm.manager.Medicine;

public class RemindDetailAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private Context mContext;

    private List<Medicine> list;

    /**
     * Indexed in step with list, so it needs an entry for every position the adapter shows.
     */
    private List<String> counts;

    public RemindDetailAdapter(Context context, List<Medicine> list,
                               List<String> counts) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.list = list;
        this.counts = counts;
    }

    @Override
    public int getCount() {
        // A null first element makes the whole adapter report no rows, even when later entries are
        // present.
        if (list == null || list.isEmpty() || list.get(0) == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public Medicine getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Child views are looked up only on fresh inflation; recycled views already carry their
        // holder, which is read back from the tag just below.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_remind_detail, null);
            holder.name = (TextView) view.findViewById(R.id.text_item_remind_detail_medicine);
            holder.remark = (TextView) view.findViewById(R.id.text_item_remind_detail_remark);
            holder.count = (TextView) view.findViewById(R.id.text_item_remind_detail_count);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();
        Medicine medicine = list.get(position);
        // A null medicine leaves whatever text the recycled row already showed.
        if (medicine != null) {
            holder.name.setText(medicine.getName());
            // The dose is the count string followed directly by the unit, so "2" and "pill" become
            // "2pill".
            holder.count.setText(counts.get(position) + medicine.getUnit());
            // Null and empty remarks both clear the remark field.
            if (medicine.getRemarks() == null || medicine.getRemarks().equals("")) {
                holder.remark.setText("");
            } else {
                holder.remark.setText("" + medicine.getRemarks());
            }
        }
        return view;
    }

    class ViewHolder {
        TextView name;

        TextView count;

        TextView remark;
    }
}
