package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a colour sequence as equal stripes side by side over the view's width. Callers edit the
 * list from getColors() and then call invalidate().
 */
public class ColorView extends View {
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    Paint mPaint = new Paint();

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The live list of ARGB colours drawn by this view.
     */
    public ArrayList<Integer> getColors() {
        return colors;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Fills the width it is given; with no limit (e.g. a wrap_content popup) it takes 240dp.
        // wrap_content height is 40dp.
        int w = getDefaultSize((int) (240 * density), widthMeasureSpec);
        int h = resolveSize((int) (40 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int num = colors.size();
        if (num == 0)
            return;
        int w = getWidth();
        int h = getHeight();
        // Stripe i covers i*w/num up to (i+1)*w/num, so the stripes fill the width exactly.
        for (int i = 0; i < num; i++) {
            mPaint.setColor(colors.get(i));
            canvas.drawRect((float) i * w / num, 0, (float) (i + 1) * w / num, h, mPaint);
        }
    }
}
