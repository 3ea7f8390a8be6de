package com.dorneto.h803wifi;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Divider between the rows of a RecyclerView, drawn with the theme's list divider.
 */
public class RecyclerViewDecoration extends DividerItemDecoration {
    public RecyclerViewDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
