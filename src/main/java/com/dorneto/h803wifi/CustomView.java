package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Editor for the wiring order of a wid x hei panel. pointOrder lists the wired cells (x column,
 * y row) in wiring order. Touch behaviour depends on mode: 0 removes the touched cell, 1 appends
 * the touched cell, 2 appends every cell a drag passes. A cell is never listed twice. Init must
 * run before drawing or touch.
 */
public class CustomView extends View {
    public ArrayList<Point> pointOrder = new ArrayList<Point>();
    /**
     * 0 delete, 1 point, 2 line.
     */
    public int mode = 2;
    /**
     * Cell size in px.
     */
    public int dx = 10;
    public int srcWid = 320, sx = 0, gridWid = 320, gridHei = 320;
    int wid = 16, hei = 16;
    int mx = -1, my = -1;
    Paint mPaint = new Paint();

    static final int MIN_DX = 4, MAX_DX = 200;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Cell size fits the grid into the width with a 20 px margin, as DoodleView does, but not
     * below MIN_DX. For displayWid 720 and 16x16: dx = 700/16 = 43, grid 688x688, sx = 16.
     */
    public void Init(int displayWid, int w, int h) {
        srcWid = displayWid;
        wid = w;
        hei = h;
        dx = (srcWid - 20) / wid;
        if (dx < MIN_DX)
            dx = MIN_DX;
        UpdateGrid();
    }

    /**
     * Recomputes the grid size and its left offset: centred when it fits in srcWid, else at 0.
     */
    void UpdateGrid() {
        gridWid = dx * wid;
        gridHei = dx * hei;
        sx = (srcWid > gridWid) ? (srcWid - gridWid) / 2 : 0;
        requestLayout();
        invalidate();
    }

    /**
     * Cells grow by a quarter (at least 1 px), up to MAX_DX.
     */
    public void Big() {
        dx += Math.max(1, dx / 4);
        if (dx > MAX_DX)
            dx = MAX_DX;
        UpdateGrid();
    }

    /**
     * Cells shrink by a fifth (at least 1 px), down to MIN_DX.
     */
    public void Small() {
        dx -= Math.max(1, dx / 5);
        if (dx < MIN_DX)
            dx = MIN_DX;
        UpdateGrid();
    }

    public void clearAll() {
        pointOrder.clear();
        invalidate();
    }

    /**
     * Drops the last wired point.
     */
    public void oneByOneBack() {
        if (pointOrder.size() > 0)
            pointOrder.remove(pointOrder.size() - 1);
        invalidate();
    }

    /**
     * The four copy functions append a copy of all points, in their order, moved by the height
     * (down/up) or width (left/right) of their bounding box. Copies outside the grid or already
     * listed are left out.
     */
    public void putCopyDown() {
        PutCopy(0, 1);
    }

    public void putCopyUp() {
        PutCopy(0, -1);
    }

    public void putCopyLeft() {
        PutCopy(-1, 0);
    }

    public void putCopyRight() {
        PutCopy(1, 0);
    }

    void PutCopy(int dirx, int diry) {
        int num = pointOrder.size();
        if (num == 0)
            return;
        int minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE;
        int miny = Integer.MAX_VALUE, maxy = Integer.MIN_VALUE;
        for (int i = 0; i < num; i++) {
            Point p = pointOrder.get(i);
            minx = Math.min(minx, p.x);
            maxx = Math.max(maxx, p.x);
            miny = Math.min(miny, p.y);
            maxy = Math.max(maxy, p.y);
        }
        // A box from row 2 to row 5 is 4 high, so a copy down moves (3,2) to (3,6).
        int offx = dirx * (maxx - minx + 1);
        int offy = diry * (maxy - miny + 1);
        for (int i = 0; i < num; i++) {
            Point p = pointOrder.get(i);
            AddPoint(p.x + offx, p.y + offy);
        }
        invalidate();
    }

    /**
     * Appends cell (x, y) if it is inside the grid and not listed yet.
     */
    boolean AddPoint(int x, int y) {
        if (x < 0 || y < 0 || x >= wid || y >= hei)
            return false;
        Point p = new Point(x, y);
        if (pointOrder.contains(p))
            return false;
        pointOrder.add(p);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float fx = event.getX() - sx;
        float fy = event.getY();
        int x = (fx < 0) ? -1 : (int) fx / dx;
        int y = (fy < 0) ? -1 : (int) fy / dx;
        boolean inside = (x >= 0) && (y >= 0) && (x < wid) && (y < hei);
        if (action == MotionEvent.ACTION_DOWN) {
            // Keeps a surrounding scroll view from taking the drag.
            ViewParent parent = getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            mx = -1;
            my = -1;
            if (!inside)
                return true;
            if (mode == 0) {
                pointOrder.remove(new Point(x, y));
            } else {
                AddPoint(x, y);
                mx = x;
                my = y;
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE && mode == 2 && inside) {
            if (mx < 0) {
                // The drag entered the grid from outside: it starts here.
                AddPoint(x, y);
            } else if (x != mx || y != my) {
                // Steps from the previous cell to this one, one cell along the longer axis each
                // step, so no cell is skipped. From (1,1) to (4,2): (2,1), (3,2), (4,2).
                int offx = x - mx;
                int offy = y - my;
                int n = Math.max(Math.abs(offx), Math.abs(offy));
                for (int k = 1; k <= n; k++)
                    AddPoint(mx + Math.round((float) offx * k / n), my + Math.round((float) offy * k / n));
            }
            mx = x;
            my = y;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mx = -1;
            my = -1;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int num = pointOrder.size();
        // Wired cells.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xff1565c0);
        for (int i = 0; i < num; i++) {
            Point p = pointOrder.get(i);
            canvas.drawRect(sx + p.x * dx, p.y * dx, sx + (p.x + 1) * dx, (p.y + 1) * dx, mPaint);
        }
        // Grid.
        mPaint.setColor(0xff888888);
        mPaint.setStrokeWidth(1);
        for (int i = 0; i <= wid; i++)
            canvas.drawLine(sx + i * dx, 0, sx + i * dx, gridHei, mPaint);
        for (int i = 0; i <= hei; i++)
            canvas.drawLine(sx, i * dx, sx + gridWid, i * dx, mPaint);
        // Path through the cell centres in wiring order.
        mPaint.setColor(0xffff0000);
        mPaint.setStrokeWidth(2);
        float half = dx / 2f;
        for (int i = 1; i < num; i++) {
            Point a = pointOrder.get(i - 1);
            Point b = pointOrder.get(i);
            canvas.drawLine(sx + a.x * dx + half, a.y * dx + half, sx + b.x * dx + half, b.y * dx + half, mPaint);
        }
        // Numbers, 1 for the first wired cell.
        mPaint.setColor(0xffffffff);
        mPaint.setTextSize(dx * 0.4f);
        for (int i = 0; i < num; i++) {
            Point p = pointOrder.get(i);
            canvas.drawText("" + (i + 1), sx + p.x * dx + half, p.y * dx + half + dx * 0.15f, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid plus one pixel for its last lines; at least srcWid wide, so a small grid stays
        // centred.
        setMeasuredDimension(Math.max(srcWid, sx + gridWid + 1), gridHei + 1);
    }
}
