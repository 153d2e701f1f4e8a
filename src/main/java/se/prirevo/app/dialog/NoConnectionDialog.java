/*
 * Builds a unique, non-cancellable dialog that tells a VisibilityListener which button was
 * pressed: the confirm button reports onHide and the first option reports onShow.
 */
package se.prirevo.app.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;

import se.prirevo.app.util.VisibilityListener;

public class NoConnectionDialog extends BaseDialog {

    /**
     * Static, so it is shared by every instance and replaced by each newInstance call; because it
     * is not in the arguments Bundle, a recreated dialog still reaches it.
     */
    private static VisibilityListener sCallback;

    @Override
    public String getDialogName() {
        return "NoConnectionDialog";
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    public static NoConnectionDialog newInstance(@DrawableRes int image, String titleText, String bodyText, String buttonText, String option1ButtonText, VisibilityListener callback) {

        sCallback = callback;

        NoConnectionDialog fragment = new NoConnectionDialog();
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("titleText", titleText);
        args.putString("bodyText", bodyText);
        args.putString("btnText", buttonText);
        args.putString("option1BtnText", option1ButtonText);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    protected void bindContent(View view) {

        setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers newInstance having been given a null callback.
                if (sCallback != null) {sCallback.onHide();}
            }
        });

        setOption1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sCallback != null) {sCallback.onShow();}
            }
        });

        super.bindContent(view);
    }
}
