package com.dorneto.h803wifi;

import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class Item {
    public int file;
    public String name;
    public boolean isFavorite;
    /**
     * Set by MyFancyCoverFlowAdapter to the cover it last returned for this item; null before.
     */
    TextView tv = null;
    CircleImageView civ = null;

    public int getUid() {
        return file;
    }

    public Item() {

    }

    public Item(int file, String name) {
        this.file = file;
        this.name = name;
    }

	public void setFavorite(boolean favorite) {
		isFavorite = favorite;
	}
}
