/*
 * Decodes every file of an assets folder into bitmaps, shows them one after another on the main
 * thread, and can repeat the round with a pause between rounds. setFramesInAssets loads the frames
 * and shows the first one; play posts mNextFrame, which reschedules itself every FRAME_DURATION
 * until the list ends and then either waits for the next round or stops. stop and release cancel
 * the pending step. release also recycles the frames, so play does nothing until frames are loaded
 * again.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qsbk.app.core.utils.n;

/**
 * Plays the images of an assets folder, in name order, as a frame animation.
 */
public class FrameAnimationView extends ImageView {

    /**
     * Milliseconds per frame: 25 frames take 2000 ms, about 12.5 frames a second.
     */
    private static final int FRAME_DURATION = 80;

    /**
     * Bound to the main looper, so each frame is set on the UI thread whichever thread calls play.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Bitmap> mFrames = new ArrayList<>();
    private int mIndex;
    private boolean mPlaying;
    private boolean mLoop;
    private long mLoopDelay;
    private boolean mFillAfter;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            // mIndex points at the next frame to show. After the last frame the step runs once
            // more, FRAME_DURATION later, to end the round.
            if (mIndex < mFrames.size()) {
                setImageBitmap(mFrames.get(mIndex++));
                mHandler.postDelayed(this, FRAME_DURATION);
                return;
            }
            // one round is over
            mIndex = 0;
            if (mLoop) {
                // With the default delay of 0 the next round starts at once.
                mHandler.postDelayed(this, mLoopDelay);
            } else {
                mPlaying = false;
                // Without fill-after the view goes back to frame 0, the same image
                // setFramesInAssets showed.
                if (!mFillAfter) {
                    setImageBitmap(mFrames.get(0));
                }
            }
        }
    };

    public FrameAnimationView(Context context) {
        super(context);
    }

    public FrameAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFramesInAssets(String folder) {
        // Clears the old frames first, so loading twice never mixes two folders.
        release();
        AssetManager assets = getContext().getAssets();
        try {
            String[] names = assets.list(folder);
            // Plain string order: "f10.png" sorts before "f2.png", so frame numbers need equal
            // width.
            Arrays.sort(names);
            for (String name : names) {
                InputStream in = assets.open(folder + "/" + name);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // Files that cannot be decoded are skipped, so the animation has no gap.
                if (bitmap != null) {
                    mFrames.add(bitmap);
                }
            }
        } catch (IOException e) {
            // Frames decoded before the error are kept and still play.
            n.e("FrameAnimationView", "load frames of " + folder + " failed", e);
        }
        if (!mFrames.isEmpty()) {
            setImageBitmap(mFrames.get(0));
        }
    }

    public void play() {
        // A second play while running is ignored, so two chains of steps never run at once.
        if (mPlaying || mFrames.isEmpty()) {
            return;
        }
        mPlaying = true;
        mIndex = 0;
        mHandler.post(mNextFrame);
    }

    public void stop() {
        // The index and the shown frame stay as they are.
        mHandler.removeCallbacks(mNextFrame);
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void loop(boolean loop) {
        mLoop = loop;
    }

    /** Loops, waiting delayMillis between rounds. */
    public void loopDelay(long delayMillis) {
        mLoop = true;
        mLoopDelay = delayMillis;
    }

    /** True: the last frame stays after a round that does not loop. */
    public void setFillAfter(boolean fillAfter) {
        mFillAfter = fillAfter;
    }

    public void release() {
        // Stops first and clears the image before recycling, so neither the pending step nor the
        // view touches a recycled bitmap.
        stop();
        setImageDrawable(null);
        for (Bitmap bitmap : mFrames) {
            bitmap.recycle();
        }
        mFrames.clear();
    }
}
