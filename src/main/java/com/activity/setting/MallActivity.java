/*
 * Shows the page named by the intent's "url" extra in a WebView with JavaScript turned on. It
 * reuses the activity_scientific layout with its own title, hides the right title button and sets
 * the page name ztx_page_mall.
 */
package com.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

/**
 * 商城：在WebView里打开服务器给的商城地址（extra url）
 */
public class MallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scientific);
        WebView webView = (WebView) findViewById(R.id.web_science);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        ((TextView) findViewById(R.id.text_title)).setText("商城");
        findViewById(R.id.image_title_right).setVisibility(View.GONE);
        setPageName("ztx_page_mall");
    }
}
