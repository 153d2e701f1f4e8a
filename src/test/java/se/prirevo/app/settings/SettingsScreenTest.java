/*
 * Drives the settings fragment on the main screen and checks that each change reaches the engine's
 * stored settings through PrireVoHelper or Connection. openSettings shows the fragment and keeps
 * the settings field pointing at it once its preference list has rows, and preference finds
 * entries by their string-resource keys. Dialogs opened from a preference are awaited with
 * shownDialog until their list has rows, since rows are then clicked by position. Robolectric
 * shadows add the packages, accounts and permissions that the pickers list.
 */
package se.prirevo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.SplashScreenActivity;
import se.prirevo.app.dialog.AppSelectDialog;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.EarnedCreditsDialog;
import se.prirevo.app.dialog.SelectEmailDialog;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.engine.gfx.geometry.LaunchIntentType;
import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.prirevo.units.TemperatureUnit;
import se.prirevo.engine.utils.PrireVoHelper;

/** Each change on the settings screen reaches its preference or the engine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Application app;
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        activity = AppHost.mainScreen();
        openSettings();
    }

    private void openSettings() {
        activity.showFragment("settingsFragment", null, null, false);
        // The lambda also assigns settings, so the field refers to the newest fragment after the
        // settings are reopened.
        AppHost.runUntil(() -> (settings = AppHost.fragment(activity, SettingsFragment.class)) != null
                && settings.getListView() != null && settings.getListView().getChildCount() > 0);
    }

    private Preference preference(int key) {
        return settings.findPreference(app.getString(key));
    }

    private <T extends DialogFragment> T shownDialog(Class<T> type) {
        AppHost.runUntil(() -> AppHost.dialog(activity, type) != null
                && list(AppHost.dialog(activity, type)).getChildCount() > 0);
        return AppHost.dialog(activity, type);
    }

    private static RecyclerView list(DialogFragment dialog) {
        // Every list dialog used here keeps its rows in a RecyclerView with this same id.
        return dialog.getView().findViewById(R.id.base_list_dialog_recycle_view);
    }

    @Test
    public void theTemperatureSwitchSetsTheUnit() {
        // The locale's unit (en-US) until the user switches.
        assertEquals(TemperatureUnit.FAHRENHEIT, PrireVoHelper.getTemperatureUnit(app));
        // The first switch found in the preference list is the temperature one, and clicking it
        // flips the unit to Celsius.
        settings.getListView().findViewById(R.id.drawer_item_switch).performClick();
        assertEquals(TemperatureUnit.CELSIUS, PrireVoHelper.getTemperatureUnit(app));
    }

    @Test
    public void tapToLaunchOffTurnsOffTheEngineClickAndItsAppPickers() {
        preference(R.string.settings_key_sf_click).performClick();
        assertFalse(PrireVoHelper.isClickable(app));
        // With tap-to-launch off, the clock app picker is disabled as well.
        assertFalse(preference(R.string.settings_key_launch_on_click_clock).isEnabled());
    }

    @Test
    public void aClockAppPickedIsTheOneTheEngineLaunches() {
        // Registers an installed package with a launcher activity so that the app picker has it to
        // list. Its row is the first one clicked below.
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = clock.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, launcher);

        preference(R.string.settings_key_launch_on_click_clock).performClick();
        list(shownDialog(AppSelectDialog.class)).getChildAt(0).performClick();

        // The picked package is what the engine now resolves for a clock tap.
        assertEquals("com.example.clock", PrireVoHelper.resolveLaunchApp(app, LaunchIntentType.CLOCK).activityInfo.packageName);
    }

    @Test
    public void anEmailAccountIsConnectedAndDisconnected() {
        // An account of type com.google, together with the GET_ACCOUNTS permission, lets the email
        // picker list it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Preference email = preference(R.string.settings_key_email_connect);

        email.performClick();
        list(shownDialog(SelectEmailDialog.class)).getChildAt(0).performClick();
        assertEquals("Connected as ann@example.com", email.getSummary().toString());
        assertEquals(true, Connection.isConnected(app, Connection.EMAIL));

        // A second click on a connected email opens a DefaultOptionDialog whose confirmation
        // disconnects it.
        email.performClick();
        AppHost.runUntil(() -> AppHost.dialog(activity, DefaultOptionDialog.class) != null);
        // The dialog's main button: with an option button below it, the offset one is shown.
        AppHost.dialog(activity, DefaultOptionDialog.class).getDialog().findViewById(R.id.base_dialog_main_offset_button).performClick();
        AppHost.runUntil(() -> email.getSummary().toString().equals("Not connected"));
        assertFalse(Connection.isConnected(app, Connection.EMAIL));
    }

    @Test
    public void logOutClearsTheAccountAndStartsTheSplashScreen() {
        // The user syncs a Google account from the drawer and opens the settings again.
        activity.findViewById(R.id.drawer_google_container).performClick();
        AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, System.nanoTime() + "@example.com"));
        // The drawer entry becomes disabled once the account is synced.
        AppHost.runUntil(() -> !activity.findViewById(R.id.drawer_google_container).isEnabled());
        // The sync bonus is announced; the user lets the coins fly.
        AppHost.runUntil(() -> AppHost.dialog(activity, EarnedCreditsDialog.class) != null);
        AppHost.dialog(activity, EarnedCreditsDialog.class).getDialog().findViewById(R.id.base_dialog_main_button).performClick();
        AppHost.runUntil(() -> AppHost.dialog(activity, EarnedCreditsDialog.class) == null);
        // Back leaves the current screen, and openSettings then shows the settings again in a
        // fresh fragment.
        activity.onBackPressed();
        openSettings();

        preference(R.string.settings_key_log_out).performClick();
        AppHost.runUntil(() -> AppHost.dialog(activity, DefaultOptionDialog.class) != null);
        // Confirming log-out starts the splash screen, finishes this activity and clears both the
        // sign-in and the credit session.
        AppHost.dialog(activity, DefaultOptionDialog.class).getDialog().findViewById(R.id.base_dialog_main_offset_button).performClick();

        assertEquals(SplashScreenActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(activity.isSignedIn());
        assertFalse(CoinBalance.hasSession());
    }
}
