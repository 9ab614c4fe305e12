// Stands in for the particle library (leonids): the alpha modifier of a particle.
package com.plattysoft.leonids.b;

import android.animation.ObjectAnimator;
import android.view.View;

public class a {
    private final int mFromAlpha;
    private final int mToAlpha;
    private final long mStartMillis;
    private final long mEndMillis;

    public a(int fromAlpha, int toAlpha, long startMillis, long endMillis) {
        mFromAlpha = fromAlpha;
        mToAlpha = toAlpha;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
    }

    /** Fades the particle from fromAlpha to toAlpha between startMillis and endMillis of its life. */
    public void apply(View particle) {
        particle.setAlpha(mFromAlpha / 255f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(particle, View.ALPHA, mFromAlpha / 255f, mToAlpha / 255f);
        animator.setStartDelay(mStartMillis);
        animator.setDuration(mEndMillis - mStartMillis);
        animator.start();
    }
}
