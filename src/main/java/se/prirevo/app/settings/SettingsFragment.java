/*
 * Builds the settings screen from R.xml.settings and seeds each row from values stored through
 * PrireVoHelper and EmailConnectionManager. This fragment is the single listener for both changes
 * and clicks. Toggle changes are written straight back to storage. Clicks on the launch-app, email
 * and log-out rows open dialogs queued on the shared DialogQueue, and their callbacks store the
 * choice and refresh the matching summary. Connecting email runs as a chain: click, permission
 * check and possible request, provider dialog, Connection.connect, then onConnected refreshes the
 * summary. The host activity must be a MainActivity, because several paths cast getActivity() to
 * it.
 */
package se.prirevo.app.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.app.BaseSignInActivity;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.dialog.AppSelectDialog;
import se.prirevo.app.dialog.BaseDialog;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.SelectEmailDialog;
import se.prirevo.engine.gfx.geometry.LaunchIntentType;
import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.prirevo.connection.ConnectionCallback;
import se.prirevo.engine.prirevo.connection.EmailConnectionParams;
import se.prirevo.engine.prirevo.connection.email.EmailConnectionManager;
import se.prirevo.engine.prirevo.connection.email.EmailProviderType;
import se.prirevo.engine.prirevo.units.TemperatureUnit;
import se.prirevo.engine.utils.PrireVoHelper;

