/*
 * Lists the medicines taken at one moment of a History record. setHistory finds the
 * MedicineHistory entry whose timestamp equals the given date and splits its taking record on
 * commas. Each piece becomes one row, which getView splits into a name and a count.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

import java.util.Date;

import realm.manager.History;
import realm.manager.MedicineHistory;

public class HistoryDetailAdapter extends BaseAdapter {
    Context context ;
    String[] medicines ;

    public HistoryDetailAdapter(Context context) {
        this.context = context;
    }

    public void setHistory(History history ,  Date date ){
        // setHistory does not notify the list itself, so rows change only when the adapter is next
        // attached or refreshed.
        medicines = getData(history, date);
    }

    public String[] getData(History history , Date date ){
        String[] result = null ;
        if( history != null && date != null ){

            for(MedicineHistory h : history.getMedicineItemRealmList()){
                // Matches on exact millisecond equality and stops at the first match. If nothing
                // matches, result stays null and getCount shows zero rows.
                if(h.getDateTime().getTime() == date.getTime()){
                    // For example, "A(2),B(1)" gives the two rows "A(2)" and "B(1)".
                    result = h.getTakingRecord().split(",");
                    break;
                }
            }
        }


        return result ;
    }

    @Override
    public int getCount() {
        if(medicines == null){
            return 0 ;
        }
        return medicines.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; getView reads medicines directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null ){
            convertView = View.inflate(context , R.layout.listview_item_history_detail , null );
        }

        TextView name = (TextView) convertView.findViewById(R.id.medicine_name);
        TextView count =(TextView) convertView.findViewById(R.id.medicine_count);


        // entries look like "name(count)"
        String medicine = medicines[position] ;
        // Entries without both parentheses show as a name without a count.
        if(medicine.contains("(") && medicine.contains(")") ) {
            // For "A(2)" the name is "A" and the count is "2". Text after the first ")" is
            // ignored.
            name.setText(medicine.substring(0, medicine.indexOf("(")));
            count.setText(medicine.substring(medicine.indexOf("(") + 1, medicine.indexOf(")")));
        } else {
            name.setText(medicine);
            count.setText("");
        }

        return convertView;
    }
}
