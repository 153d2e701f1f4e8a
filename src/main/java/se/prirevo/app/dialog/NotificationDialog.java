/*
 * Shows a notification's image, title, body and button, and when the main button is tapped, hands
 * the stored action and its value to the listener. createArguments builds the expected Bundle, and
 * newInstance takes its arguments straight from an intent's extras.
 */
package se.prirevo.app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class NotificationDialog extends BaseDialog {

    private NotificationActionListener listener;


    public static NotificationDialog newInstance(Intent intent) {
        NotificationDialog dialog = new NotificationDialog();
        // The extras are used directly as the arguments, so they must carry the keys that
        // createArguments writes.
        dialog.setArguments(intent.getExtras());
        return dialog;
    }

    public static Bundle createArguments(String image, String titleText, String bodyText, String buttonText, NotificationAction action, String actionValue, boolean showDialog) {
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", image);
        bundle.putString("titleText", titleText);
        bundle.putString("bodyText", bodyText);
        bundle.putString("btnText", buttonText);
        bundle.putSerializable("action", action);
        bundle.putString("actionValue", actionValue);
        // Stored here but not read by this class.
        bundle.putBoolean("showDialog", showDialog);
        return bundle;
    }

    public NotificationDialog setListener(NotificationActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void bindContent(View view) {

        super.bindContent(view);
        setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap reports nothing.
                if (listener != null) {
                    NotificationAction action = (NotificationAction) getArguments().getSerializable("action");
                    String actionValue = getArguments().getString("actionValue");
                    listener.onAction(action, actionValue);
                }
            }
        });
    }

    @Override
    public String getDialogName() {
        return "NotificationDialog";
    }


}
