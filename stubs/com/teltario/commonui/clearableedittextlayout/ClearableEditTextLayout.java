// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.clearableedittextlayout.ClearableEditTextLayout:
// wraps the EditText declared inside it and adds a clear button, shown while the field has focus
// and text; a tap on it empties the field. The dark theme draws the button light.
package com.teltario.commonui.clearableedittextlayout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ClearableEditTextLayout extends LinearLayout {
    private static final int LIGHT_THEME_BUTTON_COLOR = 0xff757575;
    private static final int DARK_THEME_BUTTON_COLOR = 0xffe0e0e0;

    private final ImageView mClearButton;
    private EditText mEditText;

    public ClearableEditTextLayout(Context context) {
        this(context, null);
    }

    public ClearableEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mClearButton = new ImageView(context);
        mClearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClearButton.setColorFilter(LIGHT_THEME_BUTTON_COLOR, PorterDuff.Mode.SRC_IN);
        mClearButton.setVisibility(GONE);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditText != null) {
                    mEditText.setText("");
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                mEditText = (EditText) getChildAt(i);
                break;
            }
        }
        addView(mClearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (mEditText == null) {
            return;
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearButton();
            }
        });
        updateClearButton();
    }

    private void updateClearButton() {
        boolean show = mEditText.hasFocus() && mEditText.length() > 0;
        mClearButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDarkTheme(boolean dark) {
        mClearButton.setColorFilter(dark ? DARK_THEME_BUTTON_COLOR : LIGHT_THEME_BUTTON_COLOR, PorterDuff.Mode.SRC_IN);
    }
}
