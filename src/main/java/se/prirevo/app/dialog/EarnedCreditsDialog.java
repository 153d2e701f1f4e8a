/*
 * Shows earned credits and, on the first close attempt by the main button, the back key or cancel,
 * plays a coin animation from the screen centre. While the coins fly, the credits text counts
 * down, and the dialog closes itself when the flight ends. bindContent fills in the number and
 * works out the animation's width limit and margin from the display width and the credits icon.
 * animateCredits passes these into CoinAnimation and drives the countdown with a timer.
 */
package se.prirevo.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import se.prirevo.app.R;
import se.prirevo.app.credits.CoinAnimation;

public class EarnedCreditsDialog extends BaseDialog {

    private int maxWidth;
    private int margin;
    private TextView creditsText;

    /**
     * Set once the animation begins, so repeated taps or back presses do not start a second one.
     */
    private boolean animationStarted;

    private void startCoinAnimation() {
        if (animationStarted) {
            return;
        }
        DisplayMetrics displayMetrics = getDisplayMetrics();
        // Without an attached activity there is no display size, so nothing starts and the flag
        // stays false, which allows a later attempt.
        if (displayMetrics != null) {
            animationStarted = true;
            // The coins start at the middle of the display, for example 540, 1170 on a 1080 by
            // 2340 screen.
            animateCredits(displayMetrics.widthPixels/2, displayMetrics.heightPixels/2);
        }
    }

    private DisplayMetrics getDisplayMetrics() {
        Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        }
        return null;
    }

    @Override
    protected void onMainClicked(View v) {
        if (getView() != null) {
            startCoinAnimation();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because cancel and back handling are overridden, neither closes the dialog directly;
        // both start the animation, and the dialog is dismissed only from onFlyEnd.
        return new Dialog(getContext(), getTheme()) {
            @Override
            public void cancel() {
                startCoinAnimation();
            }

            @Override
            public void onBackPressed() {
                startCoinAnimation();
            }
        };
    }

    public static EarnedCreditsDialog newInstance(@DrawableRes int image, String titleText, String bodyText, int extraCreditsEarned, int extraCreditsBefore) {
        EarnedCreditsDialog fragment = new EarnedCreditsDialog();

        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("titleText", titleText);
        args.putString("bodyText", bodyText);
        args.putInt("extraCreditsEarned", extraCreditsEarned);
        args.putInt("extraCreditsBefore", extraCreditsBefore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void bindContent(View view) {
        creditsText = view.findViewById(R.id.earned_credits_dialog_credits_text);
        int extraCreditsEarned = getArguments().getInt("extraCreditsEarned");
        // With zero earned, the text from the layout is left unchanged.
        if (extraCreditsEarned != 0) {
            creditsText.setText(String.valueOf(extraCreditsEarned));
        }

        super.bindContent(view);

        DisplayMetrics displayMetrics = getDisplayMetrics();
        // If there is no activity, maxWidth and margin keep their default of 0.
        if (displayMetrics != null) {
            float marginFloat = getResources().getDimensionPixelSize(R.dimen.generic_margin);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_credits);

            int width = displayMetrics.widthPixels;
            int iconWidth = drawable.getIntrinsicWidth();
            // For example, 1080 - 96 - 32.0 gives maxWidth 952.
            maxWidth = (int) (width - iconWidth - marginFloat);
            margin = (int) marginFloat;
        }
    }

    private void animateCredits(int touchX, int touchY) {

        Context context = getContext();
        Bundle arguments = getArguments();
        if (context != null && arguments != null) {
            final int extraCreditsEarned = arguments.getInt("extraCreditsEarned");
            final int extraCreditsBefore = arguments.getInt("extraCreditsBefore");

            CoinAnimation flyingCoins = new CoinAnimation(context, touchX, touchY, maxWidth, margin, extraCreditsEarned, extraCreditsBefore, new CoinAnimation.Listener() {

                @Override
                public void onFlyEnd() {
                    // Closing is tied to the end of the coin flight, not to the countdown timer.
                    dismiss();
                }

                @Override
                public void onAnimationEnd() {
                }

            });

            final int flyDuration = flyingCoins.getFlyDuration();

            // Ticks every 25 ms for the length of the flight, so the counter drains in step with
            // the coins.
            new CountDownTimer(flyDuration, 25) {

                public void onTick(long millisUntilFinished) {
                    float coinsLeftRel = (float) millisUntilFinished / flyDuration;
                    // For example, 50 credits earned with a 1000 ms flight and 400 ms left gives a
                    // ratio of 0.4, so 20 is shown.
                    int coinsLeft = (int) (extraCreditsEarned * coinsLeftRel);

                    creditsText.setText(String.valueOf(coinsLeft));
                }

                public void onFinish() {

                }
            }.start();
        }

    }

    @Override
    public String getDialogName() {
        return "EarnedCreditsDialog";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.earned_credits_dialog;
    }

}
