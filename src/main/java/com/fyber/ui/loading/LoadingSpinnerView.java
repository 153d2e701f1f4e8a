/*
 * Shows a rotating arc over a rounded, tinted square as a loading indicator. The constructor
 * builds a 100 dp background view and a centred 90 dp image of ArcSpinnerDrawable above it, plus
 * one infinite rotation animation. startSpinner and stopSpinner attach that animation to the image
 * and remove it again.
 */
package com.fyber.ui.loading;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fyber.ui.BaseLayout;

public final class LoadingSpinnerView extends BaseLayout {
    private View container;
    private Animation rotation;
    private ImageView spinner;

    public LoadingSpinnerView(Context context) {
        super(context);
        this.container = new View(context);
        // 0.5/0.5 relative to self pivots the rotation on the spinner's own centre.
        this.rotation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Together with the linear interpolator this gives one even turn per second until
        // stopSpinner is called.
        this.rotation.setRepeatCount(Animation.INFINITE);
        this.rotation.setDuration(1000L);
        this.rotation.setInterpolator(new LinearInterpolator());
        // Keeps the rotation's last transform once the animation ends.
        this.rotation.setFillAfter(true);
        int containerSize = dpToPx(100);
        int spinnerSize = dpToPx(90);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(containerSize, containerSize));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-1304543682);
        // A rectangle, rounded by the 8 px corner radius below.
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setUseLevel(false);
        gradientDrawable.setCornerRadius(8.0f);
        this.container.setBackgroundDrawable(gradientDrawable);
        // Added before the spinner, so it is drawn underneath it.
        addView(this.container);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(spinnerSize, spinnerSize);
        // Keeps the 90 dp spinner centred.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The image view comes back from addImageView, so its layout params are set afterwards.
        this.spinner = addImageView(new ArcSpinnerDrawable());
        this.spinner.setLayoutParams(layoutParams);
        setContentDescription("loadingSpinner");
    }

    /**
     * Reuses the single animation object; calling it again restarts the turn from 0 degrees.
     */
    public final void startSpinner() {
        this.spinner.startAnimation(this.rotation);
    }

    public final void stopSpinner() {
        // Removes the animation, so the spinner drops back to its unrotated pose.
        this.spinner.clearAnimation();
    }
}
