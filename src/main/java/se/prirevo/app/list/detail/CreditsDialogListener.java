/*
 * Confirm and cancel callbacks that a credits dialog reports back to its caller.
 */
package se.prirevo.app.list.detail;

public interface CreditsDialogListener {
    void onConfirm();
    void onCancel();
}
