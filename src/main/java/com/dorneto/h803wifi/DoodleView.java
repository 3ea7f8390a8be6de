/*
 * Holds a drawing grid of wid by hei cells, each three RGB bytes, and turns touches, text or a
 * picture into cell colours painted in colour c. Frames live in a ring of four buffers: each new
 * stroke copies the current frame into the next slot and makes it current, so earlier frames stay
 * unchanged. Init must run before drawing or touching, since the layout constructor leaves all
 * buffers null. After each change the view redraws and calls the SendDoodle listener if one is
 * set.
 */
package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class DoodleView extends View {
    public int srcWid = 320, srcHei = 320, gridWid = 320, gridHei = 320;
    public int dx = 10, sx = 0;
    Paint mPaint = null;
    byte[][] pix = new byte[4][];

    byte cur = 0;
    boolean isDown = false;
    public byte[] c = null;
    int mx = 0, my = 0;
    int wid = 64, hei = 48;
    int byteNum;

    private OnSetDoodleListener setDoodle = null;

    public interface OnSetDoodleListener {
        void SendDoodle();
    }

    public void setOnSetDoodleListener(OnSetDoodleListener f) {
        setDoodle = f;
    }

    public DoodleView(Context context) {
        super(context);
    }

    /**
     * Cell size dx is the smaller of (srcWid - 20) / wid and srcHei / hei. With displayWid 720 and
     * 64 by 48 cells: 700 / 64 = 10 and 320 / 48 = 6, so dx = 6, the grid is 384 by 288 and sx =
     * (720 - 384) / 2 = 168 centres it. sx briefly holds the height ratio before that.
     */
    public void Init(int displayWid, int w, int h) {
        srcWid = displayWid;
        wid = w;
        hei = h;
        byteNum = wid * hei * 3;
        for (int i = 0; i < 4; i++) {
            pix[i] = new byte[byteNum];
            Arrays.fill(pix[i], (byte) 0);
        }
        dx = (srcWid - 20) / wid;
        sx = srcHei / hei;
        if (sx < dx)
            dx = sx;
        gridWid = dx * wid;
        gridHei = dx * hei;
        sx = (srcWid - gridWid) / 2;
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The default colour is red, since onDraw reads the three bytes as red, green, blue.
        c = new byte[3];
        c[0] = (byte) 0xff;
        c[1] = 0;
        c[2] = 0;
        mPaint = new Paint();
        mPaint.setColor(0xff0000ff);
        mPaint.setStrokeWidth(1);
        for (int i = 0; i < 4; i++)
            pix[i] = null;
    }

    protected void onDraw(Canvas canvas) {
        int x, y;
        for (int i = 0; i < hei; i++) {
            for (int j = 0; j < wid; j++) {
                // Cell (row i, column j) starts at byte (i * wid + j) * 3.
                x = wid * i * 3 + j * 3;
                mPaint.setColor(0xff000000 | ((pix[cur][x] & 0xff) << 16)
                        | ((pix[cur][x + 1] & 0xff) << 8) | (pix[cur][x + 2] & 0xff));
                x = dx * j + sx;
                y = dx * i;
                canvas.drawRect(x, y, x + dx, y + dx, mPaint);
            }
        }

        mPaint.setColor(0x88888888);
        for (int i = gridWid + sx; i >= sx; i -= dx)
            canvas.drawLine(i, 0, i, gridHei, mPaint);
        for (int i = 0; i <= gridHei; i += dx)
            canvas.drawLine(sx, i, gridWid + sx, i, mPaint);
        super.onDraw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int t, x, y, i;
        // Screen pixels map to cells by removing the left offset sx and dividing by the cell size
        // dx.
        x = (int) event.getX() - sx;
        y = (int) event.getY();
        x /= dx;
        y /= dx;
        // Touches left of, right of, above or below the grid are ignored.
        if ((x >= wid) || (y >= hei) || (x < 0) || (y < 0))
            return true;
        // A press starts a new frame, then falls through to the final branch, which paints the
        // pressed cell.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDown = true;
            mx = x;
            my = y;
            t = cur;
            if (++cur >= 4)
                cur = 0;
            System.arraycopy(pix[t], 0, pix[cur], 0, byteNum);
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
            isDown = false;
        else if (event.getAction() == MotionEvent.ACTION_MOVE && ((x != mx) || (y != my))) {
            // A move that arrives with no press recorded starts a new frame and paints nothing
            // until the next cell change.
            if (!isDown) {
                isDown = true;
                mx = x;
                my = y;
                t = cur;
                if (++cur >= 4)
                    cur = 0;
                System.arraycopy(pix[t], 0, pix[cur], 0, byteNum);
                return true;
            }
            int offx = mx - x;
            int offy = my - y;
            int absx, absy;
            absx = (offx < 0) ? -offx : offx;
            absy = (offy < 0) ? -offy : offy;
            // Steps along the longer axis from the new cell toward the previous one, excluding the
            // previous cell, which is already painted. From (2,2) to (5,3): offx = -3, offy = -1,
            // so i goes 5, 4, 3 and integer division keeps j at 3 each time.
            if (absx > absy) {
                for (i = x; i != mx; ) {
                    int j = y + (i - x) * offy / offx;
                    int k = wid * j * 3 + i * 3;
                    pix[cur][k] = c[0];
                    pix[cur][k + 1] = c[1];
                    pix[cur][k + 2] = c[2];
                    if (mx < x) i--;
                    else i++;
                }
            } else {
                for (int j = y; j != my; ) {
                    i = x + (j - y) * offx / offy;
                    int k = wid * j * 3 + i * 3;
                    pix[cur][k] = c[0];
                    pix[cur][k + 1] = c[1];
                    pix[cur][k + 2] = c[2];
                    if (my < y) j--;
                    else j++;
                }
            }
            mx = x;
            my = y;
        } else {
            // Reached by a press, or a move within the same cell, which repaints that cell.
            mx = x;
            my = y;
            x = wid * y * 3 + x * 3;
            pix[cur][x] = c[0];
            pix[cur][x + 1] = c[1];
            pix[cur][x + 2] = c[2];
        }
        postInvalidate();
        if (setDoodle != null)
            setDoodle.SendDoodle();
        return true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One extra pixel of width fits the rightmost grid line; the measure specs are ignored.
        setMeasuredDimension(srcWid + 1, gridHei + 25);
    }

    /**
     * Draws the text into a wid x hei bitmap with its top at row position, so position shifts it
     * down. Only non-black pixels are copied, so the existing drawing shows
     * through, and text in pure black leaves no mark.
     */
    public void PutText(String str, int size, int position) {
        int i;
        int x, y, clr = 0;
        clr = c[0] & 0xff;
        clr = (clr << 8) | (c[1] & 0xff);
        clr = (clr << 8) | (c[2] & 0xff);
        Bitmap bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mPaint.setColor(0xff000000 | clr);
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.MONOSPACE);

        Rect rect = new Rect();
        mPaint.getTextBounds(str, 0, str.length(), rect);
        // getTextBounds gives top as a negative offset from the baseline, so a baseline at
        // -rect.top + position places the text's top at row position.
        canvas.drawText(str, 0, -rect.top + position, mPaint);

        for (x = 0; x < wid; x++)
            for (y = 0; y < hei; y++) {
                i = wid * y * 3 + x * 3;
                clr = bitmap.getPixel(x, y);
                if ((clr & 0x00ffffff) > 0) {
                    pix[cur][i] = (byte) ((clr & 0x00ff0000) >> 16);
                    pix[cur][i + 1] = (byte) ((clr >> 8) & 0xff);
                    pix[cur][i + 2] = (byte) (clr & 0xff);
                }
            }
        postInvalidate();
        if (setDoodle != null)
            setDoodle.SendDoodle();
    }

    public void SetPicture(Bitmap bmp) {
        if (bmp == null)
            return;
        // Scales the whole picture to one pixel per cell; unlike PutText it overwrites every cell,
        // black included, and drops alpha. The local Canvas c hides the colour field c here.
        Bitmap b = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawBitmap(bmp, null, new RectF(0, 0, wid, hei), mPaint);
        for (int y = 0; y < hei; y++)
            for (int x = 0; x < wid; x++) {
                int i = wid * y * 3 + x * 3;
                int clr = b.getPixel(x, y);
                pix[cur][i] = (byte) ((clr & 0x00ff0000) >> 16);
                pix[cur][i + 1] = (byte) ((clr >> 8) & 0xff);
                pix[cur][i + 2] = (byte) (clr & 0xff);
            }
        postInvalidate();
        if (setDoodle != null)
            setDoodle.SendDoodle();
    }
}
