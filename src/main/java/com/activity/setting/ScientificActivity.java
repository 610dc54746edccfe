/*
 * Loads a fixed web page into a WebView with JavaScript turned on, then sets the title bar text,
 * hides the title bar's right-hand view and registers the page name.
 */
package com.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

public class ScientificActivity extends BaseActivity {

	 TextView title;
	    private WebView webView;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_scientific);
	        
	        webView = (WebView) findViewById(R.id.web_science);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.loadUrl("http://www.medguide.example/index/science");
	        
	    	title=(TextView)findViewById(R.id.text_title);
	    	title.setText("科学用药的重要性");
	    	   findViewById(R.id.image_title_right).setVisibility(View.GONE);
			setPageName("ztx_page_medicate_important");
	    }

    public void initView()
    {

    }
}
