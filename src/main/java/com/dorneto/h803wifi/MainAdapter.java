/*
 * Feeds the favourites popup list: each row shows an item's name and a checkbox for the first
 * fileNum entries of the array. Ticking a box writes straight into that Item's isFavorite, so the
 * owner reads the choices from its own array without a callback. Tapping a row passes the position
 * to the click listener and highlights the row. One highlighted view is tracked in oldView, and
 * the chosen item's file number in select.
 */
package com.dorneto.h803wifi;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainContentViewHolder> {
    private Item[] items;
    private OnItemClickListener mItemOnClickListener;

    int fileNum = 0;
    /**
     * Holds an Item.file value, not a position; -1 matches no item.
     */
    int select = -1;
    /**
     * The last highlighted row view, whose background the next click clears; rows are recycled, so
     * it may be showing another item by then.
     */
    View oldView = null;

    public MainAdapter() {}

    public MainAdapter(Item[] list, int selFileNum) {
        items = list;
        fileNum = selFileNum;
    }

    /**
     * Replaces the array and redraws; the row count stays at fileNum.
     */
    public void notifyDataSetChanged(Item[] list) {
        items = list;
        super.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemTouchHelper itemTouchHelper;
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mItemOnClickListener = onItemClickListener;
    }

    @Override
    public MainContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main, parent, false));
    }

    @Override
    public void onBindViewHolder(MainContentViewHolder holder, int position) {
        holder.setData();
    }

    @Override
    public int getItemCount() {
        // The count comes from the constructor, not from the array length.
        return fileNum;
    }

    class MainContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
        private TextView mTvContent;
        private ImageView mIvTouch;
        CheckBox cb;

        public MainContentViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            mTvContent = (TextView) itemView.findViewById(R.id.tv_content);
            mIvTouch = (ImageView) itemView.findViewById(R.id.iv_touch);
            cb = (CheckBox) itemView.findViewById(R.id.checkBox1);
            // The holder is reused for different rows, so the item is looked up from the current
            // adapter position on each change.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Item item = getData(getAdapterPosition());
                    item.isFavorite = isChecked;
                }
            });
        }

        public void setData() {
            Item item = getData(getAdapterPosition());
            mTvContent.setText(item.name);

            if (select == item.file) {
                // The selected colour is opaque; the other value has a zero alpha byte and draws
                // as transparent.
                itemView.setBackgroundColor(0xffe7b325);
                // A rebound selected row is the one the next click clears.
                oldView = itemView;
            } else
                itemView.setBackgroundColor(0xe7b325);

            cb.setChecked(item.isFavorite);
        }

        @Override
        public void onClick(View view) {
            if (view == itemView) {
                mItemOnClickListener.onItemClick(view, getAdapterPosition());
                if (oldView != null)
                    oldView.setBackgroundColor(0);
                view.setBackgroundColor(0xffe7b325);
                oldView = view;

                select = getData(getAdapterPosition()).file;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view == mIvTouch) {
                itemTouchHelper.startDrag(this);
            }
            return false;
        }
    }

    public Item getData(int position) {
        return items[position];
    }
}