public class SettingsFragment extends PreferenceFragmentCompat
        implements
        Preference.OnPreferenceChangeListener,
        EmailConnectListener,
        Preference.OnPreferenceClickListener,
        ConnectionCallback {

    /**
     * Request code that ties the email permission request to its answer in
     * onRequestPermissionsResult; only this code leads on to the email dialog.
     */
    private static final int EMAIL_REQUEST_CODE = 1001;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getContext();
        // Without a context no stored values can be read, so the screen is left unpopulated.
        if (context == null) return;

        setPreferencesFromResource(R.xml.settings, rootKey);

        // findPreference returns null when the XML lacks the key, so every lookup in this method
        // relies on R.xml.settings defining these keys.
        final TwoOptionSwitchPreference temperatureUnitSwitch = findPreference(getString(R.string.settings_key_temperature_unit));
        TemperatureUnit unit = PrireVoHelper.getTemperatureUnit(context);
        // Stored Fahrenheit leaves the switch unchecked and Celsius checks it; onPreferenceChange
        // maps back the same way, with true becoming CELSIUS.
        temperatureUnitSwitch.setInverted(unit == TemperatureUnit.FAHRENHEIT);
        temperatureUnitSwitch.setOnPreferenceChangeListener(this);

        // PrireVo click
        boolean isOnClickEnabled = PrireVoHelper.isClickable(context);

        final SwitchPreferenceCompat prireVoOnClickSwitch = findPreference(getString(R.string.settings_key_sf_click));
        prireVoOnClickSwitch.setTitle(R.string.settings_sf_click_title);
        prireVoOnClickSwitch.setChecked(isOnClickEnabled);
        prireVoOnClickSwitch.setOnPreferenceChangeListener(this);

        // The two launch rows can only be used while click is on; onPreferenceChange repeats this
        // whenever the switch toggles.
        findPreference(getString(R.string.settings_key_launch_on_click_clock)).setEnabled(isOnClickEnabled);
        findPreference(getString(R.string.settings_key_launch_on_click_calendar)).setEnabled(isOnClickEnabled);

        // Get launch intent infos
        final PackageManager pm = context.getPackageManager();
        final CharSequence systemDefault = getString(R.string.settings_launch_system_default);

        final Preference clockPref = findPreference(getString(R.string.settings_key_launch_on_click_clock));
        clockPref.setOnPreferenceClickListener(this);
        ResolveInfo ri = PrireVoHelper.resolveLaunchApp(context, LaunchIntentType.CLOCK);
        // A null ResolveInfo means no app is resolved for clocks, so the summary falls back to the
        // system default text.
        clockPref.setSummary(ri != null ? ri.loadLabel(pm) : systemDefault);

        ri = PrireVoHelper.resolveLaunchApp(context, LaunchIntentType.CALENDAR);
        final Preference calendarPref = findPreference(getString(R.string.settings_key_launch_on_click_calendar));
        calendarPref.setOnPreferenceClickListener(this);
        calendarPref.setSummary(ri != null ? ri.loadLabel(pm) : systemDefault);

        // Email connect
        findPreference(getString(R.string.settings_key_email_connect)).setOnPreferenceClickListener(this);
        // The summary shows whether an address is already stored.
        updateEmailSummary();

        // Log out
        BaseSignInActivity activity = (MainActivity) getActivity();
        boolean signedIn = activity != null && activity.isSignedIn();

        Preference logOutPref = findPreference(getString(R.string.settings_key_log_out));
        logOutPref.setOnPreferenceClickListener(this);
        logOutPref.setVisible(signedIn);

        Preference accountCategory = findPreference(getString(R.string.settings_key_account_group));
        accountCategory.setVisible(signedIn);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denial ends handling here. For the email request a long snackbar explains the
        // denial; other codes return silently. Only when the loop finds no denial does the email
        // dialog open, continuing the flow started in onPreferenceClick. An empty grantResults
        // array also passes the loop.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (requestCode == EMAIL_REQUEST_CODE) {
                    View view = getView();
                    // The snackbar needs a view to attach to; without one nothing is shown.
                    if (view == null) return;
                    Snackbar.make(view, R.string.permission_email_not_granted_snackbar_text, Snackbar.LENGTH_LONG).show();
                }
                return;
            }
        }

        // All permissions has been granted, call from where the permissions were needed
        if (requestCode == EMAIL_REQUEST_CODE) showEmailConnectDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupToolbar(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // The cast relies on both listened preferences being switches that deliver Boolean values;
        // any other value type throws ClassCastException.
        boolean newBooleanValue = (Boolean)newValue;

        if (key.equals(getString(R.string.settings_key_temperature_unit))) {
            PrireVoHelper.setTemperatureUnit(getContext(), newBooleanValue ? TemperatureUnit.CELSIUS : TemperatureUnit.FAHRENHEIT);
        } else if (key.equals(getString(R.string.settings_key_sf_click))){
            PrireVoEvents.logOnClickToggled(getContext(), newBooleanValue);
            PrireVoHelper.setClickable(getContext(), newBooleanValue);
            findPreference(getString(R.string.settings_key_launch_on_click_clock)).setEnabled(newBooleanValue);
            findPreference(getString(R.string.settings_key_launch_on_click_calendar)).setEnabled(newBooleanValue);
        }

        // Returning true lets the preference accept and keep the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A true result marks the click as handled.
        String key = preference.getKey();

        if (key.equals(getString(R.string.settings_key_launch_on_click_clock))){
            showLaunchAppPicker(preference, LaunchIntentType.CLOCK);
            return true;
        } else if (key.equals(getString(R.string.settings_key_launch_on_click_calendar))){
            showLaunchAppPicker(preference, LaunchIntentType.CALENDAR);
            return true;
        } else if (key.equals(getString(R.string.settings_key_email_connect))){
            Context context = getContext();

            // There are three outcomes. With a stored address, the user is offered a disconnect.
            // With all permissions already granted, the provider dialog opens at once. Otherwise
            // requestMissingPermissions has just asked for the missing permissions and returned
            // false, so the dialog opens later from onRequestPermissionsResult.
            if (EmailConnectionManager.getInstance(context).hasSelectedAddress()) {
                showDisconnectEmailDialog();
            } else if (requestMissingPermissions(EmailConnectionManager.getInstance(context).getPermissions(), EMAIL_REQUEST_CODE)){
                showEmailConnectDialog();
            } else {
                return false;
            }

            return true;
        } else if (key.equals(getString(R.string.settings_key_log_out))) {
            showLogOutDialog();
            return true;
        }

        // Keys this fragment does not know fall through as unhandled.
        return false;
    }

    @Override
    public void onEmailProviderSelected(EmailProviderType emailProviderType, String uri) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The params pair the address with the provider. This fragment is the ConnectionCallback,
        // so a successful connection comes back through onConnected.
        EmailConnectionParams params = new EmailConnectionParams(uri, emailProviderType);
        Connection.connect(params, activity, this);
    }

    @Override
    public void onConnected(Connection connection) {
        // Only EMAIL connections change this screen.
        switch (connection) {
            case EMAIL:
                updateEmailSummary();
                break;
        }
    }

    @Override
    public void onConnectResult(Connection connection, boolean success) {

    }

    /***********
     * DIALOGS *
     ***********/

    private void showDisconnectEmailDialog() {
        final DialogQueue dialogQueue = DialogQueue.getInstance();
        final BaseDialog disconnectEmailDialog = DefaultOptionDialog.newInstanceWithOption(
                0,
                getString(R.string.disconnect_email_dialog_title_text),
                getString(R.string.disconnect_email_dialog_body_text),
                getString(R.string.base_dialog_disconnect_button),
                getString(R.string.base_dialog_cancel_button));
        // Confirming clears the stored address and resets the summary; the cancel button has no
        // listener set here.
        disconnectEmailDialog.setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // The context can be null if the fragment detached while the dialog was open.
                if (context == null) return;
                EmailConnectionManager.getInstance(getContext()).clearSelection(context);

                updateEmailSummary();
            }
        });
        // The cast requires the host to be a MainActivity.
        dialogQueue.enqueue(disconnectEmailDialog, (MainActivity) getActivity());
    }

    private void showEmailConnectDialog() {
        Context context = getContext();
        if (context == null) return;

        final DialogQueue dialogQueue = DialogQueue.getInstance();
        final SelectEmailDialog emailDialog = SelectEmailDialog.newInstance(context, getString(R.string.settings_email_title), getString(R.string.settings_email_summary));

        emailDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is reported through the connection callback as EMAIL with success
                // true.
                onConnectResult(Connection.EMAIL, true);
            }
        });
        // The provider choice comes back in onEmailProviderSelected.
        emailDialog.setListener(this);
        dialogQueue.enqueue(emailDialog, (MainActivity) getActivity());
    }

    private void showLogOutDialog() {
        final DialogQueue dialogQueue = DialogQueue.getInstance();
        final BaseDialog logOutDialog = DefaultOptionDialog.newInstanceWithOption(
                0,
                getString(R.string.settings_log_out),
                getString(R.string.settings_log_out_text),
                getString(android.R.string.yes),
                getString(android.R.string.cancel));
        // Confirming logs the user out through MainActivity, then records the analytics event with
        // the activity as its context.
        logOutDialog.setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity ma = (MainActivity) getActivity();

                if (ma == null) {
                    return;
                }

                ma.logout();
                PrireVoEvents.logLogout(ma);
            }
        });
        // Unlike the other dialogs, this one is queued with the host cast only to
        // AppCompatActivity.
        dialogQueue.enqueue(logOutDialog, (AppCompatActivity) getActivity());
    }

    private void updateEmailSummary() {
        Context context = getContext();
        Preference emailConnectPref = findPreference(getString(R.string.settings_key_email_connect));
        // With a stored address the summary becomes settings_email_connected_as, formatted with
        // that address; with none it goes back to the generic summary text.
        if (EmailConnectionManager.getInstance(context).hasSelectedAddress()) {
            emailConnectPref.setSummary(getString(R.string.settings_email_connected_as, EmailConnectionManager.getInstance(context).getSelectedAddress()));
        } else {
            emailConnectPref.setSummary(R.string.settings_email_summary);
        }
    }

    private void showLaunchAppPicker(final Preference preference, final LaunchIntentType intentType) {
        // Without a fragment manager no picker opens, and the click has no visible effect.
        if (getFragmentManager() != null) {
            final DialogQueue dialogQueue = DialogQueue.getInstance();
            final AppSelectDialog appDialog = AppSelectDialog.newInstance(getContext(), intentType);

            appDialog.setListener(new ResolveInfoCallback() {
                @Override
                public void onAppSelected(ResolveInfo resolveInfo) {
                    Context context = getContext();
                    if (context == null) return;
                    // The label from the package manager feeds both the analytics event and the
                    // summary, so the row shows the picked app at once without resolving it again.
                    String label = String.valueOf(resolveInfo.loadLabel(context.getPackageManager()));

                    if (intentType == LaunchIntentType.CLOCK) {
                        PrireVoEvents.logClockAppSelected(context, label);
                    } else if (intentType == LaunchIntentType.CALENDAR) {
                        PrireVoEvents.logCalendarAppSelected(context, label);
                    }

                    // The choice is stored through PrireVoHelper under the given intent type;
                    // onCreatePreferences reads it back through resolveLaunchApp.
                    PrireVoHelper.setPreferredApp(context, resolveInfo, intentType);
                    preference.setSummary(label);
                }
            });

            dialogQueue.enqueue(appDialog, (MainActivity) getActivity());
        }
    }

    /************
     * HELPERS *
     ************/

    private void setupToolbar(View view) {
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Clearing the built-in title leaves the toolbar_title TextView as the only text shown.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.drawer_item_settings_title));
        toolbar.findViewById(R.id.toolbar_credits_container).setVisibility(View.GONE); // This toolbar element will not be used when at settings.

        MainActivity mainActivity = (MainActivity) getActivity();
        // The toolbar is handed to the activity, which is skipped while the fragment is detached.
        if (mainActivity != null) mainActivity.setupToolbar(toolbar);
    }

    /**
     * Returns true only when nothing is missing. For example, with permissions {A, B} and only A
     * granted, it requests just {B} and returns false; with both granted it requests nothing and
     * returns true. An empty array also yields true. A null context yields false with no request
     * made, so the click is reported as unhandled.
     */
    private boolean requestMissingPermissions(String[] permissions, int requestCode) {
        Context context = getContext();
        if (context == null) return false;

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.size() > 0) {
            // The answer arrives in onRequestPermissionsResult under the same requestCode.
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
            return false;
        } else {
            return true;
        }
    }
}
