/*
 * DialogFragment that tracks its own shown or dismissed state and refuses to dismiss through a
 * FragmentManager that is missing, has saved state or is destroyed, logging the block instead.
 * Dismiss listeners are kept in a list and called from onDismiss. dismissSilently suppresses that
 * call for one dismissal, which lets DialogQueue swap dialogs without advancing its queue.
 */
package se.prirevo.app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class SafeDialogFragment extends DialogFragment {

    protected List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();

    /**
     * Starts true and becomes false only after show.
     */
    private boolean dismissed = true;

    /**
     * Set false by dismissSilently for exactly one onDismiss, which sets it back to true.
     */
    private boolean notifyListeners = true;

    /**
     * Subclasses must override this; the base version throws a NullPointerException.
     */
    public String getDialogName() {
        // Subclasses must provide a name
        throw null;
    }

    /**
     * Unique dialogs are not queued twice under the same name.
     */
    public boolean isUnique() {
        return false;
    }

    private boolean isFragmentManagerUsable() {
        String message = null;

        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            message = "FragmentManager is null.";
        } else if (manager.isStateSaved()) {
            message = "FragmentManager is in saved state.";
        } else if (manager.isDestroyed()) {
            message = "FragmentManager is destroyed.";
        }

        if (!TextUtils.isEmpty(message)) {
            Crashlytics.logException(new Exception("Blocked " + getDialogName() + " because " + message));
            return false;
        }
        return true;
    }

    public SafeDialogFragment addDismissListener(DialogInterface.OnDismissListener l) {
        dismissListeners.add(l);
        return this;
    }

    @Override
    public void dismiss() {
        // The flag is set even when the real dismiss is skipped, so a blocked dismiss still counts
        // as dismissed.
        if (!dismissed && isFragmentManagerUsable()) {
            super.dismiss();
        }
        dismissed = true;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismissSilently() {
        if (!dismissed && isFragmentManagerUsable()) {
            notifyListeners = false;
            super.dismiss();
        }
        dismissed = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!notifyListeners) {
            notifyListeners = true;
            return;
        }

        for (DialogInterface.OnDismissListener l : dismissListeners) {
            l.onDismiss(dialog);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        dismissed = false;
    }
}
