/*
 * Plays a coin-reward animation in a full-screen overlay window and counts a credit balance up to
 * a new total. The constructor stacks the coins at the start point, adds the overlay and starts a
 * redraw timer. Once the container is first laid out, runAnimation drives two passes of moveCoins:
 * first the coins scatter around the start point, then they fly to the end point. Each pass runs
 * the next step from its transition's end callback. The listener hears onFlyEnd between the passes
 * and onAnimationEnd before removeOverlay tears the window down.
 */
package se.prirevo.app.credits;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.transition.ArcMotion;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import se.prirevo.app.R;
import se.prirevo.app.util.CoinBalance;

/**
 * Helper class for animating coins
 */
public class CoinAnimation {

    /**
     * Callbacks in order: onFlyEnd after the scatter pass ends, onAnimationEnd after the
     * fly-to-end pass ends and just before the overlay is removed. Neither runs if a pass is
     * cancelled.
     */
    public interface Listener {
        void onFlyEnd();
        void onAnimationEnd();
    }

    /**
     * Overlay root that holds one ImageView per coin; it is added straight to the WindowManager,
     * not to an activity layout.
     */
    private ViewGroup container;

    private int coinCount;

    private int flyDuration;

    private int countDuration;

    /**
     * Half-width in pixels of the square around the start point that coins scatter into.
     */
    private int splitArea;
    /**
     * Credits being added; the final balance written is baseAmount + amount.
     */
    private int amount;
    private int baseAmount;

    private WindowManager windowManager;
    private CountDownTimer timer;
    private Listener listener;

