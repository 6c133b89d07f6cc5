/*
 * Clickable chip view that shows one recipient on a single ellipsized line and reports clicks,
 * with its recipient type, to a callback. Its tag doubles as the chips entry it shows, and its
 * sizes come from dimension resources.
 */
package com.android.email.chips;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.R;

public class AsusChipsTextView extends TextView implements View.OnClickListener {

    private AsusChipsTextView$ChipsCallBack mCallBack;

    private AsusChipsTextView$RecipientType mRecipientType = AsusChipsTextView$RecipientType.RECIPIENT_TO;

    private Context mContext;
    
    private int mMaxWidth;

    public AsusChipsTextView(Context context, int maxWidth) {
        super(context);
        mContext = context;
        // A max width of 0 means the chip maximum width from resources is used.
        mMaxWidth = maxWidth == 0 ? mContext.getResources().getDimensionPixelSize(R.dimen.chips_max_width) : maxWidth;
        initLayout();
    }

    private void initLayout() {
        final Resources resources = mContext.getResources();
        int vPadding = resources.getDimensionPixelSize(R.dimen.chips_vertical_padding);
        int height = resources.getDimensionPixelSize(R.dimen.chips_height);
        int textSize = resources.getDimensionPixelSize(R.dimen.chips_text_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0, 0, 0);
        setLayoutParams(params);
        // Pixel sizes from resources are applied with the PX unit so they are not scaled a second
        // time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setHeight(height);
        setMaxWidth(mMaxWidth);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setPadding(0, vPadding, 0, vPadding);
        setClickable(true);
        setOnClickListener(this);
    }
    
    public void setCallBack(AsusChipsTextView$ChipsCallBack callback) {
        mCallBack = callback;
    }
    
    public void setRecipientType(AsusChipsTextView$RecipientType type) {
        mRecipientType = type;
    }
    
    /**
     * Returns the tag only when it is a chips entry and null for any other tag, so plain getTag
     * callers never see other objects.
     */
    @Override
    public Object getTag() {
        return getChipsEntry();
    }
    
    public AsusChipsTextView$RecipientType getRecipientType() {
        return mRecipientType;
    }
    
    public AsusChipsEntry getChipsEntry() {
        Object obj = super.getTag();
        if (obj instanceof AsusChipsEntry) 
            return (AsusChipsEntry)obj;
        return null;
    }
    
    /**
     * Does nothing without a callback; the clicked view is cast to this class, which holds for
     * clicks on this view since it registers itself as listener.
     */
    @Override
    public void onClick(View v) {
        if (mCallBack != null)
            mCallBack.onChipClicked((AsusChipsTextView) v, mRecipientType);
    }
    
}
