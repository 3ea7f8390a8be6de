package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A clickable TextView with a rectangular border in its text colour, used as a button.
 */
public class BorderTextView extends TextView {
    Paint mPaint = new Paint();

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(getCurrentTextColor());
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
    }
}
