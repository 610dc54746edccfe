/*
 * View that inflates a text field and a counter label and enforces an optional character limit on
 * the field. A TextWatcher records the text before each edit. After the edit, it either undoes an
 * over-limit change with a toast or updates the counter. The default limit of 0, or any limit at
 * or below 0, turns both the check and the counter off.
 */
package com.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.siping.TorviTra.R;

public class WordLimitEditText extends View{
    private Context context;
    private EditText editText;
    private TextView textView;
    private int limitNumber = 0;
    public WordLimitEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public WordLimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WordLimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Takes effect on the next edit; the counter is not refreshed here.
     */
    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    /**
     * Returns the field's text with leading and trailing whitespace removed.
     */
    public String getText(){
        return editText.getText().toString().trim();
    }

    public void init(){
        View view = LayoutInflater.from(context).inflate(R.layout.custom_word_limit_edit_text, null);
        editText = (EditText) view.findViewById(R.id.et_custom_word_limit);
        textView = (TextView) view.findViewById(R.id.text_custom_word_limit);
        // The watcher field is initialised before any constructor body runs, so it is ready when
        // init registers it.
        editText.addTextChangedListener(mTextWatcher);
    }
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence previousText;//监听前的文本
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Keeps a copy of the text before each edit so an over-limit change can be undone.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (limitNumber > 0) {
                if (s.toString().length() > limitNumber) {
                    Toast.makeText(context, "字数超过限制", Toast.LENGTH_SHORT).show();
                    // Setting previousText runs this watcher again, and that pass updates the
                    // counter for the restored text. For example, with a limit of 10, pasting up
                    // to 11 characters reverts to the prior text; if that held 10 characters, the
                    // counter shows 10/10.
                    editText.setText(previousText);
                } else {
                    // The counter reads length/limit, for example 7/20.
                    textView.setText(s.toString().length() + "/" + limitNumber);
                }

            }
        }
    };
}
