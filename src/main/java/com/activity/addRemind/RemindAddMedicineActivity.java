/*
 * Lets the user pick a medicine and enter a dose, then returns the medicine name and an integer
 * count to the caller as the activity result. When the caller sets isChange, the form opens
 * prefilled from the intent's name and count and shows a delete button. Save validates in a fixed
 * order and returns CHANGE or OK. Delete returns DELETE after confirmation, and back returns
 * CANCEL. The chosen Medicine comes from a Realm lookup by name, both at prefill time and after
 * the chooser activity returns.
 */
package com.activity.addRemind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;

import io.realm.Realm;

import realm.manager.Medicine;

public class RemindAddMedicineActivity extends BaseActivity implements View.OnClickListener{
    TextView title;
    Button save, delete;
    TextView name;
    EditText changeCount;
    TextView unit;
    LinearLayout chooseMedicine;
    Realm realm;
    Medicine medicine;
    /**
     * Names already on the reminder, from the haveMedicine extra. They are used to reject picking
     * one twice.
     */
    String[] medicines;
    /**
     * Set only from the isChange extra. It decides whether save returns CHANGE or OK.
     */
    boolean isChange = false;

    /**
     * This reads views and realm, so it must run after initView, which is the order onCreate
     * keeps.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            medicines = intent.getStringArrayExtra("haveMedicine");
            if (intent.getBooleanExtra("isChange", false)) {
                isChange = true;
                title.setText("修改药品");
                delete.setVisibility(View.VISIBLE);
                // A missing count extra falls back to 1, and the int is shown as text.
                changeCount.setText(intent.getIntExtra("count", 1)+"");
                String name = intent.getStringExtra("name");
                realm.beginTransaction();
                // findFirst takes the first Medicine whose name equals the passed name exactly.
                medicine = realm.where(Medicine.class).equalTo("name",name).findFirst();
                this.name.setText(name);
                unit.setText("(单位"+medicine.getUnit()+")");
                realm.commitTransaction();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_add_medicine);
        initView();
        initData();
        this.setPageName("ztx_page_remind_add_medicine");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }



    public void initView() {
        save = (Button) findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");
        title = (TextView) findViewById(R.id.text_title);
        title.setText("添加药品");
        name = (TextView) findViewById(R.id.remind_add_medicine_name);
        unit = (TextView) findViewById(R.id.remind_add_medicine_unit);
        chooseMedicine = (LinearLayout) findViewById(R.id.remind_add_medicine_choose);
        chooseMedicine.setOnClickListener(this);
        changeCount = (EditText) findViewById(R.id.remind_add_medicine_count);
        changeCount.setOnClickListener(this);
        delete = (Button) findViewById(R.id.remind_add_medicine_delete);
        delete.setOnClickListener(this);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch(view.getId()){
            case R.id.image_title_right:
                // The checks run in this order, so checkedMedicine always sees a non-null
                // medicine. Whitespace-only input counts as empty.
                if(medicine == null){
                    ToastUtil.show(this,"请选择药品");
                }else if(changeCount.getText().toString().trim().equals("")){
                    ToastUtil.show(this,"请输入用量");
                }else if(checkedMedicine()){
                    ToastUtil.show(this,"请不要选择已经添加的药品");
                }else{
                    intent.putExtra("name",medicine.getName());
                    // The trimmed text must parse as an int. For example, "2" returns count 2,
                    // while "abc" or "99999999999" throws. The toast then shows, and break keeps
                    // the activity open with no result set.
                    try {
                        intent.putExtra("count",
                                Integer.parseInt(changeCount.getText().toString().trim()));
                    }catch(Exception e){
                        ToastUtil.show(this,"请输入合法数字");
                        break;
                    }
                    if(isChange) {
                        setResult(ResultCode.CHANGE, intent);
                    }else {
                        setResult(ResultCode.OK, intent);
                    }
                    finish();
                }
                break;
            case R.id.remind_add_medicine_choose:
                intent.setClass(this,RemindChooseMedicineActivity.class);
                // The current name is passed on to the chooser when one is already picked.
                if(medicine != null){
                    intent.putExtra("name",medicine.getName());
                }
                // onActivityResult matches on this same constant, so the two must stay in step.
                startActivityForResult(intent,RequestCode.CHOOSE_MEDICINE);
                break;
            case R.id.remind_add_medicine_delete:
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
                customAlertDialog.setPositive("确定", new CustomAlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // DELETE is returned without data, so the caller has only the result code
                        // to act on.
                        RemindAddMedicineActivity.this.setResult(ResultCode.DELETE);
                        RemindAddMedicineActivity.this.finish();
                    }
                }).setNegative("取消",null).setMessage("是否删除已添加药品").show();

                break;
            default:
                break;
        }
    }

    /**
     * Compares names exactly, including case. It relies on medicine being non-null, which the save
     * branch guarantees.
     */
    public boolean checkedMedicine(){
        if(medicines != null && medicines.length != 0) {
            for (String name : medicines) {
                if (name.equals(medicine.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so CANCEL reaches the caller.
        setResult(ResultCode.CANCEL);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case RequestCode.CHOOSE_MEDICINE:
                processMedicine(resultCode,data);
                break;
            default:
                break;
        }
    }


    private void processMedicine(int resultCode, Intent data) {
        switch(resultCode){
            // Only an OK result with data updates the chosen medicine.
            case ResultCode.OK:
                if(data != null){
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    medicine = realm.where(Medicine.class).equalTo("name",name).findFirst();
                    this.name.setText(name);
                    unit.setText("(单位"+medicine.getUnit()+")");
                    realm.commitTransaction();

                }
                break;
            default:
                break;
        }
    }
}
