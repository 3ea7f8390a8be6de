/*
 * Shows fileNum items as an endless loop: it reports Integer.MAX_VALUE entries and maps each raw
 * position to list[position % fileNum]. Each cover shows the item's name and records its views in
 * the Item so that MainActivity can recolour them. The text is yellow when the raw position equals
 * select, white otherwise.
 */
package com.dorneto.h803wifi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalong.francyconverflow.FancyCoverFlow;
import com.dalong.francyconverflow.FancyCoverFlowAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyFancyCoverFlowAdapter extends FancyCoverFlowAdapter {
    private Context mContext;
    public Item[] list;
    /**
     * A raw position set by MainActivity when a cover is tapped, not an index into list.
     */
    public int select = 0;
    int fileNum;

    public MyFancyCoverFlowAdapter(Context context, Item[] list, int selFileNum) {
        this.mContext = context;
        this.list = list;
        fileNum = selFileNum;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Item getItem(int i) {
        int position = i % fileNum;

        return list[position];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getCoverFlowItem(int j, View reuseableView, ViewGroup viewGroup) {
        // Folds the raw position onto the list: with fileNum 5, position 12 shows item 2.
        int i = j % fileNum;
        if (reuseableView == null) {
            reuseableView = LayoutInflater.from(mContext).inflate(R.layout.item_fancycoverflow, null);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            // Each new cover is given a third of the screen width.
            reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The item's views are those of the cover returned, new or reused.
        list[i].tv =(TextView) reuseableView.findViewById(R.id.name);
        list[i].civ =(CircleImageView) reuseableView.findViewById(R.id.profile_image);
        list[i].tv.setText(list[i].name);
        // Names longer than two characters, such as "5.Wave", get 18-point text; plain numbers
        // such as "12" get 28.
        if (list[i].name.length() > 2) {
            list[i].tv.setTextSize(18);
        }else
            list[i].tv.setTextSize(28);

        if (select == j)
            list[i].tv.setTextColor(Color.YELLOW);
        else
            list[i].tv.setTextColor(Color.WHITE);

        return reuseableView;
    }
}
