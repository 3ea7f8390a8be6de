package com.dorneto.h803wifi;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Shows text as a short toast.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
