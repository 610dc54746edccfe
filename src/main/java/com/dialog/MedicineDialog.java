/*
 * Shows one medicine's remarks text in a dialog whose only control is a confirm button that closes
 * it.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

import realm.manager.Medicine;

/**
 * 说明: 药品备注弹出框
 */
public class MedicineDialog extends Dialog {
    Medicine medicine;

    /**
     * Only this constructor stores the medicine whose remarks onCreate displays, and it applies a
     * fixed theme instead of taking one from the caller.
     */
    public MedicineDialog(Context context, Medicine medicine) {
        super(context, R.style.Translucent_HALF);
        this.medicine = medicine;
    }

    public MedicineDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MedicineDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medicine_remarks);
        TextView remarks = (TextView) findViewById(R.id.medicine_remarks);
        // The remarks are read once, when the dialog is first created, so later edits to the
        // medicine do not show while it stays open.
        remarks.setText(medicine.getRemarks());
        TextView ok = (TextView) findViewById(R.id.medicine_sure);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
