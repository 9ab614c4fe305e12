/*
 * Draws a loading bar by tiling one bitmap across the view's width and shifting the tiles left
 * each frame, so they appear to scroll. show starts a self-scheduling redraw chain that isStarted
 * keeps alive, and stop and hide end it. releaseResource also recycles the bitmap. mOffset carries
 * the scroll position between frames, and mEveryStepMoved sets how far it moves per frame.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import qsbk.app.core.utils.ad;
import qsbk.app.doll.R;

public class LoadingBar extends ImageView {
    private float mOffset;
    private float mEveryStepMoved;
    private int mFrameInterval = 25;

    private Bitmap mBitmap;

    private boolean isStarted;
    private Rect clipBounds = new Rect();

    /**
     * This constructor skips init, so mBitmap stays null and onDraw draws no tiles.
     */
    public LoadingBar(Context context) {
        super(context);
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null || mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        canvas.getClipBounds(clipBounds);

        // Keeps mOffset above minus one bitmap width, so the first tile always covers the left
        // edge; with a width of 100, an offset of -230 becomes -130 and then -30.
        while (mOffset <= -mBitmap.getWidth()) {
            mOffset += mBitmap.getWidth();
        }

        float x = mOffset;
        int i = 0;
        // Tiles repeat until they pass the clip width; with offset -30, width 100 and a 250px
        // clip, tiles are drawn at -30, 70 and 170.
        while (x < clipBounds.width()) {
            int interval = mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, x, 0, null);

            x += interval;
            i++;
        }

        // Each frame schedules the next one, mFrameInterval ms apart, for as long as isStarted is true.
        if (isStarted) {
            mOffset -= mEveryStepMoved;
            postInvalidateDelayed(mFrameInterval);
        }
    }

    private void init() {
        int speed = ad.dp2Px(20);
        // With mFrameInterval 25: 1000/25 = 40, 40/10 = 4, so each step is speed/40 px. At 40 frames a
        // second that is 20dp per second.
        mEveryStepMoved = (float) speed / ((1000 / mFrameInterval) / 10) / 10.0f;
        // If decoding runs out of memory, the bitmap stays null and onDraw returns before drawing.
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.live_connecting);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    public void show(int delay) {
        setVisibility(VISIBLE);

        // A second show while running only changes visibility, so no second redraw chain starts
        // and the scroll speed is not doubled.
        if (!isStarted) {
            isStarted = true;
            // The first frame waits at least mFrameInterval ms; show(0) waits 25ms.
            postInvalidateDelayed(delay > mFrameInterval ? delay : mFrameInterval);
        }
    }

    public void stop() {
        if (isStarted) {
            isStarted = false;
            // This last redraw leaves the tiles at their current offset and schedules no further
            // frame.
            invalidate();
        }
    }

    public void hide() {
        stop();
        setVisibility(GONE);
    }

    public void releaseResource() {
        hide();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public void setSpeed(int dpsec) {
        // Same formula as init, so setSpeed(40) gives twice the default step. The integer division
        // needs mFrameInterval of at most 100, because above that it yields 0.
        mEveryStepMoved = (float) ad.dp2Px(dpsec) / ((1000 / mFrameInterval) / 10) / 10.0f;
        if(isStarted){
            invalidate();
        }
    }
}
