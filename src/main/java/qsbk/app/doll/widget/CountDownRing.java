/*
 * Draws a circular countdown ring: a full pale track, with a colored arc over it that grows
 * clockwise from the top as time elapses. Callers set the total with setTotalTime, then feed the
 * remaining time through setLeftTime. setLeftTime picks the arc color and requests a redraw, and
 * onDraw works out the sweep from the two stored values, so the total should be set before the
 * first left-time update.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.ad;

public class CountDownRing extends View {
    private final int mNormalColor = Color.parseColor("#ffc600");
    private final int mCriticalColor = Color.parseColor("#f9694d");
    private final int mBackgroundColor = Color.parseColor("#fbf1c9");
    private final int mCircleWidth = ad.dp2Px(8);
    private long mTotalTime;
    private long mLeftTime;
    private Paint mPaint = new Paint();
    private Paint mBackgroundPaint;
    private RectF mOval;

    public CountDownRing(Context context) {
        this(context, null);
    }

    public CountDownRing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setAntiAlias(true);
        mPaint.setColor(mNormalColor);
        mPaint.setStrokeWidth(mCircleWidth);
        mPaint.setStyle(Paint.Style.STROKE);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStrokeWidth(mCircleWidth);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOval == null) {
            int w = getWidth();
            // Built once, on the first draw, from the width alone and inset by half the stroke so
            // the thick stroke stays inside the view. The height also uses the width, so the ring
            // assumes a square view, and a later size change does not rebuild it.
            mOval = new RectF(mCircleWidth / 2, mCircleWidth / 2, w - mCircleWidth / 2, w - mCircleWidth / 2);
        }

        // A zero or negative total draws nothing, not even the track, which also keeps the
        // division below from dividing by zero.
        if (mTotalTime > 0) {
            canvas.drawArc(mOval, 0, 360, false, mBackgroundPaint);
            // Long integer math on the elapsed share: total 20000, left 5000 gives 360*15000/20000
            // = 270 degrees, starting at -90 (twelve o'clock). A left time above the total gives a
            // negative sweep, hence the clamp.
            long sweepAngle = 360 * (mTotalTime - mLeftTime) / mTotalTime;
            if (sweepAngle < 0) {
                sweepAngle = 0;
            }
            canvas.drawArc(mOval, -90, sweepAngle, false, mPaint);
        }
    }

    public void setTotalTime(long totalTime) {
        mTotalTime = totalTime;
    }

    public void setLeftTime(long leftTime) {
        mLeftTime = leftTime;
        // More than 3000 keeps the normal color. 3000 or less, including zero and negatives,
        // switches to the critical color, in the same units as the times passed in.
        if (mLeftTime > 3000) {
            mPaint.setColor(mNormalColor);
        } else {
            mPaint.setColor(mCriticalColor);
        }
        invalidate();
    }
}
