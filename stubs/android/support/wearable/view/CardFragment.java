// Stand-in for the Android Wear support library's android.support.wearable.view.CardFragment: a
// fragment showing its content on a card. A card that may expand grows, up to its expansion factor
// times the screen height, in its expansion direction, and scrolls; otherwise it fits the screen.
package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class CardFragment extends Fragment {
    public static final int EXPAND_UP = -1;
    public static final int EXPAND_DOWN = 1;

    private boolean mExpansionEnabled = true;
    private int mExpansionDirection = EXPAND_DOWN;
    private float mExpansionFactor = 2f;

    /** The card: at most maxHeight tall. */
    private static final class CardFrame extends FrameLayout {
        private final int mMaxHeight;

        CardFrame(Context context, int maxHeight) {
            super(context);
            mMaxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int limit = mode == MeasureSpec.UNSPECIFIED ? mMaxHeight : Math.min(size, mMaxHeight);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int maxHeight = mExpansionEnabled ? (int) (screenHeight * mExpansionFactor) : screenHeight;
        CardFrame card = new CardFrame(context, maxHeight);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        card.setBackground(background);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        View content = onCreateContentView(inflater, card, savedInstanceState);
        if (content != null) {
            card.addView(content);
        }
        int gravity = mExpansionDirection == EXPAND_UP ? Gravity.BOTTOM : Gravity.TOP;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        if (!mExpansionEnabled) {
            FrameLayout page = new FrameLayout(context);
            page.addView(card, params);
            return page;
        }
        ScrollView page = new ScrollView(context);
        page.setFillViewport(true);
        FrameLayout inner = new FrameLayout(context);
        inner.addView(card, params);
        page.addView(inner);
        if (mExpansionDirection == EXPAND_UP) {
            page.post(new Runnable() {
                @Override
                public void run() {
                    page.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        return page;
    }

    /** The card's content; none by default. */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void setExpansionEnabled(boolean enabled) {
        mExpansionEnabled = enabled;
    }

    public void setExpansionDirection(int direction) {
        mExpansionDirection = direction;
    }

    public void setExpansionFactor(float factor) {
        mExpansionFactor = factor;
    }
}
