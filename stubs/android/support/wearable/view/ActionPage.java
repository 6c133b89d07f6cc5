// Stand-in for the Android Wear support library's android.support.wearable.view.ActionPage: a page
// with one round action button and its label; a tap anywhere on the page is the page's click.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionPage extends LinearLayout {
    private final ImageView mButton;
    private final TextView mLabel;

    public ActionPage(Context context) {
        this(context, null);
    }

    public ActionPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mButton = new ImageView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xff2196f3);
        mButton.setBackground(circle);
        mButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = (int) (72 * context.getResources().getDisplayMetrics().density);
        addView(mButton, new LayoutParams(size, size));
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImageResource(int resId) {
        mButton.setImageResource(resId);
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
    }
}
