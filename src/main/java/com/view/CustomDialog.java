/*
 * Builds a reminder dialog from a fixed layout. A Builder collects a name, a time, a list, and up
 * to two button labels with listeners. create() then inflates the layout, fills it, and returns
 * the dialog without showing it. A button is hidden when its text is null, and gets no click
 * handler when its listener is null.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.RemindDialogAdapter;
import com.fenrozo.siping.TorviTra.R;

import java.util.List;

public class CustomDialog extends Dialog {

	/**
	 * The theme resource goes straight to Dialog; create() uses R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private Context context;
		private String name;
		private String time;
		private List list;
		private String leftButtonText;
		private String rightButtonText;
		private View contentView;
		private DialogInterface.OnClickListener leftButtonClickListener;
		private DialogInterface.OnClickListener rightButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Resolves a string resource id through the builder's context.
		 */
		public Builder setName(int name) {
			this.name = (String) context.getText(name);
			return this;
		}

		public Builder setTime(String time) {
			this.time = time;
			return this;
		}

		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}

		/**
		 * Raw list handed to RemindDialogAdapter in create(). If it stays null, the list view gets
		 * no adapter.
		 */
		public Builder setList(List list) {
			this.list = list;
			return this;
		}

		/**
		 * Set the left button text and its listener
		 *
		 * @param text
		 * @param listener
		 */
		public Builder setLeftButton(
				String text,
				DialogInterface.OnClickListener listener) {
			leftButtonText = text;
			leftButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the right button text and its listener
		 *
		 * @param text
		 * @param listener
		 */
		public Builder setRightButton(
				String text,
				DialogInterface.OnClickListener listener) {
			rightButtonText = text;
			rightButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_remind, null);
			// The inflated layout is attached at full width and wrapped height, and its child
			// views are filled after that.
			dialog.addContentView(layout, new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.text_custom_dialog_time)).setText("时间：" + time);
			// set the confirm button
			if (leftButtonText != null) {
				((Button) layout.findViewById(R.id.btn_custom_dialog_ensure))
						.setText(leftButtonText);
				// The left button reports BUTTON_POSITIVE and passes the dialog itself, so the
				// listener can dismiss it. The dialog does not close on its own.
				if (leftButtonClickListener != null) {
					((Button) layout.findViewById(R.id.btn_custom_dialog_ensure))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									leftButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.btn_custom_dialog_ensure).setVisibility(
						View.GONE);
			}
			// set the share button
			if (rightButtonText != null) {
				((Button) layout.findViewById(R.id.btn_custom_dialog_share)).setText(rightButtonText);
				// The right button reports BUTTON_NEGATIVE to its listener, mirroring the left
				// one.
				if (rightButtonClickListener != null) {
					((Button) layout.findViewById(R.id.btn_custom_dialog_share))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									rightButtonClickListener
											.onClick(dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no share button just set the visibility to GONE
				layout.findViewById(R.id.btn_custom_dialog_share).setVisibility(
						View.GONE);
			}
			// Logs the list size, then binds the list. This adapter is the only place the name is
			// used.
			if(list != null)
			{
				Log.i("result","---------"+list.size());
				((ListView) layout.findViewById(R.id.lv_custom_dialog)).setAdapter(new RemindDialogAdapter(context,list,name));
			}
			// The caller must call show() on the returned dialog.
			return dialog;
		}
	}

}
