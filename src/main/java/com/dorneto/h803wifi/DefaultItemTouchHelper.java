/*
 * Hands the callback straight to ItemTouchHelper and adds nothing of its own.
 */
package com.dorneto.h803wifi;

import android.support.v7.widget.helper.ItemTouchHelper;

public class DefaultItemTouchHelper extends ItemTouchHelper {
    public DefaultItemTouchHelper(Callback callback) {
        super(callback);
    }
}
