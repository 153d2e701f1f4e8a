/*
 * Shows a dialog whose image, title, body, main button and up to two option buttons are all driven
 * by argument Bundle keys. bindContent fills and reveals views from those keys, and onCreateView
 * wires each button to the matching on*Clicked handler. That handler dismisses the dialog and then
 * calls the listener stored by the fluent setters. usesMainButton decides, in both places, whether
 * the main text goes on the centred main button or the offset one.
 */
package se.prirevo.app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import se.prirevo.app.R;
import se.prirevo.app.analytics.BaseAnalytics;
import se.prirevo.app.util.ImageLoader;

public class BaseDialog extends SafeDialogFragment {

    private View.OnClickListener mainClickListener;
    private View.OnClickListener option1ClickListener;
    private View.OnClickListener option2ClickListener;

    /**
     * Only the main button honours this flag; the option buttons always dismiss.
     */
    protected boolean dismissOnClick = true;

    /**
     * True when both option texts are set or neither is, which selects the main button. Exactly
     * one option text selects the offset button so it can sit beside the single option. Missing
     * arguments dismiss the dialog and return false.
     */
    private boolean usesMainButton() {
        Bundle args = getArguments();
        if (args == null) {
            dismiss();
            return false;
        }

        String option1ButtonText = args.getString("option1BtnText");
        String option2ButtonText = args.getString("option2BtnText");
        boolean twoOptionsSet = !TextUtils.isEmpty(option1ButtonText) && !TextUtils.isEmpty(option2ButtonText);
        boolean noOptionsSet = TextUtils.isEmpty(option1ButtonText) && TextUtils.isEmpty(option2ButtonText);
        return noOptionsSet || twoOptionsSet;
    }

    @Override
    public SafeDialogFragment addDismissListener(DialogInterface.OnDismissListener l) {
        withDismissListener(l);
        return this;
    }

    protected void onOption1Clicked(View view) {
        // Dismisses before calling the listener, so the listener runs with the dialog already
        // closing.
        dismiss();

        if (option1ClickListener != null) {
            option1ClickListener.onClick(view);
        }
    }

    protected void onOption2Clicked(View view) {
        dismiss();

        if (option2ClickListener != null) {
            option2ClickListener.onClick(view);
        }
    }

    protected void onMainClicked(View view) {
        if (dismissOnClick) {
            dismiss();
        }

        if (mainClickListener != null) {
            mainClickListener.onClick(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no window there is nothing to style, so no view is returned.
        Window window = getDialog().getWindow();
        if (window == null) {
            return null;
        }

        // requestFeature must run before any content is attached to the window. The transparent
        // background lets the layout's own shape show without the default frame.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindContent(rootView);

        // Uses the same rule as bindContent, so the click handler lands on whichever button was
        // made visible.
        final View mainButton = usesMainButton() ?
                rootView.findViewById(R.id.base_dialog_main_button) : rootView.findViewById(R.id.base_dialog_main_offset_button);
        if (mainButton != null) {
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMainClicked(view);
                }
            });
        }

        final View option1Button = rootView.findViewById(R.id.base_dialog_option_1_button);
        if (option1Button != null) {
            option1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOption1Clicked(view);
                }
            });
        }

        final View option2Button = rootView.findViewById(R.id.base_dialog_option_2_button);
        if (option2Button != null) {
            option2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOption2Clicked(view);
                }
            });
        }

        // Shifts the dialog vertically by the dimension value, relative to the window's default
        // gravity.
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = (int)getResources().getDimension(R.dimen.generic_dialog_y_offset);
        window.setAttributes(params);

        return rootView;
    }

    /**
     * Sets whether the dialog is dismissed when the main button is clicked.
     * @param dismiss true to dismiss the dialog on main button click, false to do the opposite.
     */
    protected final void setDismissOnClick(boolean dismiss) {
        this.dismissOnClick = dismiss;
    }

    public BaseDialog withDismissListener(DialogInterface.OnDismissListener l) {
        super.addDismissListener(l);
        return this;
    }

    /**
     * Same as setMainClickListener; both replace the single main listener.
     */
    public BaseDialog setConfirmListener(View.OnClickListener listener) {
        setMainClickListener(listener);
        return this;
    }

    public BaseDialog setOption1ClickListener(View.OnClickListener option1Listener) {
        this.option1ClickListener = option1Listener;
        return this;
    }

    public BaseDialog setMainClickListener(View.OnClickListener listener) {
        this.mainClickListener = listener;
        return this;
    }

    /**
     * Fills the layout from arguments. Views stay hidden unless their key holds a value, and
     * subclass layouts must contain each id used here, since lookups are not null-checked.
     */
    protected void bindContent(View rootView) {
        Bundle args = getArguments();
        if (args == null) {
            dismiss();
            return;
        }

        // Image resource
        int imageResource = args.getInt("image");
        // A non-zero resource id wins; imagePath is used only when "image" is 0 or absent.
        if (imageResource != 0) {
            ImageView image = rootView.findViewById(R.id.base_dialog_image);
            image.setImageResource(imageResource);
            image.setVisibility(View.VISIBLE);
        } else {
            // Image path
            String imagePath = args.getString("imagePath");
            if (imagePath != null) {
                ImageView image = rootView.findViewById(R.id.base_dialog_image);
                ImageLoader.loadImage(this, imagePath, image,
                        rootView.findViewById(R.id.base_dialog_image_progress_bar));
                image.setVisibility(View.VISIBLE);
            }
        }

        // Title
        String titleText = args.getString("titleText");
        // The screen is tracked even when the title is null or empty.
        BaseAnalytics.trackScreen(getActivity(), titleText);
        if (!TextUtils.isEmpty(titleText)) {
            TextView title = rootView.findViewById(R.id.base_dialog_title);
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }

        // Body text
        String bodyText = args.getString("bodyText");
        if (!TextUtils.isEmpty(bodyText)) {
            TextView body = rootView.findViewById(R.id.base_dialog_body);
            body.setText(bodyText);
            body.setVisibility(View.VISIBLE);
        }

        // Main button
        String buttonText = args.getString("btnText");
        if (!TextUtils.isEmpty(buttonText)) {
            if (usesMainButton()) {
                Button button = rootView.findViewById(R.id.base_dialog_main_button);
                button.setText(buttonText);
                rootView.findViewById(R.id.base_dialog_main_button_container).setVisibility(View.VISIBLE);
            } else {
                Button mainOffsetButton = rootView.findViewById(R.id.base_dialog_main_offset_button);
                mainOffsetButton.setText(buttonText);
                rootView.findViewById(R.id.base_dialog_main_offset_button_container).setVisibility(View.VISIBLE);
            }
        }

        // Button 1
        String option1ButtonText = args.getString("option1BtnText");
        // Either option's text reveals the shared more-buttons container, so it shows if at least
        // one option is set.
        if (!TextUtils.isEmpty(option1ButtonText)) {
            Button option1Button = rootView.findViewById(R.id.base_dialog_option_1_button);
            option1Button.setText(option1ButtonText);
            option1Button.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.base_container_more_buttons).setVisibility(View.VISIBLE);
        }

        // Button 2
        String option2ButtonText = args.getString("option2BtnText");
        if (!TextUtils.isEmpty(option2ButtonText)) {
            Button option2Button = rootView.findViewById(R.id.base_dialog_option_2_button);
            option2Button.setText(option2ButtonText);
            option2Button.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.base_container_more_buttons).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses override this to swap in a layout with the same view ids.
     */
    protected int getLayoutId() {
        return R.layout.base_dialog;
    }
}
