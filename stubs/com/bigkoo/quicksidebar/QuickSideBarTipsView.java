// Stand-in for bigkoo QuickSideBar's QuickSideBarTipsView (com.bigkoo.quicksidebar): a bubble that shows
// the side bar's touched letter large, at the height of the finger.
package com.bigkoo.quicksidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class QuickSideBarTipsView extends View {
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";
    private float y;

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble.setColor(Color.rgb(39, 142, 255));
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String letter, int position, float y) {
        this.letter = letter;
        this.y = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cy = Math.max(radius, Math.min(getHeight() - radius, y));
        canvas.drawCircle(getWidth() / 2f, cy, radius, bubble);
        text.setTextSize(radius);
        canvas.drawText(letter, getWidth() / 2f, cy + radius / 3f, text);
    }
}
