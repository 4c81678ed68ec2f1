package com.cymevia.general.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Small view animations shared by the SDK's views.
 */
public class SdkAnimationsUtils {

    /** The whole press animation, down and back, in ms. */
    public static final long CLICK_ANIMATION_DURATION = 150;

    /** The scale the view shrinks to while pressed. */
    private static final float PRESSED_SCALE = 0.9f;

    /**
     * Plays a press on the view: it shrinks a little and grows back, in
     * {@link #CLICK_ANIMATION_DURATION} ms. The listener hears the animation's callbacks, so its
     * onAnimationEnd runs once the view is back to its size.
     *
     * @param view
     *            the view to animate
     * @param listener
     *            the listener of the animation, or null
     */
    public static void animateClick(final View view, final Animator.AnimatorListener listener) {
        ObjectAnimator pressDown = scale(view, 1f, PRESSED_SCALE);
        ObjectAnimator release = scale(view, PRESSED_SCALE, 1f);
        AnimatorSet press = new AnimatorSet();
        // The release starts only when pressDown ends, so the whole press takes 75 + 75 = 150 ms.
        press.playSequentially(pressDown, release);
        if (listener != null) {
            // The listener is set on the set, not on the halves, so each callback fires once for
            // the whole press.
            press.addListener(listener);
        }
        press.start();
    }

    /**
     * Makes half of the press: both scales of the view from one value to the other.
     *
     * @param view
     *            the view to animate
     * @param from
     *            the start scale
     * @param to
     *            the end scale
     * @return the animator
     */
    private static ObjectAnimator scale(final View view, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        // Each half takes 150 / 2 = 75 ms, using integer division on the long value.
        animator.setDuration(CLICK_ANIMATION_DURATION / 2);
        return animator;
    }
}
