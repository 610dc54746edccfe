/*
 * Builds an upgrade prompt on a CustomAlertDialog whose positive button calls onGrade. The flag
 * decides only what the cancel button does. For MUST_GRADE, touches outside the dialog are also
 * ignored and cancel calls onFinish, while every other flag gets a cancel button with no callback.
 */
package com.dialog;

import android.content.Context;
import android.view.View;

public class UpdateDialog {

    /**
     * 普通更新（非强制更新）
     */
    public static final int NORMAL = 0;
    /**
     * 强制更新
     */
    public static final int MUST_GRADE = 1;

    private CustomAlertDialog dialog;
    String message="检测到App版本低于线上版本，是否立即升级？";

    /**
     * Each call creates a new dialog and overwrites the stored one. The update callback may be
     * null, in which case both buttons skip their calls.
     */
    public  CustomAlertDialog getDialog(Context context, int flag, final OnUpdateApp update){
        dialog = new CustomAlertDialog(context);
        dialog.setTitle("更新提示");
        dialog.setMessage(message);
        dialog.setCancel(false);
        dialog.setPositive("升级", new CustomAlertDialog.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(update!=null){
                    update.onGrade();
                }
            }
        });
        switch (flag) {
            case NORMAL:
                dialog.setNegative("取消", null);
                break;
            case MUST_GRADE:
                dialog.setCanceledOnTouchOutside(false);
                // In a forced update, refusing is reported through onFinish, so the caller decides
                // what declining means.
                dialog.setNegative("取消", new CustomAlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(update!=null){
                            update.onFinish();
                        }
                    }
                });
                break;
            // Any flag other than 0 or 1 falls here and behaves exactly like NORMAL.
            default:
                dialog.setNegative("取消", null);
                break;
        }
        return dialog;
    }
    public interface OnUpdateApp{
        public void onGrade();
        public void onFinish();
    }
}
