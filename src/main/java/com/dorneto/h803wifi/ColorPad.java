package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour bar for picking a colour: hues from red round to red across most of srcWid, then a white
 * and a black segment, each a twelfth of srcWid. The bar starts sx px from the left and is srcHei
 * high. A touch writes the colour under it as R, G, B into c.
 */
public class ColorPad extends View {
    public byte[] c = new byte[3];
    public int sx = 0, srcWid = 320, srcHei = 40;
    Paint mPaint = new Paint();

    public ColorPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        c[0] = (byte) 0xff;
        c[1] = 0;
        c[2] = 0;
    }

    /**
     * Colour (opaque ARGB) at x px from the bar's left edge. With srcWid 1200: 0..999 hues
     * (0 red, 167 yellow, 333 green, 500 cyan, 667 blue, 833 magenta), 1000..1099 white,
     * 1100..1199 black.
     */
    int GetColor(int x) {
        int seg = srcWid / 12;
        int hueWid = srcWid - 2 * seg;
        if (x >= hueWid + seg)
            return 0xff000000;
        if (x >= hueWid)
            return 0xffffffff;
        int p = x * 6 * 255 / hueWid;
        int f = p % 255;
        int r, g, b;
        switch (p / 255) {
            case 0: r = 255; g = f; b = 0; break;
            case 1: r = 255 - f; g = 255; b = 0; break;
            case 2: r = 0; g = 255; b = f; break;
            case 3: r = 0; g = 255 - f; b = 255; break;
            case 4: r = f; g = 0; b = 255; break;
            default: r = 255; g = 0; b = 255 - f; break;
        }
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int x = 0; x < srcWid; x++) {
            mPaint.setColor(GetColor(x));
            canvas.drawRect(sx + x, 0, sx + x + 1, srcHei, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getX() - sx;
            // Touches left or right of the bar are ignored.
            if (x >= 0 && x < srcWid) {
                int clr = GetColor(x);
                c[0] = (byte) (clr >> 16);
                c[1] = (byte) (clr >> 8);
                c[2] = (byte) clr;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(sx + srcWid, widthMeasureSpec), srcHei);
    }
}
