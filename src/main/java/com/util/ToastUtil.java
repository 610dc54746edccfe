/*
 * Shows short toasts centred on screen with a custom background. One static Toast is shared across
 * calls, so a new message replaces the text of the one before.
 */
package com.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrozo.siping.TorviTra.R;

public class ToastUtil {
	static Toast toast;
	final int DURATION = 3000;
	public static void show(Context context,String content){
        if (content == null || content.length() == 0) {
			return;
		} 
		// The first call creates the shared toast with the context it is given. Later calls only
		// swap the text and reset the duration.
		if (toast == null) {
			toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		}else {
			toast.setText(content);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		toastLayout.setBackgroundResource(R.drawable.bg_toast);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
