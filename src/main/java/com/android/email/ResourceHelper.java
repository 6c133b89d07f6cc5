package com.android.email;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;

/**
 * Drawing resources shared by the list items, made once for the app.
 */
public class ResourceHelper {
    private static ResourceHelper sInstance;
    private final Paint[] mAccountColorPaints;

    private ResourceHelper(Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.account_colors);
        mAccountColorPaints = new Paint[colors.length()];
        for (int i = 0; i < mAccountColorPaints.length; i++) {
            mAccountColorPaints[i] = new Paint();
            mAccountColorPaints[i].setColor(colors.getColor(i, 0));
        }
        colors.recycle();
    }

    public static synchronized ResourceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The paint of an account's colour; ids take the colours in turn. */
    public Paint getAccountPaint(long accountId) {
        return mAccountColorPaints[(int) Math.abs(accountId % mAccountColorPaints.length)];
    }
}
