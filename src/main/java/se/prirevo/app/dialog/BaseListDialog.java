/*
 * Shows a list-style dialog with a title, body, checkbox row and one button, filled from arguments
 * built by createArguments. onCreateView inflates the fixed layout and binds it. The progress bar
 * is made visible once the view exists, and the button dismisses the dialog before calling
 * buttonClickListener.
 */
package se.prirevo.app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.prirevo.app.R;
import se.prirevo.app.analytics.BaseAnalytics;

public class BaseListDialog extends SafeDialogFragment {
    /**
     * Set by subclasses; onButtonClicked calls it after dismissing.
     */
    protected View.OnClickListener buttonClickListener;

    /**
     * Key names here must match the ones bindViews reads.
     */
    protected static Bundle createArguments(String titleText, String bodyText, String checkBoxText, String buttonText) {
        Bundle args = new Bundle();
        args.putString("titleText", titleText);
        args.putString("bodyText", bodyText);
        args.putString("checkboxText", checkBoxText);
        args.putString("btnText", buttonText);
        return args;
    }

    private void bindViews(View rootView) {
        Bundle args = getArguments();
        // Without arguments the layout stays in its inflated state and, unlike BaseDialog, the
        // dialog is not dismissed.
        if (args == null) {
            return;
        }

        // Title
        String titleText = args.getString("titleText");
        BaseAnalytics.trackScreen(getActivity(), titleText);

        if (!TextUtils.isEmpty(titleText)) {
            TextView title = rootView.findViewById(R.id.base_list_dialog_title);
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }

        // Body text
        String bodyText = args.getString("bodyText");
        if (!TextUtils.isEmpty(bodyText)) {
            TextView body = rootView.findViewById(R.id.base_list_dialog_text);
            body.setText(bodyText);
            body.setVisibility(View.VISIBLE);
        }

        // Checkbox text
        String checkboxText = args.getString("checkboxText");
        if (!TextUtils.isEmpty(checkboxText)) {
            TextView checkBody = rootView.findViewById(R.id.base_list_dialog_checkbox_text);
            checkBody.setText(checkboxText);
            checkBody.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.base_list_dialog_checkbox_container).setVisibility(View.VISIBLE);
        }

        // Button
        String buttonText = args.getString("btnText");
        // The click handler is attached only when button text exists, so an empty button never
        // becomes visible or clickable.
        if (!TextUtils.isEmpty(buttonText)) {
            TextView button = rootView.findViewById(R.id.base_list_dialog_button);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(v);
                }
            });
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.base_list_dialog, container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress bar is shown for every instance; hiding it is left to subclasses or
        // callers.
        ProgressBar progressBar = view.findViewById(R.id.base_list_dialog_progressbar);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void onButtonClicked(View view) {
        dismiss();

        if (buttonClickListener != null) {
            buttonClickListener.onClick(view);
        }
    }
}
