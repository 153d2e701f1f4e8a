/*
 * Keeps a process-wide queue of SafeDialogFragments so that only one is shown at a time. enqueue
 * appends and shows straight away if nothing is current. Each queued fragment gets this queue as a
 * dismiss listener, so dismissing the current dialog shows the next one. enqueueFirst pushes a
 * dialog ahead of the current one by dismissing the current dialog silently and re-queuing it
 * behind the new one. Entries whose activity is gone, whose FragmentManager has saved state or
 * whose fragment is already added are logged and skipped.
 */
package se.prirevo.app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class DialogQueue implements DialogInterface.OnDismissListener{

    private static DialogQueue instance = null;

    /**
     * Created on first use and shared from then on.
     */
    public static DialogQueue getInstance() {
        if (instance == null) {
            instance = new DialogQueue();
        }

        return instance;
    }

    private static class DialogEntry {
        public final SafeDialogFragment dialog;
        /**
         * A weak reference, so a queued entry does not keep a finished activity from being garbage
         * collected.
         */
        public final WeakReference<AppCompatActivity> activity;
        DialogEntry(SafeDialogFragment d, AppCompatActivity c) {
            dialog = d;
            activity = new WeakReference<>(c);
        }
    }
    private DialogEntry current = null;
    private final LinkedList<DialogEntry> queue = new LinkedList<>();

    /**
     * Takes the queue head as current and shows it. A blocked entry is logged and the method
     * recurses, so a run of blocked entries is drained until one shows or the queue is empty,
     * which leaves current null.
     */
    private void showNext() {
        current = queue.poll();
        if (null == current) {
            return;
        }

        String message = null;

        FragmentManager manager = null;

        AppCompatActivity activity = current.activity.get();
        if (activity == null) {
            message = "Activity is null.";
        } else {
            manager = activity.getSupportFragmentManager();
            if (manager == null) {
                message = "FragmentManager is null. IsFinishing: " + activity.isFinishing();
            } else if (manager.isStateSaved()) {
                message = "App is in saved state. IsFinishing: " + activity.isFinishing();
            } else if (current.dialog.isAdded()) {
                String title = null;
                Bundle args = current.dialog.getArguments();
                if (args != null && current.dialog instanceof BaseDialog) {
                    title = args.getString("titleText");
                } else if (args != null && current.dialog instanceof BaseListDialog) {
                    title = args.getString("titleText");
                } else {
                    title = "Unknown dialog or arguments is null";
                }
                message = "Dialog fragment is already added: " + title;
            }
        }

        if (!TextUtils.isEmpty(message)) {
            Crashlytics.logException(new Exception("Blocked " + current.dialog.getDialogName() + " because " + message));
            showNext();
            return;
        }

        current.dialog.show(manager, current.dialog.getDialogName());
    }

    /**
     * Returns false, without queuing, when a unique dialog's name matches the current dialog or
     * any queued one.
     */
    public boolean enqueue(SafeDialogFragment dialog, AppCompatActivity context) {
        if (dialog.isUnique() && isQueued(dialog)) {
            return false;
        }

        queue.add(createEntry(dialog, context));
        if (null == current)
            showNext();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after each listened dialog is dismissed normally. A silent dismiss skips it, so
        // addFirstEntry advances the queue itself.
        if (queue.isEmpty())
            current = null;
        else
            showNext();
    }

    /**
     * Example: current A, queue [B]; enqueueFirst(C) makes the queue [C, A, B], dismisses A
     * silently and shows C, leaving [A, B]. Once C is dismissed, A is shown again.
     */
    public void enqueueFirst(SafeDialogFragment dialog, AppCompatActivity context) {
        if (current == null) {
            queue.add(createEntry(dialog, context));
            showNext();
            return;
        }

        if (dialog.isUnique() && isQueued(dialog)) {
            // The same unique dialog is already showing, so the new entry replaces it and current
            // is not re-queued.
            if (isSameDialog(dialog, current.dialog)) {
                addFirstEntry(createEntry(dialog, context));
                return;
            }

            int index = indexOfDialog(dialog);
            if (index > -1) {
                queue.remove(index);

                queue.addFirst(current);
                addFirstEntry(createEntry(dialog, context));
            }
        } else {
            queue.addFirst(current);
            addFirstEntry(createEntry(dialog, context));
        }
    }

    /**
     * Drops pending entries and forgets the current one without dismissing a dialog that is on
     * screen.
     */
    public void clear() {
        queue.clear();
        current = null;
    }

    /**
     * Identity is by getDialogName, not by fragment instance.
     */
    private boolean isSameDialog(SafeDialogFragment first, SafeDialogFragment second) {
        return first.getDialogName().equals(second.getDialogName());
    }

    private int indexOfDialog(SafeDialogFragment f) {
        for (int i = 0; i < queue.size(); i++) {
            if (isSameDialog(f, queue.get(i).dialog)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * If current is already dismissed, the entry just waits at the head for the next showNext.
     */
    private void addFirstEntry(DialogEntry entry) {
        queue.addFirst(entry);
        if (!current.dialog.isDismissed()) {
            current.dialog.dismissSilently();
            showNext();
        }
    }

    private boolean isQueued(SafeDialogFragment dialog) {
        if (current != null && isSameDialog(dialog, current.dialog)) {
            return true;
        }

        for (DialogEntry existingEntry : queue) {
            if (isSameDialog(existingEntry.dialog, dialog)) {
                return true;
            }
        }

        return false;
    }

    private DialogEntry createEntry(SafeDialogFragment fragment, AppCompatActivity context) {
        // Registering here is what lets onDismiss advance the queue.
        fragment.addDismissListener(this);
        return new DialogEntry(fragment, context);
    }
}
