package se.prirevo.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

public class RevealAnimator {

    /**
     * show and hide use the centered circle, and show starts without delay.
     */
    public static void show(final View view) {
        reveal(view, true, 0);
    }

    public static void hide(final View view) {
        conceal(view, true);
    }

    public static void reveal(final View view, boolean isCenter, int startDelay) {
        int centerX = 0;
        int centerY = 0;
        float endRadius = 0f;
        // Centered, the circle grows from the middle to the corners: a 200x100 view gives center
        // (100, 50) and radius hypot(100, 50) ≈ 111.8. Otherwise it grows from the top-left corner
        // and spans the diagonal, hypot(200, 100) ≈ 223.6. Before layout both sizes are 0, which
        // gives a radius of 0.
        if (isCenter) {
            // get the center for the clipping circle
            centerX = view.getWidth() / 2;
            centerY = view.getHeight() / 2;

            // get the final radius for the clipping circle
            endRadius = (float) Math.hypot(centerX, centerY);
        } else {
            // get the final radius for the clipping circle
            endRadius = (float) Math.hypot(view.getWidth(), view.getHeight());
        }

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, endRadius);
        anim.setStartDelay(startDelay);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible only when the animation starts, so it stays hidden
                // during startDelay.
                view.setVisibility(View.VISIBLE);
            }
        });

        // start the animation, the view becomes visible when it starts
        anim.start();
    }

    /**
     * Mirror of reveal: the circle shrinks from the same radius down to zero.
     */
    public static void conceal(final View view, boolean isCenter) {
        int centerX = 0;
        int centerY = 0;
        float initialRadius = 0f;
        if (isCenter) {
            // get the center for the clipping circle
            centerX = view.getWidth() / 2;
            centerY = view.getHeight() / 2;

            // get the initial radius for the clipping circle
            initialRadius = (float) Math.hypot(centerX, centerY);
        } else {
            // get the initial radius for the clipping circle
            initialRadius = (float) Math.hypot(view.getWidth(), view.getHeight());
        }

        // create the animation (the final radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, initialRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE rather than GONE keeps the view's size, so a later reveal still has a
                // width and height to compute its radius.
                view.setVisibility(View.INVISIBLE);
            }
        });

        // start the animation
        anim.start();
    }
}
