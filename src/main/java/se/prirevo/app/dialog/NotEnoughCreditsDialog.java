/*
 * Tells the user they lack credits and, when a quick-credits offer is available, lets the main
 * button start that offer. While the offer runs, a progress bar shows; on completion, the dialog
 * closes and the caller's listener gets onConfirm. A dismiss requested while the dialog is not
 * resumed is deferred until the next onResume. Dismissing also stops the rewarded ad through
 * CreditsManager.
 */
package se.prirevo.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import se.prirevo.app.R;
import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.credits.QuickCredits;
import se.prirevo.app.list.detail.CreditsDialogListener;
import se.prirevo.app.network.CompletionCallback;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.RevealAnimator;

public class NotEnoughCreditsDialog extends BaseDialog {

    /**
     * Static, so the offer from the latest newInstance call is what every instance's bindContent
     * sees.
     */
    private static QuickCredits credits;

    private CreditsDialogListener callback;
    private ProgressBar progressBar;
    private boolean dismissPending;

    @Override
    public void dismiss() {
        // A dismiss that arrives while the dialog is not resumed is only recorded here, then
        // carried out in onResume.
        if (!isResumed()) {
            dismissPending = true;
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        CreditsManager.getInstance().stopRewardedAd();
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        if (progressBar.isAttachedToWindow()) {
            RevealAnimator.hide(progressBar);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (dismissPending) {
            // Replays the dismiss that was deferred while the dialog was not resumed.
            dismiss();
            dismissPending = false;
        }
        super.onResume();
    }

    public static NotEnoughCreditsDialog newInstance(Context context, QuickCredits quickCredits) {
        NotEnoughCreditsDialog fragment = new NotEnoughCreditsDialog();


        credits = quickCredits;

        Bundle args = new Bundle();
        args.putInt("image", R.drawable.not_enough_credits);

        // The title differs between a zero balance and a balance that is merely too low.
        if (CoinBalance.getBalance() == 0  ) {
            args.putString("titleText", context.getString(R.string.not_enough_credits_no_credits_dialog_title));
        } else {
            args.putString("titleText", context.getString(R.string.not_enough_credits_not_enough_credits_dialog_title));
        }


        if (credits != null && credits.isAvailable()) {
            // Without an available offer, no main button text is set; otherwise the text is
            // formatted with the offer's amount.
            args.putString("btnText", context.getString(credits.getButtonTextRes(), credits.getAmount()));
        }

        args.putString("option1BtnText", context.getResources().getString(R.string.not_enough_credits_dialog_ok_button_text));
        args.putString("option2BtnText", context.getResources().getString(R.string.not_enough_credits_dialog_cancel_button_text));

        fragment.setArguments(args);

        return fragment;
    }

    public void setCallback(CreditsDialogListener callback) {
        this.callback = callback;
    }

    @Override
    protected void bindContent(View view) {
        super.bindContent(view);
        // Turned off so a main button tap leaves the dialog open while the offer runs; the dialog
        // closes from onConfirm instead.
        setDismissOnClick(false);

        progressBar = view.findViewById(R.id.base_dialog_button_progress_bar);

        if (credits != null && credits.isAvailable()) {
            setMainClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final CreditsDialogListener listener = new CreditsDialogListener() {
                        @Override
                        public void onCancel() {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }

                        @Override
                        public void onConfirm() {
                            // Dismisses before notifying the caller; if the dialog is not resumed
                            // at that moment, the dismiss is deferred.
                            dismiss();
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    };

                    RevealAnimator.show(progressBar);
                    // Both the completion callback and the listener end in onConfirm; the listener
                    // also carries onCancel back to the caller.
                    credits.start(getContext(), new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                listener.onConfirm();
                            }
                        },
                        listener
                    );
                }
            });
        }
    }

    @Override
    public String getDialogName() {
        return "NotEnoughCreditsDialog";
    }

}
