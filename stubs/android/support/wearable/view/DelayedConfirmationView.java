// Stand-in for the Android Wear support library's android.support.wearable.view.DelayedConfirmationView:
// a round timer; it reports when its time has run out, or when it is tapped first.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {
    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;
    private long mStartTime = -1;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mStartTime = -1;
            invalidate();
            if (mListener != null) {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0xff2196f3);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    public void start() {
        removeCallbacks(mFinish);
        mStartTime = SystemClock.uptimeMillis();
        postDelayed(mFinish, mTotalTimeMs);
        invalidate();
    }

    public void reset() {
        removeCallbacks(mFinish);
        mStartTime = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFinish);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStartTime < 0 || mTotalTimeMs <= 0) {
            return;
        }
        float done = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mTotalTimeMs);
        float inset = mPaint.getStrokeWidth() / 2;
        mArc.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mArc, -90, 360 * done, false, mPaint);
        if (done < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
