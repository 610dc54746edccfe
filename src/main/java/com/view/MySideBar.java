package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.util.ListContactsUtil;

/**
 * The letters of the patient list's sections (ListContactsUtil.AbcList) down the side; the
 * section the list has scrolled to is drawn in blue.
 */
public class MySideBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int chosen = -1;
    private OnTouchingLetterChangedListener listener;

    /** Told the section under the finger while the side bar is touched. */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(int section);
    }

    public MySideBar(Context context) {
        this(context, null);
    }

    public MySideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Marks the section the list shows at its top; -1 marks none. */
    public void setColorWhenListViewScrolling(int section) {
        chosen = section;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = ListContactsUtil.AbcList.size();
        int section = (int) (event.getY() / getHeight() * n);
        if (n > 0 && section >= 0 && section < n && section != chosen) {
            setColorWhenListViewScrolling(section);
            if (listener != null) {
                listener.onTouchingLetterChanged(section);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = ListContactsUtil.AbcList.size();
        if (n == 0) {
            return;
        }
        float row = getHeight() / (float) n;
        paint.setTextSize(Math.min(row * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < n; i++) {
            paint.setColor(i == chosen ? Color.rgb(39, 142, 255) : Color.DKGRAY);
            canvas.drawText(ListContactsUtil.AbcList.get(i), getWidth() / 2f, row * i + row * 0.8f, paint);
        }
    }
}
