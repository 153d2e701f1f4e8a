package se.prirevo.app.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.prirevo.app.R;

/**
 * View showing either a count down timer or a prompt to get additional credits.
 */
public class RevisitingCountDownView extends LinearLayout {
    private CountDownTimer timer;
    /** SystemClock.elapsedRealtime() at which the countdown ends. */
    private long finishTime;
    private TextView countdownView, titleView;
    private View notificationView, checkIcon, iconView;
    private int rewardAmount;
    private String countdownFormat;

    public RevisitingCountDownView(final Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Stored so the title texts set later by startCountdown and onFinish also use this amount.
     */
    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
        if (titleView != null) {
            titleView.setText(getResources().getString(R.string.earn_credits_revisiting_collect_text, this.rewardAmount));
        }
    }

    /**
     * Cancels any running timer first, so only one timer ever updates these views. The view stays
     * disabled until the countdown finishes.
     */
    public void startCountdown(final long seconds) {
        if (timer != null) {
            timer.cancel();
        }

        setEnabled(false);
        notificationView.setVisibility(View.GONE);
        titleView.setText(getResources().getString(R.string.earn_credits_revisiting_next_text, rewardAmount));
        iconView.setAlpha(0.5f);
        checkIcon.setVisibility(View.VISIBLE);
        countdownView.setVisibility(View.VISIBLE);

        // Takes seconds but CountDownTimer works in milliseconds: 90 seconds gives 90000 ms with a
        // tick every 1000 ms.
        finishTime = SystemClock.elapsedRealtime() + seconds * 1000;
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The timer is cancelled on detach, so the views are only touched while the view
                // is attached to a window.
                if (isAttachedToWindow()) {
                    long seconds = millisUntilFinished / 1000;

                    // Splits the remaining time into parts, e.g. 3725 s gives 1 h, 2 min and 5 s.
                    // countdownFormat must accept three integers in that order.
                    final int hours = (int)(seconds / 3600);
                    seconds -= hours * 3600;

                    final int minutes = (int) (seconds / 60);
                    seconds -= minutes * 60;

                    countdownView.setText(String.format(countdownFormat, hours, minutes, (int) seconds));
                }
            }

            @Override
            public void onFinish() {
                // The timer is cancelled on detach; a countdown that runs out meanwhile ends in
                // onAttachedToWindow.
                if (isAttachedToWindow()) {
                    notificationView.setVisibility(View.VISIBLE);
                    titleView.setText(getResources().getString(R.string.earn_credits_revisiting_collect_text, rewardAmount));
                    countdownView.setVisibility(View.INVISIBLE);
                    iconView.setAlpha(1f);
                    checkIcon.setVisibility(View.INVISIBLE);
                    setEnabled(true);
                }
            }
        };
        timer.start();
    }

    /**
     * A countdown cancelled on detach goes on with the time left, rounded up to whole seconds, or
     * ends at once if it ran out meanwhile.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer != null) {
            startCountdown(Math.max(0, (finishTime - SystemClock.elapsedRealtime() + 999) / 1000));
        }
    }

    /**
     * A running timer would keep this view and its context until it ends, so it is cancelled here.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public RevisitingCountDownView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RevisitingCountDownView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RevisitingCountDownView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // Read once here and reused on every tick.
        countdownFormat = context.getString(R.string.earn_credits_revisiting_countdown_text);

        final View root = inflate(context, R.layout.credits_revisiting_countdown_view, this);
        titleView = root.findViewById(R.id.credits_revisiting_title);
        countdownView = root.findViewById(R.id.credits_revisiting_countdown);
        iconView = root.findViewById(R.id.credits_revisiting_icon);
        checkIcon = root.findViewById(R.id.credits_revisiting_check_icon);
        notificationView = root.findViewById(R.id.credits_revisiting_notification);
    }
}
