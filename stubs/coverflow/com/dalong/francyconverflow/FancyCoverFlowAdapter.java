/*
 * Stand-in written for this project: a small replacement for the FancyCoverFlow library's
 * adapter, which is not available here.
 */
package com.dalong.francyconverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for FancyCoverFlow: getView hands each position on to getCoverFlowItem.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {
    @Override
    public View getView(int position, View reusableView, ViewGroup parent) {
        return getCoverFlowItem(position, reusableView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
