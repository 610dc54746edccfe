/*
 * Lists recharge amounts and starts a payment for the one tapped. onResume loads the price list
 * through RechargeUtil. A tap requests a charge for that row's price, the returned charge is
 * handed to PaymentActivity, and its result is reported with a toast. Both HTTP callbacks pass
 * their outcome to doMessage as a Message whose what code picks the action: -1 shows a login
 * prompt, 0 an error toast, 1 fills the price list, 2 opens the payment screen. doMessage closes
 * the loading dialog before acting.
 */
package com.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.ChooseMoneyAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrozo.siping.TorviTra.R;
import com.model.MoneyModel;
import com.pingplusplus.android.PaymentActivity;
import com.util.HttpResultProcess;
import com.util.RechargeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseMoneyActivity extends BaseActivity implements DoHandler, AdapterView.OnItemClickListener
{

    ListView listView;
    ChooseMoneyAdapter adapter;
    
    /**
     * Request code that ties the payment screen's result back to onActivityResult.
     */
    final int REQUEST_CODE_PAYMENT = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_money);
        initView();
        setPageName("ztx_page_choose_money");
        setDoHandler(this);
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Reloads the prices each time the screen comes to the front, including after the payment
	    // screen closes.
	    getList();
	}

    private void initView()
    {
        listView = (ListView)findViewById(R.id.choose_money_listView);
        adapter = new ChooseMoneyAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ((TextView)findViewById(R.id.text_title)).setText("选择充值数量");
        ((Button)findViewById(R.id.image_title_right)).setVisibility(View.GONE);
    }

    public void getList()
    {
        // The loading dialog opened here is closed by doMessage on success, or directly by the
        // other callbacks.
        showDialog();
        Map<String, String> input = new HashMap<>();
        RechargeUtil.getPriceList(getClient(), input, httpResultProcess);
    }

    HttpResultProcess httpResultProcess = new HttpResultProcess()
    {

        // Parses the price list and hands it over as message 1; the other callbacks only close the
        // loading dialog, so a failed load leaves the list empty.
        @Override
        public void succeed(String status, String result)
        {
            Log(result);
            Gson gson = new Gson();
            // Gson parses the whole reply body into one MoneyModel, which the adapter then takes
            // as its price list.
            Type type = new TypeToken<MoneyModel>(){}.getType();
            MoneyModel tmp = gson.fromJson(result, type);
            Message m = new Message();
            m.what = 1;
            m.obj = tmp;
            handlerMessage(m);
        }

        @Override
        public void noLogin(String status)
        {
            dismissAllDialog();
        }

        @Override
        public void failed(String error)
        {
            dismissAllDialog();
        }

        @Override
        public void error(String status)
        {
            dismissAllDialog();
        }
        
    };
    
    private void getPay(String money)
    {
        Map<String, String> input = new HashMap<>();
        // The amount is the tapped row's price string, passed as is, and the channel is fixed to
        // "wx".
        input.put("amount", money);
        input.put("channel", "wx");
        RechargeUtil.getPingPay(getClient(), input, resultProcess);
    }
    
    HttpResultProcess resultProcess = new HttpResultProcess()
    {

        @Override
        public void succeed(String status, String result)
        {
		    Log(result);
		    try
		    {
		        JSONObject jsonObject = new JSONObject(result);
		        // The "charge" field goes to the payment screen as message 2; a reply without it
		        // prints a stack trace and closes the loading dialog.
		        String charge = jsonObject.getString("charge");
		        Message m = new Message();
		        m.what = 2;
		        m.obj = charge;
		        handlerMessage(m);
		    }
		    catch (JSONException e)
		    {
		        e.printStackTrace();
		        dismissAllDialog();
		    }
        }

        @Override
        public void noLogin(String status)
        {
		    // Login, failure and error outcomes carry the status or error text to doMessage, which
		    // shows a login dialog or a toast with it.
		    Message m = new Message();
		    m.what = -1;
		    m.obj = status;
		    handlerMessage(m);
        }

        @Override
        public void failed(String error)
        {
		    Message m = new Message();
		    m.what = 0;
		    m.obj = error;
		    handlerMessage(m);
        }

        @Override
        public void error(String status)
        {
		    Message m = new Message();
		    m.what = 0;
		    m.obj = status;
		    handlerMessage(m);
        }
        
    };
    
    @Override
    public void doMessage(Message message)
    {
        dismissAllDialog();
        switch (message.what)
        {
        case -1:
            showLoginDialog((String)message.obj);
            break;
        case 0:
            ToastUtil.show(this, (String)message.obj);
            break;
        case 1:
            MoneyModel moneyModel = (MoneyModel)message.obj;
            adapter.setPriceList(moneyModel);
            break;
        case 2:
            Intent intent = new Intent(this, PaymentActivity.class);
            // The charge JSON string goes to PaymentActivity under the extra key it reads, and the
            // outcome comes back under REQUEST_CODE_PAYMENT.
            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", (String)message.obj);
            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(adapter != null)
        {
            // The tapped row's MoneyModel.Price supplies the amount through getPrice, and the
            // dialog stays open until a reply is handled.
            MoneyModel.Price price = adapter.getItem(position);
            showDialog();
            getPay(price.getPrice());
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_PAYMENT){
            if(resultCode == Activity.RESULT_OK){
                // On RESULT_OK the outcome is read from the "pay_result" extra. Result strings
                // other than "success" and "fail", and any non-OK result code, show nothing.
                String result = data.getExtras().getString("pay_result");
                /*
                 *  处理返回值
                 * "success" - 支付成功
                 * "fail"    - 失败
                 */
                if(result.equals("success")){
                    // Sets result code 30 for whoever started this screen with a request code; the
                    // screen itself stays open.
                    setResult(30);
                    ToastUtil.show(this, "支付成功！");
                }
                else if(result.equals("fail")){
                    ToastUtil.show(this, "支付失败！");
                }
             }
         }
        
        // When a screen started with request code 25 returns result 30, this screen closes too.
        if(requestCode == 25)
        {
            switch (resultCode)
            {
            case 30:
                finish();
                break;
            default:
                break;
            }
        }
}
}
