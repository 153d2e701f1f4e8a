// Stand-in for AdColony's obfuscated ad options (not served): a confirmation dialog, b result dialog.
package com.adcolony.sdk;

public class b_2 {
    boolean confirmationDialog;
    boolean resultsDialog;

    public b_2 a(boolean show) {
        confirmationDialog = show;
        return this;
    }

    public b_2 b(boolean show) {
        resultsDialog = show;
        return this;
    }
}
