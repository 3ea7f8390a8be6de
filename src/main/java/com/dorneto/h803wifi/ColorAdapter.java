/*
 * Feeds a list of colour groups to a ListView, one ColorView row per group. getView reuses a
 * passed-in ColorView or builds a new one 40dp high, then refills that row's colour list from the
 * group at the position and redraws it.
 */
package com.dorneto.h803wifi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List of colour groups; each row is a ColorView showing one group.
 */
public class ColorAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * This is the caller's list itself, not a copy, so later changes the caller makes to it show
     * here.
     */
    private ArrayList<ArrayList<Integer>> list;

    public ColorAdapter(Context context, ArrayList<ArrayList<Integer>> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns the group (ArrayList<Integer> of ARGB colours) at position.
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorView colorView;
        if (convertView instanceof ColorView) {
            colorView = (ColorView) convertView;
        } else {
            colorView = new ColorView(mContext);
            // Each row is 40dp high.
            int rowHei = (int) (40 * mContext.getResources().getDisplayMetrics().density);
            colorView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHei));
        }
        // A reused row still holds the previous group's colours, so they are cleared before the
        // new group is copied in.
        colorView.getColors().clear();
        colorView.getColors().addAll(list.get(position));
        // Editing the list does not redraw the view by itself.
        colorView.invalidate();
        return colorView;
    }
}
