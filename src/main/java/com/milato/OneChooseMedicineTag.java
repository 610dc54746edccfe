/*
 * Binds one medicine row's name, count-with-unit and remarks views in initView, then fills them;
 * empty remarks become a placeholder label.
 */
package com.milato;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class OneChooseMedicineTag {
    TextView name;
    TextView countUnit;
    TextView remarks;

    /**
     * Note that remarks and countUnit bind to ids named "marks" and "count".
     */
    public void initView(View view){
        name = (TextView) view.findViewById(R.id.one_medicine_name);
        remarks = (TextView) view.findViewById(R.id.one_medicine_marks);
        countUnit = (TextView) view.findViewById(R.id.one_medicine_count);
    }

    public void setName(String medicineName){
        this.name.setText(medicineName);
    }

    public void setRemarks(String remarks){
        // Null or empty remarks show the fixed placeholder so the line is never blank.
        if(TextUtils.isEmpty(remarks)){
            this.remarks.setText("(无禁忌)");
        }else{
            this.remarks.setText(remarks);
        }
    }

    /**
     * The text is shown as given, so callers join count and unit first.
     */
    public void setCountUnit(String countUnit){
        this.countUnit.setText(countUnit);
    }

}
