/*
 * Lets the user choose Alipay or WeChat and pay the amount passed in the "price" extra. The pay
 * button calls getPay, which sends the amount and channel through RechargeUtil.getPingPay. On
 * success, the "charge" string from the reply goes as message 1 to doMessage. doMessage starts
 * com.pingplusplus PaymentActivity for a result. onActivityResult reads "pay_result" and sets
 * result code 30 when the payment succeeded.
 */
package com.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.pingplusplus.android.PaymentActivity;
import com.util.HttpResultProcess;
import com.util.RechargeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面
 */
public class PayActivity extends BaseActivity implements DoHandler, View.OnClickListener {

    TextView topTitle;
    CheckBox payAlipay;
    CheckBox payWechat;
    /**
     * Replaced in onCreate by the "price" extra whenever the activity has an intent;
     * getStringExtra yields null if that extra is missing.
     */
    String money = "5";
    String orderNo;

    /**
     * Puts str into the "price" extra that onCreate reads back as the amount.
     */
    public static void startPayActivity(Context context, String str) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("price", str);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setDoHandler(this);

        Intent intent = getIntent();
        if (intent != null) {
            money = intent.getStringExtra("price");
        }
        initView();
    }

    private void initView() {
        topTitle = (TextView) findViewById(R.id.text_title);
        topTitle.setText("选择支付方式");
        ((Button) findViewById(R.id.image_title_right)).setVisibility(View.GONE);

        // The two checkboxes work as one exclusive choice, kept in step by onClick.
        payAlipay = (CheckBox) findViewById(R.id.pay_alipay);
        payWechat = (CheckBox) findViewById(R.id.pay_wechat);

        findViewById(R.id.pay_alipay_ll).setOnClickListener(this);
        findViewById(R.id.pay_wechat_ll).setOnClickListener(this);
        findViewById(R.id.pay_pay).setOnClickListener(this);
    }

    private void getPay() {
        Map<String, String> map = new HashMap<>();
        map.put("amount", money);//金额
        // Only the Alipay box decides the channel: "wx" is sent whenever it is unchecked, even if
        // neither box is checked.
        map.put("channel", payAlipay.isChecked() ? "alipay" : "wx");//支付方式
        RechargeUtil.getPingPay(getClient(), map, resultProcess);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_alipay_ll:
                // Each row checks its own box and clears the other, so at most one is checked.
                payAlipay.setChecked(true);
                payWechat.setChecked(false);
                break;
            case R.id.pay_wechat_ll:
                payAlipay.setChecked(false);
                payWechat.setChecked(true);
                break;
            case R.id.pay_pay:
                // The loading dialog is dismissed at the start of doMessage for every outcome, or
                // directly in succeed when the reply cannot be parsed.
                showDialog();
                getPay();
                break;
        }
    }

    @Override
    public void doMessage(Message message) {
        dismissAllDialog();
        switch (message.what) {
            case -1:
                showLoginDialog((String) message.obj);
                break;
            case 0:
                ToastUtil.show(this, (String) message.obj);
                break;
            case 1:
                Intent intent = new Intent(this, PaymentActivity.class);
                // The charge JSON string is handed to PaymentActivity under the extra key it
                // reads.
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", (String) message.obj);
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * 处理支付结果
         */
        if (requestCode == REQUEST_CODE_PAYMENT) {
            // Only RESULT_OK is inspected; "pay_result" values other than "success" and "fail"
            // show nothing.
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if (result.equals("success")) {
                    // Result code 30 tells the caller the payment succeeded; this activity stays
                    // open.
                    setResult(30);
                    ToastUtil.show(this, "支付成功！");
                } else if (result.equals("fail")) {
                    ToastUtil.show(this, "支付失败！");
                }
            }
        }
    }

    /**
     * 支付页面的回调处理
     */
    final int REQUEST_CODE_PAYMENT = 100;

    /**
     * Maps failed and error to code 0, succeed to 1 and noLogin to -1 for doMessage.
     */
    HttpResultProcess resultProcess = new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Log(data);
            try {
                JSONObject json = new JSONObject(data);
                // A reply without "charge" throws JSONException, so the catch block only hides the
                // dialog and no message is shown.
                String str = json.getString("charge");
                Message msg = new Message();
                msg.what = 1;
                msg.obj = str;
                handlerMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                dismissAllDialog();
            }
        }

        @Override
        public void error(String error) {
            Message msg = new Message();
            msg.what = 0;
            // The raw error text is shown here as-is.
            msg.obj = error;
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = message;
            handlerMessage(msg);
        }
    };
}
