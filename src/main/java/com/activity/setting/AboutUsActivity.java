/*
 * Shows the about screen. It fills the version label with "Version " plus the name
 * MainUtil.getAppVersionName returns for this context, sets the title bar text, hides the title
 * bar's right-hand view and registers the page name with BaseActivity.
 */
package com.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.util.MainUtil;
import com.torvitra.BaseActivity;

/** 
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity
{
    private TextView version;
    TextView title;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        
        version = (TextView) findViewById(R.id.text_about_us_version);
        version.setText("Version " + MainUtil.getAppVersionName(this));
       
        title = (TextView)findViewById(R.id.text_title);
        title.setText("关于我们");
        findViewById(R.id.image_title_right).setVisibility(View.GONE);
        setPageName("ztx_page_about_us");
    }

}
