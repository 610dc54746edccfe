/*
 * Settings tab that shows two toggles and the chosen bell name, and opens related screens. The
 * toggles and the bell index are read from the "settings" preferences in onResume and written back
 * in onPause, so the values are stored each time the tab leaves the front. onClick routes taps to
 * the bell choice, the guide, about, recharge, the science page, a text share through the WeChat
 * SDK, and a shop page. For the shop page the URL is fetched first, then delivered to handler,
 * which opens MallActivity.
 */
package com.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.AsyncHttpClient;
import com.net.NetworkManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.util.HttpResultProcess;
import com.util.ToastUtil;
import com.view.togglebutton.zcw.togglebutton.ToggleButton;
import com.torvitra.BaseFragment;
import com.torvitra.Settings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 *
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    ToggleButton forget, privacy;
    LinearLayout bell;
    TextView scientific, newbie, aboutUs, wechat;
    TextView ring;
	ImageView zMall;
    SharedPreferences sharedPreferences;
    /**
     * Bell position shared with BellChooseActivity through the "bell" preference key; read falls
     * back to 2 when the key is unset.
     */
    int index = 0;

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ztx_page_more");
        initDialog();
        read();
    }

    /**
     * 读取数据
     */
    public void read() {
        /**
         * 忘带药是否响
         */
        forget.setToggle(sharedPreferences.getBoolean("forget", false));

        /**
         * 隐私权是否开启
         */
        privacy.setToggle(sharedPreferences.getBoolean("privacy", false));

        /**
         * 铃声
         */
        index = sharedPreferences.getInt("bell", 2);
        // The stored value is used directly as an index into Settings.BELL_NAME, so it has to be a
        // valid position in that array.
        ring.setText(Settings.BELL_NAME[index]);
    }

    private void initView(View contentView) {
        // Sets the preferences handle and view fields during onCreateView, before onResume first
        // calls read.
        sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        forget = (ToggleButton) contentView.findViewById(R.id.setting_forget);
        privacy = (ToggleButton) contentView.findViewById(R.id.setting_privacy);
        bell = (LinearLayout) contentView.findViewById(R.id.setting_bell);
        bell.setOnClickListener(this);
        ring =(TextView)contentView.findViewById(R.id.setting_ring);
        scientific = (TextView) contentView.findViewById(R.id.setting_scientific);
        scientific.setOnClickListener(this);
        newbie = (TextView) contentView.findViewById(R.id.setting_newbie);
        newbie.setOnClickListener(this);
        aboutUs = (TextView) contentView.findViewById(R.id.setting_aboutUs);
        aboutUs.setOnClickListener(this);

        zMall = (ImageView) contentView.findViewById(R.id.setting_mall);
        zMall.setOnClickListener(this);

        initDialog();

        wechat = (TextView) contentView.findViewById(R.id.setting_wechat);
        wechat.setOnClickListener(this);
        /**
         * 充值
         */
        contentView.findViewById(R.id.setting_recharge).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ztx_page_more");
        // Writes back the toggles and the current index on every pause, so values loaded by read
        // are stored again even when unchanged.
        save();
    }
    
    public void getShopUrl() {
        // Makes a new AsyncHttpClient for each request. Success and failure post to handler.
        // error, noLogin and a reply without "shopUrl" only close the dialog.
        NetworkManager.getShopUrl(new AsyncHttpClient(), new HashMap<String, String>(), new HttpResultProcess() {
            @Override
            public void failed(String message) {
                Message m = new Message();
                m.what = 0;
                m.obj = message;
                handler.sendMessage(m);
            }

            @Override
            public void succeed(String status, String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String shopUrl = jsonObject.getString("shopUrl");
                    Message m = new Message();
                    m.what = 1;
                    m.obj = shopUrl;
                    handler.sendMessage(m);

                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissAllDialog();
                }
            }

            @Override
            public void error(String message) {
                dismissAllDialog();
            }

            @Override
            public void noLogin(String message) {
                dismissAllDialog();
            }
        });

    }

    /**
     * 保存数据
     */
    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("forget", forget.isToggleOn());
        editor.putBoolean("privacy", privacy.isToggleOn());
        editor.putInt("bell", index);
        editor.commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_bell:
                //闹钟选择
                Intent intent = new Intent();
                // Passes the current index as the "index" extra and waits for a result under
                // RequestCode.BELL.
                intent.putExtra("index", index);
                intent.setClass(getActivity(), BellChooseActivity.class);
                startActivityForResult(intent, RequestCode.BELL);
                break;
            case R.id.setting_scientific:
                //科学用药的重要性
                startActivity(new Intent(getActivity(), ScientificActivity.class));
                break;
            case R.id.setting_newbie:
                startActivity(new Intent(getActivity(), NewbieActivity.class));
                break;
            case R.id.setting_aboutUs:
                //关于我们
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case R.id.setting_wechat:
                shareWechat();
                break;
            case R.id.setting_recharge:
                startActivity(new Intent(getActivity(), ChooseMoneyActivity.class));
                break;
            case R.id.setting_mall:
                // The dialog is closed in handler when the shop URL reply arrives, or by the other
                // callbacks.
                showDialog();

        		getShopUrl();
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.BELL && resultCode == ResultCode.OK && data != null) {
            // A returned "bell" extra replaces the index, with 0 when the extra is missing. save
            // writes the new value on the next pause.
            index = data.getIntExtra("bell", 0);
            ring.setText(Settings.BELLS[index]);
        }
    }

    public void shareWechat() {
    	showDialog();
    	// The SDK object is created and registered on the first share only, and reused for later
    	// shares.
    	if(iwxapi == null) {
    		
    		regToWx();
    	}
        String text = "日常的忙碌令您经常会为忘记何时,多少剂量服用药物而头痛,然而你却不知道这样不仅仅只是会让病"
                + "\"好的慢\",很多时候其实会损害到您的健康.我正在使用Z提醒,4种服药方式供您选择,简单易操作,帮助你和你的家人"
                + "科学的按时按量服药.";
        shareText(text);
    }
    
    private IWXAPI iwxapi;
    
    private void regToWx() {
		
		iwxapi = WXAPIFactory.createWXAPI(getActivity(), APP_ID, true);
		iwxapi.registerApp(APP_ID);	
	}
    
    /**
     * 分享纯文本
     */
    public void shareText(String text) {
    	WXTextObject textObject = new WXTextObject();
    	textObject.text = text; 

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction string attached to this
		// request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// WXSceneSession sends the text to a chat rather than to the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		iwxapi.sendReq(req);
		// Closes the dialog opened in shareWechat as soon as the request is handed to the SDK,
		// without waiting for a reply.
		dismissAllDialog();
    }
    
    /**
     * Receives the outcome of getShopUrl and closes the dialog first in every case. A what of 0
     * shows the message as a toast. A what of 1 opens MallActivity with the URL as the "url"
     * extra.
     */
    Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        	dismissAllDialog();
			switch (msg.what) {
			case 0:
				ToastUtil.show(getActivity(), (String) msg.obj);

				break;
			case 1:
				
				Intent intent = new Intent(getActivity(), MallActivity.class);
				intent.putExtra("url", (String) msg.obj);
				startActivity(intent);
				break;

			default:
				break;
			}

        }
    };


}