    public CoinAnimation(Context context, final float startX, final float startY, final float endX, final float endY,
                         final int amount, final int baseAmount,
                         Listener listener) {
        Resources resources = context.getResources();
        // With a split area of 40 px, each coin lands within -40..40 px of the scatter point on
        // each axis.
        splitArea = resources.getDimensionPixelSize(R.dimen.credits_animation_split_area);

        this.amount = amount;
        this.baseAmount = baseAmount;
        coinCount = coinCountFor(amount);
        this.listener = listener;
        // Example: amount 250 gives 25 coins, so flyDuration = 400 + 25*25 = 1025 ms and
        // countDuration = 800*25 = 20000 ms; the redraw timer then lasts 21025 ms.
        flyDuration = 400 + coinCount * 25;
        countDuration = 800 * coinCount;

        container = new FrameLayout(context);

        Handler handler = new Handler();

        final int iconSize = resources.getDimensionPixelSize(R.dimen.credits_animation_icon_size);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
        for (int i = 0; i < coinCount; ++i) {
            final ImageView coin = new ImageView(context);
            coin.setX(startX);
            coin.setY(startY);
            // Coins start at half size and grow to full scale during the scatter pass.
            coin.setScaleX(0.5f);
            coin.setScaleY(0.5f);
            coin.setBackgroundResource(R.drawable.coin_animation);

            // Frame animations start 20 ms apart per coin, so the coin flips are not in sync; coin
            // 10 starts after 200 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) coin.getBackground()).start();
                }
            }, i*20);

            container.addView(coin, params);
        }

        // Transitions need laid-out views to record start bounds, so the animation waits for the
        // first layout pass. The listener removes itself first so later layouts don't start the
        // animation again.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                runAnimation(startX, startY, endX, endY);
            }
        });

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Full-screen transparent overlay that is neither touchable nor focusable, so touches and
        // key focus still reach the windows below it.
        WindowManager.LayoutParams wParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT );

        windowManager.addView(container, wParams);

        // Invalidates the overlay every 10 ms for the whole fly and count time so the window keeps
        // redrawing while coins move. It stops early if removeOverlay cancels it.
        timer = new CountDownTimer(flyDuration+countDuration, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (container != null && container.isAttachedToWindow()) {
                    container.invalidate();
                }
            }

            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }

    /**
     * Stops the redraw timer and detaches the overlay. A second call finds the timer null and the
     * container detached, so it does nothing.
     */
    private void removeOverlay() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (windowManager != null && container != null && container.isAttachedToWindow()) {
            windowManager.removeView(container);
        }
    }

    public int getFlyDuration() {
        return flyDuration;
    }

    /**
     * Scatters the coins around (flyX, flyY) at full scale over 400 ms. When that set ends, it
     * flies them to (endX, endY) at half scale over 800 ms. A second timer counts the balance up
     * meanwhile.
     */
    private void runAnimation(final float flyX, final float flyY, final float endX, final float endY) {
        // First pass, make everything fly out from center
        TransitionSet set = new TransitionSet();
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            set.addTransition(createCoinTransition(child, i*25));
        }

        // Pass one: spread = true, so each coin gets its own random spot near the fly point.
        moveCoins(flyX, flyY, true, 1, new AccelerateDecelerateInterpolator(), 400, new Runnable() {
            @Override
            public void run() {
            if (listener != null) {
                listener.onFlyEnd();
            }
            // Second pass, fly to end point
            moveCoins(endX, endY, false, 0.5f, new AccelerateInterpolator(), 800, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                    removeOverlay();
                }
            });

            // Add credits after second pass finishes animation
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Over 800 ms, ticking every 50 ms, it writes rising intermediate balances;
                    // onFinish writes the exact total, because truncated ticks may stop short of
                    // amount.
                    new CountDownTimer(800, 50) {
                        @Override
                        public void onFinish() {
                            CoinBalance.setCredits(baseAmount + amount, true);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // millisUntilFinished falls from 800 toward 0, so t rises from 0
                            // toward 1. Example: 600 ms left gives t = 0.25, and with amount 200
                            // the balance shows baseAmount + 50.
                            float t = Math.abs(millisUntilFinished / 800f - 1);
                            int currentIncrement = (int)(t*amount);
                            CoinBalance.setCredits(baseAmount + currentIncrement, true);
                        }
                    }.start();
                }}, 800);
            }
        });
    }

    /**
     * Move coins.
     *
     * @param x New end x-coordinate
     * @param y New end y-coordinate
     * @param spread true if coins should be spread, false if not
     * @param scale Final scale of coin
     * @param interpolator Interpolator to use
     * @param duration Duration for animation
     */
    private void moveCoins(float x, float y, boolean spread, float scale, Interpolator interpolator, int duration,
                           final Runnable onEnd) {
        // Each coin gets its own ChangeTransform on an arc plus ChangeBounds, delayed 25 ms per
        // index. With 25 coins the last one starts 600 ms after the first.
        TransitionSet set = new TransitionSet();
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            Transition transition = new ChangeTransform();
            transition.setPathMotion(new ArcMotion());
            transition.setDuration(duration);
            transition.setInterpolator(interpolator);
            transition.setStartDelay(i*25);

            // Combine ChangeTransform and ChangeBounds for each coin
            TransitionSet childSet = new TransitionSet();
            childSet.addTransition(transition);
            childSet.addTransition(new ChangeBounds());
            childSet.addTarget(child);

            set.addTransition(childSet);
        }

        // onEnd runs only when the whole set ends. A cancelled set does not run it, but removes the
        // overlay and its redraw timer.
        set.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                removeOverlay();
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });

        // This must come before the position and scale changes below. The transition records
        // current values now and animates to the values set after it; reversing the order would
        // make coins jump.
        TransitionManager.beginDelayedTransition(container, set);

        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (spread) {
                // Math.random() * (2s + 1) - s lies in [-s, s + 1), and the int cast truncates
                // toward zero. With s = 40, an offset of -39.5 becomes -39 and 40.9 becomes 40, so
                // offsets fall in -40..40.
                child.setX((int)(-splitArea + Math.random() * (splitArea-(-splitArea) + 1)) + x);
                child.setY((int)(-splitArea + Math.random() * (splitArea-(-splitArea) + 1)) + y);
            } else {
                child.setX(x);
                child.setY(y);
            }
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    /**
     * Create a Transition that moves and scales a single coin.
     */
    private Transition createCoinTransition(View view, int startDelay) {
        Transition transition = new ChangeTransform();

        transition.setPathMotion(new ArcMotion());

        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        transition.setStartDelay(startDelay);

        TransitionSet set = new TransitionSet();
        set.addTransition(transition);
        set.addTransition(new ChangeBounds());
        set.addTarget(view);

        return set;
    }

    /**
     * Below 100 gives 12 coins, 100 to 399 gives 25, and 400 or more gives 35; for example, amount
     * 100 yields 25.
     */
    private static int coinCountFor(int amount) {
        if (amount < 100) {
            return 12;
        }
        if (amount >= 400) {
            return 35;
        }
        return 25;
    }

}
