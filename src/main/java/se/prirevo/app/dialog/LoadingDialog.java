/*
 * Creates a loading dialog with a title and a line of text that the user cannot cancel.
 */
package se.prirevo.app.dialog;

import android.os.Bundle;

import se.prirevo.app.R;

public class LoadingDialog extends BaseDialog {

    @Override
    protected int getLayoutId() {
        return R.layout.loading_dialog;
    }

    @Override
    public String getDialogName() {
        return "LoadingDialog";
    }

    public static LoadingDialog newInstance(String titleText, String buttonText) {

        LoadingDialog fragment = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("titleText", titleText);
        // The buttonText parameter is stored under the bodyText key.
        args.putString("bodyText", buttonText);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

}
