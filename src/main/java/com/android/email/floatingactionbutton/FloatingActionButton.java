package com.android.email.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A round button that floats over the list. hide() and hideOnScroll() slide it off the bottom
 * edge; hideFab() and setFabVisible(false) take it away at once.
 */
public class FloatingActionButton extends ImageButton {
    private static final int ANIMATION_DURATION = 200;
    private final GradientDrawable mBackground = new GradientDrawable();
    private boolean mShown = true;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground.setShape(GradientDrawable.OVAL);
        setBackground(mBackground);
    }

    public void setColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public boolean isFabShown() {
        return mShown;
    }

    /** Slides the button below the bottom edge of its parent. */
    public void hide() {
        if (!mShown) {
            return;
        }
        mShown = false;
        int offset = getHeight();
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            offset += ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        animate().translationY(offset).setDuration(ANIMATION_DURATION);
    }

    /** Called while the list scrolls: a shown button slides away. */
    public void hideOnScroll() {
        if (mShown) {
            hide();
        }
    }

    /** Takes the button away at once, with no animation. */
    public void hideFab() {
        setFabVisible(false);
    }

    public void setFabVisible(boolean visible) {
        animate().cancel();
        setTranslationY(0);
        setVisibility(visible ? VISIBLE : GONE);
        mShown = visible;
    }
}
