/*
 * Builds its whole layout in code in the constructor: a vertical white panel with a bold title, a
 * message, and a row holding the negative then the positive button. The title and buttons start
 * hidden and appear when setTitle, setNegative or setPositive is called. Each of these returns the
 * dialog, so calls can be chained, and the message is always visible. Button clicks go through
 * bind, which dismisses the dialog before calling the listener.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alert with an optional title, a message and up to two buttons, set in a chain. A button closes
 * the dialog and then calls its listener, if it has one.
 */
public class CustomAlertDialog extends Dialog {

    public interface OnClickListener {
        void onClick(View v);
    }

    private TextView title;
    private TextView message;
    private Button positive;
    private Button negative;

    public CustomAlertDialog(Context context) {
        super(context);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, e.g. 32 at density 2.0; the bottom padding is half that.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);
        title = text(root, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        message = text(root, 16);
        message.setVisibility(View.VISIBLE);
        LinearLayout buttons = new LinearLayout(context);
        negative = button(buttons);
        positive = button(buttons);
        root.addView(buttons);
        setContentView(root);
    }

    private TextView text(LinearLayout root, int size) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.BLACK);
        view.setTextSize(size);
        // The bottom gap equals the text size number, read as pixels: 18 under the title, 16 under
        // the message.
        view.setPadding(0, 0, 0, size);
        view.setVisibility(View.GONE);
        root.addView(view);
        return view;
    }

    private Button button(LinearLayout buttons) {
        Button button = new Button(getContext());
        button.setVisibility(View.GONE);
        // Width 0 with weight 1 makes the visible buttons share the row equally; a hidden button
        // is GONE and takes no space.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public CustomAlertDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public CustomAlertDialog setPositive(String text, OnClickListener listener) {
        bind(positive, text, listener);
        return this;
    }

    public CustomAlertDialog setNegative(String text, OnClickListener listener) {
        bind(negative, text, listener);
        return this;
    }

    public void setCancel(boolean cancel) {
        setCancelable(cancel);
    }

    private void bind(Button button, String text, final OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so a listener that opens another dialog or finishes the
                // activity runs after this one is closed.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
