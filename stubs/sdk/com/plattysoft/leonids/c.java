// Stands in for the particle library (leonids): the emitter. It puts up to maxParticles images of
// the drawable on the activity's content at the emitter's centre, sends each away at a speed (dp
// per ms) and angle of the ranges, applies the modifiers and takes it away after timeToLive.
package com.plattysoft.leonids;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.plattysoft.leonids.b.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class c {
    private final Activity mActivity;
    private final int mMaxParticles;
    private final int mDrawableResId;
    private final long mTimeToLive;
    private final List<a> mModifiers = new ArrayList<>();
    private final Random mRandom = new Random();
    private float mSpeedMin;
    private float mSpeedMax;
    private int mMinAngle;
    private int mMaxAngle;

    public c(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawableResId = drawableResId;
        mTimeToLive = timeToLive;
    }

    public c setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
        return this;
    }

    public c addModifier(a modifier) {
        mModifiers.add(modifier);
        return this;
    }

    public void emit(View emitter, int particlesPerSecond) {
        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        int[] from = new int[2];
        int[] origin = new int[2];
        emitter.getLocationInWindow(from);
        content.getLocationInWindow(origin);
        final float x = from[0] - origin[0] + emitter.getWidth() / 2f;
        final float y = from[1] - origin[1] + emitter.getHeight() / 2f;
        // Emits a fixed count and stops: particlesPerSecond times timeToLive in seconds, at least
        // 1 and at most maxParticles, e.g. 10 per second for 2000 ms gives 20; the leonids emitter
        // keeps emitting at this rate, within maxParticles alive, until stopEmitting is called.
        long count = Math.min(mMaxParticles, Math.max(1, particlesPerSecond * mTimeToLive / 1000));
        for (int n = 0; n < count; n++) {
            content.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addParticle(content, x, y);
                }
            }, n * 1000L / Math.max(1, particlesPerSecond));
        }
    }

    private void addParticle(final ViewGroup content, float x, float y) {
        final ImageView particle = new ImageView(mActivity);
        particle.setImageResource(mDrawableResId);
        content.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        float startX = x - particle.getDrawable().getIntrinsicWidth() / 2f;
        float startY = y - particle.getDrawable().getIntrinsicHeight() / 2f;
        float density = mActivity.getResources().getDisplayMetrics().density;
        float speed = (mSpeedMin + mRandom.nextFloat() * (mSpeedMax - mSpeedMin)) * density;
        double angle = Math.toRadians(mMinAngle + mRandom.nextInt(mMaxAngle - mMinAngle + 1));
        float distance = speed * mTimeToLive;
        ObjectAnimator move = ObjectAnimator.ofPropertyValuesHolder(particle,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startX, startX + (float) (distance * Math.cos(angle))),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startY, startY + (float) (distance * Math.sin(angle))));
        move.setDuration(mTimeToLive);
        move.start();
        for (a modifier : mModifiers) {
            modifier.apply(particle);
        }
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(particle);
            }
        }, mTimeToLive);
    }
}

