/*
 * Presents a sheet anchored to the bottom of the screen with three share choices and a close
 * button. Every tap goes to the single onClick, which forwards a share choice to the ShareTo
 * callback set by the caller and dismisses on close. The window width is read from the width
 * field, which only the three-argument constructor sets.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenrozo.siping.TorviTra.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    Context context;
    int width;
    /**
     * This can be called at any time before a tap, because onClick reads the callback when the tap
     * happens. With no callback set, the three share buttons do nothing.
     */
    public void setShareTo(ShareTo shareTo){
        this.shareTo=shareTo;
    }
    public ShareDialog(Context context) {
        super(context);
        this.context=context;
    }

    public ShareDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context=context;
    }
    /**
     * The width is copied unchanged into the window's layout params in onCreate. It can therefore
     * be a pixel size or a LayoutParams constant such as MATCH_PARENT (-1).
     */
    public ShareDialog(Context context,int style,int width) {
        super(context,style);
        this.context=context;
        this.width=width;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which fixes the window features. Requesting a
        // feature after that throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_remind);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Window w = this.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setWindowAnimations(R.style.Animation_Popup);
        // The transparent background removes the default dialog frame, so only the inflated layout
        // is visible.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The attributes are fetched, edited and set back, because the window applies a new width
        // only when setAttributes is called.
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width=width;
        w.setAttributes(lp);
        initView();

    }
    private void initView(){
        findViewById(R.id.share_phone).setOnClickListener(this);
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_sms).setOnClickListener(this);
        findViewById(R.id.share_close).setOnClickListener(this);
    }
    ShareTo shareTo;
    public interface ShareTo{
        public void sharePhone();
        public void shareWechat();
        public void  shareSms();
    }

    @Override
    public void onClick(View v) {
        // The ids that are not handled here never reach this switch, because only the four views
        // registered in initView use this listener.
        switch (v.getId()){
            case R.id.share_phone:
                if(shareTo!=null)
                    shareTo.sharePhone();
               break;
            case R.id.share_wechat:
                if(shareTo!=null)
                    shareTo.shareWechat();
                break;
            case R.id.share_sms:
                if(shareTo!=null)
                    shareTo.shareSms();
                break;
            case R.id.share_close:
                dismiss();
                break;
        }

    }
}
