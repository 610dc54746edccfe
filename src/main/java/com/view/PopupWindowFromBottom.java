/*
 * Full-width popup with a translucent dark background and the PopupAnimation style, built around a
 * content view supplied by the caller. A touch listener on that view closes the popup when a
 * finger is lifted above the view's picker_complete child.
 */
package com.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenrozo.siping.TorviTra.R;

public class PopupWindowFromBottom extends PopupWindow {


	public PopupWindowFromBottom(final Context context, final View view) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		ColorDrawable dw = new ColorDrawable(0xb0000000);// 半透明黑
		setBackgroundDrawable(dw);

		// dismiss when touched above the picker_complete view
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The threshold is the top of picker_complete, or 200dp when the view has no such
				// child. The y value is in the content view's own coordinates.
				View innerView = view.findViewById(R.id.picker_complete);
				int height = dip2px(context, 200);
				if (innerView != null) {
					height = innerView.getTop();
				}
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the content view, including touches below
				// the threshold.
				return true;
			}
		});

	}

	/**
	 * Converts dp to pixels with rounding. For example, 200dp at density 1.5 gives 300.5, which is
	 * cast to 300.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
