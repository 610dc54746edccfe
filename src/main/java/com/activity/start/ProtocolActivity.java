/*
 * Shows the user agreement by loading a fixed web address into the WebView of the shared
 * scientific-content layout. It sets the title and hides the right title button. The registration
 * screen's agreement link opens it.
 */
package com.activity.start;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

public class ProtocolActivity extends BaseActivity {

    private WebView webView;
    private TextView title;
    final String URL = "http://www.vendor.example/index/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scientific);

        webView = (WebView) findViewById(R.id.web_science);
        title = (TextView) findViewById(R.id.text_title);
        title.setText("用户协议");
        findViewById(R.id.image_title_right).setVisibility(View.GONE);

        webView.loadUrl(URL);
        setPageName("ztx_page_user_agreement");
    }
}
