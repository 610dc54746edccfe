/*
 * Splits its height into equal rows, one per letter, and maps the touch's y to a row; chosen holds
 * the highlighted row and goes back to -1 when the touch ends or new letters are set. A touch
 * reports onLetterTouching(true) on down, onLetterChanged each time the row changes, and
 * onLetterTouching(false) on up or cancel.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Letters down the side of the contact list. Touching it tells the listener the letter under the
 * finger (and when the touch starts and ends); the touched letter is drawn in blue.
 */
public class QuickSideBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty so drawing and touching work before setLetters; setLetters keeps the caller's
     * list itself.
     */
    private List<String> letters = new ArrayList<>();
    private OnQuickSideBarTouchListener listener;
    private int chosen = -1;

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
        chosen = -1;
        invalidate();
    }

    public void setOnQuickSideBarTouchListener(OnQuickSideBarTouchListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        // Math.max avoids dividing by zero when there are no letters.
        return getHeight() / (float) Math.max(1, letters.size());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            // Returning false with no letters leaves the touch to the views beneath.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            invalidate();
            if (listener != null) {
                listener.onLetterTouching(false);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onLetterTouching(true);
        }
        // y is clamped to a valid row: with 26 letters on a 520 px view each row is 20 px, so y 45
        // gives row 2, and a finger dragged above or below the view gives 0 or 25.
        int index = Math.max(0, Math.min(letters.size() - 1, (int) (event.getY() / rowHeight())));
        // The listener hears only about a change of row, not every move within the same row.
        if (index != chosen) {
            chosen = index;
            invalidate();
            if (listener != null) {
                listener.onLetterChanged(letters.get(index), index, event.getY());
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        // Text is 80% of a row or of the width, whichever is smaller, and each baseline sits 80%
        // of the way down its row.
        paint.setTextSize(Math.min(row * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == chosen ? Color.rgb(39, 142, 255) : Color.DKGRAY);
            canvas.drawText(letters.get(i), getWidth() / 2f, row * i + row * 0.8f, paint);
        }
    }
}
