/*
 * Main screen of the app: it hosts one fragment container with a navigation drawer, routes
 * incoming intents (push and reminder opens, detail ids, deep links, invites) to fragments or
 * queued dialogs, and checks the user's account session. onCreate installs the main fragment and
 * the drawer. Each onStart runs daily tasks, the rate-us check and validateSession, which either
 * finishes the session in onSessionReady or falls back to restoring or logging out. Google sign-in
 * moves through the shared accountAction state: signIn, onSignedIn, the server call, then
 * signInCallback, which calls handleAccountResult or handleAccountError, and each of those resets
 * the state to NONE. Dialogs are queued through the DialogQueue singleton, so update,
 * announcement, rate and error dialogs can queue one after another.
 */
package se.prirevo.app;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;
import se.prirevo.app.ad.AdManager;
import se.prirevo.app.analytics.BaseAnalytics;
import se.prirevo.app.analytics.LoginEvent;
import se.prirevo.app.analytics.LoginProvider;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.credits.CreditsFragment;
import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.dialog.BaseDialog;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.NotificationAction;
import se.prirevo.app.dialog.NotificationActionListener;
import se.prirevo.app.dialog.NotificationDialog;
import se.prirevo.app.list.detail.PrireVoDetailFragment;
import se.prirevo.app.model.InAppDialog;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.AccountAction;
import se.prirevo.app.network.ExtraParams;
import se.prirevo.app.network.ListCallback;
import se.prirevo.app.network.RequestManager;
import se.prirevo.app.network.ResultCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerListener;
import se.prirevo.app.notification.NotificationHandler;
import se.prirevo.app.owned.OwnedFragment;
import se.prirevo.app.search.SearchFragment;
import se.prirevo.app.settings.SettingsFragment;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.CreditsListener;
import se.prirevo.app.util.DownloadManager;
import se.prirevo.app.util.InviteHelper;
import se.prirevo.app.util.Logger;
import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;

/**
 * Also acts as the credits listener for CoinBalance and as the list callback for fetchPrireVoList,
 * receiving owned ids in onListLoaded.
 */
public class MainActivity extends BaseSignInActivity implements NavigationView.OnNavigationItemSelectedListener, CreditsListener, ListCallback
{
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private TextView      creditsTextView;
	/**
	 * Sign-in state machine. NONE allows a new action; CONNECT comes from initSignInClient,
	 * RESTORE from tryRestoreAccount, and REPLACE from the account-exists dialog. It is read and
	 * written inside synchronized methods or blocks on this activity.
	 */
	private AccountAction accountAction = AccountAction.NONE;

	/**
	 * Shared by onCreate and onNewIntent, which attach it to each NotificationDialog they queue.
	 */
	private final NotificationActionListener notificationActionListener = new NotificationActionListener()
	{
		@Override
		public void onAction(NotificationAction action, String id)
		{
			// A null action is ignored. For PRIREVO the id is a detail id; for BROWSER it is
			// parsed as a URL and opened.
			if (action == null)
				return;

			switch (action)
			{
				case PRIREVO:
					showFragment("detailFragment", id, PrireVoDetailFragment.createArguments(id), false);
					break;
				case BROWSER:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(id)));
					break;
			}
		}
	};

	/**
	 * Shows the drawer's Google row as either a disabled "synced" label or a clickable row that
	 * starts the CONNECT flow. It is called again after a successful account result so the row
	 * reflects the new state.
	 */
	private void updateGoogleSyncItem()
	{
		// Returns early while setupDrawer has not yet assigned drawerLayout.
		if (drawerLayout == null)
			return;

		TextView tv = drawerLayout.findViewById(R.id.drawer_sync_google_text);
		if (isSignedIn())
		{
			findViewById(R.id.drawer_google_container).setEnabled(false);
			tv.setText(R.string.drawer_synced_google);
			drawerLayout.findViewById(R.id.drawer_google_container).setOnClickListener(null);
		}
		else
		{
			findViewById(R.id.drawer_google_container).setEnabled(true);
			tv.setText(R.string.drawer_sync_google);
			drawerLayout.findViewById(R.id.drawer_google_container).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					initSignInClient();
					closeDrawer();
				}
			});
		}
	}

	/**
	 * Handles reward data from CreditsManager. Only onRewardsLoaded does anything: it drives the
	 * drawer badge and schedules a reminder alarm.
	 */
	private ServerListener creditsListener = new ServerListener()
	{
		@Override
		public void onRewardsLoaded(Map<String, Reward> rewards)
		{
			// Only the "revisiting" reward is read here.
			Reward r           = rewards.get("revisiting");
			long   secondsLeft = r.getSecondsLeftUntilValid();
			View   badge       = findViewById(R.id.drawer_credits_notification_icon);
			if (badge != null)
			{
				// The badge shows when the reward can already be claimed, meaning zero or negative
				// seconds remain.
				badge.setVisibility(secondsLeft <= 0 ? View.VISIBLE : View.INVISIBLE);
			}

			if (secondsLeft <= 0)
				return;

			// Example: secondsLeft = 90 gives alarmTime = now + 90 * 1000 ms, so the reminder
			// broadcast fires 90 seconds from now in wall-clock time.
			long           ONE_SECOND = 1 * 1000;
			long           time       = System.currentTimeMillis();
			long           alarmTime  = time + (secondsLeft * ONE_SECOND);
			AlarmManager   am         = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// AlarmManager.RTC does not wake the device, so the reminder is delivered at the next
			// wake after alarmTime.
			if (am != null)
				am.set(AlarmManager.RTC, alarmTime, AlarmManagerReceiver.getRewardReminderIntent(MainActivity.this));
		}

		@Override
		public void onError(ServerHelper.RequestErrorResult errorResult)
		{

		}

		@Override
		public void onErrorDetail(ServerHelper.RequestErrorResult result, String rewardKey, boolean hideProgressDialog)
		{

		}

		@Override
		public void onItemResult(int credits, int addedCredits, String rewardKey, boolean hideProgressDialog)
		{

		}
	};

	/**
	 * Set when showFragment pops the current fragment for a root navigation, so the analytics
	 * listener skips the next back-stack change it sees and then clears the flag.
	 */
	private boolean ignoreBackStackChange;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass gets null instead of savedInstanceState, so it has no saved state to
		// restore fragments from; onRestoreInstanceState re-shows the saved fragment by tag
		// instead.
		super.onCreate(null);

		final Crashlytics crashlytics = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build();
		Fabric.with(this, crashlytics);

		Crashlytics.setInt("versionCode", PrireVoHelper.getVersionCode());
		Crashlytics.setString("currentSF", PreferenceUtils.getString(this, "selectedPrireVoName", ""));

		setContentView(R.layout.activity_main);

		Logger.setLogLevel(Log.VERBOSE);
		// The preference flag makes the topic subscriptions (all devices, this manufacturer, this
		// model) happen only once per stored preferences.
		if (!PreferenceUtils.getBoolean(this, "registeredInitialTopic", false))
		{
			InviteHelper.subscribeToTopic(this, "all");
			InviteHelper.subscribeToTopic(this, Build.MANUFACTURER);
			InviteHelper.subscribeToTopic(this, Build.MODEL);
			PreferenceUtils.putBoolean(this, "registeredInitialTopic", true);
		}

		// Sets up the notification handler singleton early, before intents are checked for push
		// origin below.
		NotificationHandler.getInstance(this);
		CreditsManager.getInstance().attach(this);
		CreditsManager.getInstance().addListener(creditsListener);
		DownloadManager.getInstance().bind(this);

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				if (ignoreBackStackChange)
				{
					ignoreBackStackChange = false;
					return;
				}

				Fragment f = getCurrentFragment();

				if (f != null)
				{
					BaseAnalytics.trackFragment(MainActivity.this, f);
					Logger.logVerbose("onBackStackChanged: " + f.getTag());
				}
				else
				{
					Logger.logVerbose("onBackStackChanged: null");
				}
			}
		});

		// Enqueues one pop per existing entry, which leaves only the main fragment in the
		// container.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++)
			fm.popBackStack();

		// Reuses a main fragment the manager already holds under this tag instead of creating a
		// second one.
		Fragment f = fm.findFragmentByTag("mainFragment");
		if (f == null)
			f = new MainFragment();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.main_fragment_container, f, "mainFragment");
		// commitNow installs the main fragment at once, so getCurrentFragment returns it from here
		// on; the back-stack listeners and setupDrawer rely on a fragment being present.
		fragmentTransaction.commitNow();

		setupDrawer();
		AppEventsLogger.activateApp(this.getApplication());
		CoinBalance.addCreditsListener(this);

		Intent intent = getIntent();
		if (NotificationHandler.getInstance(this).isFcmPush(intent))
			PrireVoEvents.logPushOpened(this);

		// The reminder type is logged once and then blanked on the activity's own intent, so a
		// later read of the same intent does not log it again.
		String reminderNotificationType = intent.getStringExtra("reminderNotificationType");
		if (!TextUtils.isEmpty(reminderNotificationType))
		{
			this.getIntent().putExtra("reminderNotificationType", "");
			PrireVoEvents.logReminderOpened(this, reminderNotificationType);
		}

		// A notification dialog takes priority, and enqueueFirst puts it ahead of dialogs that are
		// already waiting.
		if (InviteHelper.shouldShowDialog(intent))
		{
			NotificationDialog d = NotificationDialog.newInstance(intent);
			if (d != null)
			{
				d.setListener(notificationActionListener);
				DialogQueue.getInstance().enqueueFirst(d, this);
			}
		}
		else
		{
			// When a notification dialog is queued, the PrireVoID extra is not used here.
			String prireVoId = intent.getStringExtra("PrireVoID");
			if (!TextUtils.isEmpty(prireVoId))
				showFragment("detailFragment", prireVoId, PrireVoDetailFragment.createArguments(prireVoId), false);
		}

		// Starts the chain that ends in either the update dialog or the announcements.
		checkAppVersion();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Daily tasks run when more than 24 h have passed since the stored time. The default of 0
		// makes them run on the first start. Example: run = 0 and now = any current time gives 0 +
		// 86,400,000 < now, so they run and now is stored.
		long run = PreferenceUtils.getLong(this, "lastOncePerDay", 0);
		long now = System.currentTimeMillis();

		long ONE_DAY = 24L * 60L * 60L * 1000L;
		if (run + ONE_DAY < now)
		{
			RequestManager.getInstance().refresh();
			AdManager.getInstance(this).runDailyTasks(this);
			CreditsManager.getInstance().runDailyTasks(this);
			PreferenceUtils.putLong(this, "lastOncePerDay", now);
		}

		// Runs on every start; validateSession runs last and may end in logout, which finishes
		// this activity.
		checkRateUs();
		AdManager.getInstance(this).onStart(this);
		validateSession();
	}

	@Override
	public void onStop()
	{
		AdManager.getInstance(this).onStop(this);
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Rebuilds the tag format used by showFragment. Example: a saved tag "detailFragment42"
		// becomes tag "detailFragment" with id "42", and showFragment joins them back into
		// "detailFragment42". The main fragment is skipped because onCreate already installed it.
		String tag = savedInstanceState.getString("activeFragment", null);

		if (tag != null && !"mainFragment".equals(tag))
		{
			String id = null;
			if (tag.contains("detailFragment"))
			{
				id = tag.replace("detailFragment", "");
				tag = "detailFragment";
			}

			showFragment(tag, id, null, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the tag of whatever fragment fills the container, for onRestoreInstanceState to
		// re-show.
		outState.putString("activeFragment", getCurrentFragment().getTag());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CreditsManager.getInstance().onResume();
		AdManager.getInstance(this).onResume(this);
	}

	@Override
	public void onPause()
	{
		CreditsManager.getInstance().onPause();
		AdManager.getInstance(this).onPause(this);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Listeners are removed and the singletons detached here, and the dialog queue is cleared,
		// so the singletons keep no reference to this destroyed activity.
		CreditsManager.getInstance().removeListener(creditsListener);
		CreditsManager.getInstance().detach();
		CoinBalance.removeCreditsListener(this);
		DialogQueue.getInstance().clear();
		AdManager.getInstance(this).onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Unlike onCreate, this path shows the requested fragment right away and does not wait for
		// onSessionReady.
		super.onNewIntent(intent);
		// onStart's session check reads the deep link from the intent that arrived last.
		setIntent(intent);
		if (NotificationHandler.getInstance(this).isFcmPush(intent))
			PrireVoEvents.logPushOpened(this);

		String reminderNotificationType = intent.getStringExtra("reminderNotificationType");
		if (!TextUtils.isEmpty(reminderNotificationType))
			PrireVoEvents.logReminderOpened(this, reminderNotificationType);

		String extraFragmentTag    = intent.getStringExtra("extraFragmentTag");
		String prireVoIdExternal = intent.getStringExtra("PrireVoID");

		// extraFragmentTag wins over PrireVoID when both are present. The extras are not cleared
		// on this path.
		if (!TextUtils.isEmpty(extraFragmentTag))
		{
			showFragment(extraFragmentTag, null, null, false);
		}
		else if (!TextUtils.isEmpty(prireVoIdExternal))
		{
			showFragment("detailFragment", prireVoIdExternal, PrireVoDetailFragment.createArguments(prireVoIdExternal), false);
		}

		if (InviteHelper.shouldShowDialog(intent))
		{
			NotificationDialog d = NotificationDialog.newInstance(intent);
			if (d != null)
			{
				d.setListener(notificationActionListener);
				DialogQueue.getInstance().enqueueFirst(d, this);
			}
		}
	}

	/**
	 * Three outcomes: with a session stored in CoinBalance, the linked providers are checked and
	 * the session is finished. Signed in to Google without a session, a RESTORE is tried and a
	 * refused attempt logs out. Neither gives an immediate logout.
	 */
	private void validateSession()
	{
		CoinBalance.initialize(this);

		if (CoinBalance.hasSession())
		{
			checkConnectedProviders();
			onSessionReady();
		}
		else if (isSignedIn())
		{
			if (!tryRestoreAccount())
				logout();
		}
		else
		{
			logout();
		}
	}

	/**
	 * Compares the server's list of linked providers with this device. If the device is signed in,
	 * "google" must be in the list, or the device signs out of Google. Any provider left in the
	 * set afterward causes a full logout. Example: signed in with {"google", "facebook"} removes
	 * google, leaves facebook, and logs out. A failed request changes nothing.
	 */
	private void checkConnectedProviders()
	{
		ServerHelper.fetchProviders(this, new ResultCallback<Set<String>>()
		{
			@Override
			public void onResult(Set<String> providers, ServerHelper.RequestErrorResult error)
			{
				if (error != null || providers == null)
				{
					Logger.logError("Failed to get user connected providers: " + (error != null ? error.name() : "response is null."));
					return;
				}

				if (MainActivity.this.isSignedIn())
				{
					if (!providers.remove("google"))
					{
						Crashlytics.logException(new Exception("Device is google connected but account is not."));
						signOut();
					}
				}

				if (!providers.isEmpty())
				{
					Crashlytics.logException(new Exception("Got extra providers not used by device: " + TextUtils.join(", ", providers)));
					logout();
				}
			}
		});
	}

	/**
	 * Asks the server for the latest version code and compares it with the installed one from
	 * PrireVoHelper.
	 */
	private void checkAppVersion()
	{
		ServerHelper.fetchAppVersion(this, new ResultCallback<Integer>()
		{
			@Override
			public void onResult(Integer version, ServerHelper.RequestErrorResult error)
			{
				// A server version code above the app's own queues the update dialog. In every other
				// case, including failures, announcements load instead, so the two never queue from
				// the same check.
				if (version != null && error == null && !isFinishing() && !isDestroyed() && PrireVoHelper.getVersionCode() < version)
				{
					DialogQueue q = DialogQueue.getInstance();
					BaseDialog  d = DefaultOptionDialog.newInstanceWithOption(R.drawable.popup_update, getString(R.string.prirevo_app_outdated_title), getString(R.string.prirevo_app_outdated_body), getString(R.string.prirevo_app_outdated_update_now), getString(R.string.prirevo_app_outdated_close));
					d.setMainClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens the store page for this app's own package through a market
							// URI.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(i);
						}
					});
					q.enqueueFirst(d, MainActivity.this);
				}
				else
				{
					loadAnnouncements();
				}
			}
		});
	}

	/**
	 * Thin wrapper; checkAppVersion reaches the announcement fetch through it.
	 */
	private void loadAnnouncements()
	{
		showAnnouncements();
	}

	/**
	 * Queues one dialog for each server announcement whose id differs from the last id stored
	 * under its in-app key. Example: stored "a1" and server "a2" queues the dialog, and dismissing
	 * it stores "a2", so it is not shown again. With nothing stored, the null id never matches, so
	 * the dialog shows.
	 */
	private void showAnnouncements()
	{
		ServerHelper.fetchDiscounts(this, new ResultCallback<List<InAppDialog>>()
		{
			@Override
			public void onResult(List<InAppDialog> result, ServerHelper.RequestErrorResult error)
			{
				if (result == null || error != null || isFinishing() || isDestroyed())
					return;

				for (final InAppDialog inAppDialog : result)
				{
					String latestSeenId = PreferenceUtils.getString(MainActivity.this, inAppDialog.getInApp(), null);

					if (!inAppDialog.getId().equals(latestSeenId))
					{
						DialogQueue q   = DialogQueue.getInstance();
						BaseDialog  dlg = DefaultOptionDialog.newInstanceWithImagePath(inAppDialog.getImage(), inAppDialog.getTitle(), inAppDialog.getBody(), inAppDialog.getPositiveButtonText(), inAppDialog.getNegativeButtonText());
						dlg.setMainClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The positive button hands the announcement's in-app key to
								// CreditsManager as an action to run.
								CreditsManager.getInstance().handleAction(inAppDialog.getInApp(), null);
							}
						});

						dlg.withDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// The seen id is written on dismiss, whichever button closed the
								// dialog.
								PreferenceUtils.putString(MainActivity.this, inAppDialog.getInApp(), inAppDialog.getId());
							}
						});

						q.enqueue(dlg, MainActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Resolves a dynamic link from the current intent. setIntent in onNewIntent makes this the
	 * latest intent. The success listener is bound to this activity, and a null result means there
	 * is no link.
	 */
	private void handleDeepLink()
	{
		Intent intent = this.getIntent();
		FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>()
		{
			@Override
			public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
			{
				if (pendingDynamicLinkData == null)
					return;

				Uri deepLink = pendingDynamicLinkData.getLink();
				if (deepLink != null)
				{
					Logger.log("opened through deepLink: " + deepLink);
					// The "smartfaceid" query parameter opens that detail page; "voucherid" is
					// redeemed through CreditsManager. Both can act on the same link.
					String prireVoIdExternal = deepLink.getQueryParameter("smartfaceid");
					if (!TextUtils.isEmpty(prireVoIdExternal))
						showFragment("detailFragment", prireVoIdExternal, PrireVoDetailFragment.createArguments(prireVoIdExternal), false);

					String voucherId = deepLink.getQueryParameter("voucherid");
					if (!TextUtils.isEmpty(voucherId))
						CreditsManager.getInstance().redeemVoucher(voucherId);
				}

				// An app-invite payload in the same link data sends its invitation id to
				// CreditsManager for validation.
				FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
				if (invite != null)
				{
					String invitationId = invite.getInvitationId();
					Logger.log("getInvitation result " + invitationId);
					CreditsManager.getInstance().validateInvitation(invitationId);
				}
			}
		});
	}

	/**
	 * The stored value encodes three states. 0 means never scheduled: set it to now + 259,200,000
	 * ms (3 days). A positive value is the due time: once reached, floorDiv gives 0 or more days,
	 * so the dialog queues and the due time moves 432,000,000 ms (5 days) ahead. -1 means the user
	 * chose to rate, and nothing happens from then on.
	 */
	private void checkRateUs()
	{
		long timeMillis = PreferenceUtils.getLong(this, "timeToRate", 0);

		if (timeMillis > 0)
		{
			long diff = System.currentTimeMillis() - timeMillis;
			// floorDiv rounds toward negative infinity, so a due time even one millisecond in the
			// future gives -1 days instead of 0. Example: diff = -3,600,000 gives -1, and the
			// dialog waits.
			long days = Math.floorDiv(diff, TimeUnit.DAYS.toMillis(1));
			if (days >= 0)
			{
				PreferenceUtils.putLong(this, "timeToRate", System.currentTimeMillis() + 432000000L);
				DialogQueue q = DialogQueue.getInstance();
				BaseDialog  d = DefaultOptionDialog.newInstanceWithOption(R.drawable.rate_prirevo, getString(R.string.prirevo_rate_us_title), getString(R.string.prirevo_rate_us_body), getString(R.string.prirevo_rate_us_now), getString(R.string.prirevo_rate_us_no_thanks));
				d.setMainClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PreferenceUtils.putLong(MainActivity.this, "timeToRate", -1);
						try
						{
							// If no app handles the market URI, the store's web page is opened
							// instead.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.prirevo.app")));
						}
						catch (ActivityNotFoundException e)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.prirevo.app")));
						}
					}
				});
				q.enqueue(d, this);
			}
		}
		else if (timeMillis == 0)
		{
			PreferenceUtils.putLong(this, "timeToRate", System.currentTimeMillis() + 259200000L);
		}
	}

	/**
	 * Runs once a session exists. It consumes the navigation extras by blanking them after
	 * reading, so later onStart calls do not reopen the same fragment. extraFragmentTag wins over
	 * PrireVoID. It then handles deep links, refreshes the main fragment's pages and requests the
	 * owned list, whose result arrives in onListLoaded or onLoadError.
	 */
	private synchronized void onSessionReady()
	{
		CreditsManager.getInstance().refresh();
		String extraFragmentTag    = getIntent().getStringExtra("extraFragmentTag");
		String prireVoIdExternal = getIntent().getStringExtra("PrireVoID");

		if (!TextUtils.isEmpty(extraFragmentTag))
		{
			getIntent().putExtra("extraFragmentTag", "");
			showFragment(extraFragmentTag, null, null, false);
		}
		else if (!TextUtils.isEmpty(prireVoIdExternal))
		{
			getIntent().putExtra("PrireVoID", "");
			showFragment("detailFragment", prireVoIdExternal, PrireVoDetailFragment.createArguments(prireVoIdExternal), false);
		}

		handleDeepLink();

		MainFragment main = (MainFragment) getSupportFragmentManager().findFragmentByTag("mainFragment");
		if (main != null)
			main.refreshPages();

		ServerHelper.fetchPrireVoList(this, this);
	}

	/**
	 * Wires the drawer: it sets the Google row state, the selection listener, the credits counter
	 * in the credits item's action view, white icon tinting and a second back-stack listener that
	 * keeps the checked item in step with the visible fragment.
	 */
	private void setupDrawer()
	{
		drawerLayout = this.findViewById(R.id.drawer);
		updateGoogleSyncItem();

		navigationView = this.findViewById(R.id.drawer_navigation);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setCheckedItem(R.id.navigation_drawer_item_home);

		MenuItem creditsItem = navigationView.getMenu().findItem(R.id.navigation_drawer_item_credits);
		ViewGroup actionView = (ViewGroup) creditsItem.getActionView();
		creditsTextView = actionView.findViewById(R.id.drawer_credits_value_text);
		// Fills in the counter with the current balance; later changes arrive through
		// onCreditsUpdated.
		updateCreditsText(CoinBalance.getCredits());

		Menu menu = navigationView.getMenu();

		for (int id : new int[]{R.id.navigation_drawer_item_home, R.id.navigation_drawer_item_owned, R.id.navigation_drawer_item_credits, R.id.navigation_drawer_item_search, R.id.navigation_drawer_item_settings, R.id.navigation_drawer_item_help})
		{
			MenuItem item = menu.findItem(id);
			Drawable icon = item.getIcon();
			// MULTIPLY with white keeps each icon's own colors while applying a filter to it.
			icon.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.MULTIPLY);
		}

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				updateDrawerCheckedItem(getCurrentFragment().getTag());
			}
		});

	}

	/**
	 * Generic error dialog. enqueueFirst shows it ahead of dialogs that are already waiting.
	 */
	private void showErrorDialog()
	{
		DialogQueue q = DialogQueue.getInstance();
		BaseDialog d = DefaultOptionDialog.newInstance(R.drawable.popup_error,
				getString(R.string.error_dialog_title_text),
				getString(R.string.error_dialog_body_text),
				getString(R.string.base_dialog_ok_button));

		q.enqueueFirst(d, this);
	}

	private void showHomeFragment()
	{
		// Pops only the top back-stack entry when something other than the main fragment is
		// showing.
		if (!"mainFragment".equals(getCurrentFragment().getTag()))
		{
			getSupportFragmentManager().popBackStackImmediate();
		}

		closeDrawer();
	}

	private void closeDrawer()
	{
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * Start to connect to google account.
	 */
	public synchronized void initSignInClient()
	{
		// Ignored while any account action is in progress. This includes the time the
		// account-exists dialog is open, because accountAction is still CONNECT then.
		if (accountAction != AccountAction.NONE)
			return;

		accountAction = AccountAction.CONNECT;
		signIn();
	}

	public Fragment getCurrentFragment()
	{
		return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	/**
	 * Logs the problem and shows the error dialog on the UI thread, so it can be called from any
	 * thread.
	 */
	public void onAccountNotFound()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Crashlytics.logException(new Exception("Account not found."));
				showErrorDialog();
			}
		});
	}

	/**
	 * Returns true when a RESTORE sign-in is running or has just been started, and false when the
	 * device is not signed in to Google or a CONNECT or REPLACE is in progress. validateSession
	 * logs out on false. The sign-in itself is posted to the UI thread, and the result arrives
	 * later through onSignedIn.
	 */
	public synchronized boolean tryRestoreAccount()
	{
		if (!isSignedIn())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Crashlytics.logException(new Exception("Account is invalid and cannot be restored."));
					showErrorDialog();
				}
			});

			return false;
		}

		switch (accountAction)
		{
			case RESTORE:
				return true;
			case NONE:
				break;
			default:
				return false;
		}

		this.accountAction = AccountAction.RESTORE;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				signIn();
			}
		});

		return true;
	}

	/**
	 * Sign out from google, clear the local account state and restart from the splash screen.
	 */
	public void logout()
	{
		// The Google sign-out comes first; then the pending invite, credit balance, server,
		// credits-manager and connection state are reset, the selected item is cleared, and the
		// splash screen is started in place of this activity.
		signOut();
		PreferenceUtils.putString(this, "pendingInviteValidation", null);
		CoinBalance.reset(this);
		ServerHelper.reset();
		CreditsManager.getInstance().reset();
		Connection.reset(this);
		PrireVoHelper.selectPrireVo(this, null, null, true);
		startActivity(new Intent(this, SplashScreenActivity.class));
		supportFinishAfterTransition();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards every result to both managers; each decides which request codes belong to it.
		super.onActivityResult(requestCode, resultCode, data);
		CreditsManager.getInstance().onActivityResult(requestCode, resultCode, data);
		AdManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer first, then pops fragments, and only at the root leaves the
		// activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			closeDrawer();
		}
		else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			Fragment f            = getCurrentFragment();
			int      reverseDirection;

			int layoutDirection = getResources().getConfiguration().getLayoutDirection();
			reverseDirection = GravityCompat.getAbsoluteGravity(GravityCompat.START, layoutDirection);
			// Replaces the Fade return transition that showFragment set with a slide toward the
			// start edge for this pop.
			f.setReturnTransition(new Slide(reverseDirection));

			getSupportFragmentManager().popBackStackImmediate();
			updateDrawerCheckedItem(getCurrentFragment().getTag());
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Show the snack bar
	 */
	public void showSnackbar(int resId)
	{
		Snackbar.make(findViewById(android.R.id.content), getString(resId), Snackbar.LENGTH_LONG).show();
	}

	@Override
	protected void onSignInError(ServerHelper.RequestErrorResult result)
	{
		// A failed Google sign-in goes through the same error handling as a failed server call,
		// and then the server state is reset.
		super.onSignInError(result);
		handleAccountError(result);
		ServerHelper.reset();
	}

	/**
	 * Drawer destinations open with markAsRoot set, so they replace a non-main fragment instead of
	 * stacking on it. Returning true marks the tapped item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.navigation_drawer_item_home:
				showHomeFragment();
				break;
			case R.id.navigation_drawer_item_owned:
				showFragment("OwnedFragment", null, null, true);
				break;
			case R.id.navigation_drawer_item_credits:
				showFragment("creditsFragment", null, null, true);
				break;
			case R.id.navigation_drawer_item_search:
				showFragment("searchFragment", null, null, true);
				break;
			case R.id.navigation_drawer_item_settings:
				showFragment("settingsFragment", null, null, true);
				break;
			case R.id.navigation_drawer_item_help:
				showFragment("supportFragment", null, null, true);
				break;
			default:
				closeDrawer();
				break;
		}
		return true;
	}

	/**
	 * Maps a fragment tag to its drawer item. Detail tags carry an id suffix, so they are matched
	 * with contains and check Home. Unknown tags leave the selection unchanged.
	 */
	private void updateDrawerCheckedItem(String tag)
	{
		if (tag == null)
			return;

		if ("mainFragment".equals(tag) || tag.contains("detailFragment"))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_home);
		else if ("creditsFragment".equals(tag))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_credits);
		else if ("OwnedFragment".equals(tag))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_owned);
		else if ("searchFragment".equals(tag))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_search);
		else if ("settingsFragment".equals(tag))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_settings);
		else if ("supportFragment".equals(tag))
			navigationView.setCheckedItem(R.id.navigation_drawer_item_help);
	}

	@Override
	public void onCreditsUpdated(int credits, boolean hasAnimation)
	{
		Logger.log("onCreditsChange: " + credits);
		updateCreditsText(credits);
	}

	/**
	 * Receives the owned ids requested in onSessionReady and in handleAccountResult and stores
	 * them in CoinBalance.
	 */
	@Override
	public void onListLoaded(List<String> list)
	{
		CoinBalance.setOwnedIds(list);
	}

	@Override
	public void onLoadError(ServerHelper.RequestErrorResult result)
	{
		Logger.log("onFetchUsersOwnedSmartFacesFailed: " + result.toString());
		showSnackbar(R.string.error_request_failed);
	}

	/**
	 * Does nothing until setupDrawer has found the counter view.
	 */
	private void updateCreditsText(int credits)
	{
		if (creditsTextView != null)
			creditsTextView.setText(String.valueOf(credits));
	}

	/**
	 * Connects a fragment's toolbar to the drawer's hamburger toggle. It looks up the drawer
	 * itself when drawerLayout is unset, as it is while onCreate installs the main fragment before
	 * setupDrawer runs.
	 */
	public void setupToolbar(Toolbar prireVoToolbar)
	{
		if (drawerLayout == null)
			drawerLayout = findViewById(R.id.drawer);

		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, prireVoToolbar, R.string.drawer_open, R.string.drawer_closed);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	/**
	 * The tag is fragmentId plus id. Example: ("detailFragment", "42") gives "detailFragment42",
	 * so each detail id has its own fragment, while an empty id keeps the bare fragmentId. An
	 * existing fragment with that tag that is already added is left as it is.
	 */
	public void showFragment(String fragmentId, String id, Bundle args, boolean markAsRoot)
	{
		FragmentManager fm = getSupportFragmentManager();
		boolean         isNewFragment;

		String      tag       = TextUtils.isEmpty(id) ? fragmentId : fragmentId + id;
		Fragment    f         = null;
		String      exception = null;

		// After state is saved, a commit would throw, so the request is logged to Crashlytics and
		// dropped.
		if (fm == null)
			exception = "FragmentManager is null. IsFinishing: " + isFinishing();
		else if (fm.isStateSaved())
			exception = "App is in saved state. IsFinishing: " + isFinishing();

		if (exception != null)
		{
			Crashlytics.logException(new Exception("Blocked " + tag + " because " + exception));
			return;
		}

		f = fm.findFragmentByTag(tag);
		if (f == null)
		{
			isNewFragment = true;

			f = createFragment(fragmentId);
			// Arguments are set only on a newly created fragment, never on one the manager already
			// holds.
			if (args != null)
				f.setArguments(args);
		}
		else
		{
			isNewFragment = false;
			if (f.isAdded())
			{
				return; //We are already showing this fragment
			}
		}

		String currentFragmentTag = getCurrentFragment().getTag();
		// For root navigation, a non-main current fragment is popped first, so drawer destinations
		// do not pile up on each other.
		if (markAsRoot && !"mainFragment".equals(currentFragmentTag))
		{
			fm.popBackStackImmediate();
			ignoreBackStackChange = true;
		}

		int layoutDirection = getResources().getConfiguration().getLayoutDirection();
		f.setEnterTransition(new Slide(GravityCompat.getAbsoluteGravity(GravityCompat.START, layoutDirection)));
		f.setReturnTransition(new Fade(Fade.OUT));

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.main_fragment_container, f, tag);
		// Only new fragments get a back-stack entry. A fragment found again but no longer added is
		// re-added without one.
		if (isNewFragment)
			ft.addToBackStack(null);
		ft.commit();

		closeDrawer();
		// Uses fragmentId rather than the full tag; for detail fragments contains still matches
		// either form.
		updateDrawerCheckedItem(fragmentId);
	}

	@Override
	protected void onSignedIn(GoogleSignInAccount account)
	{
		super.onSignedIn(account);
		// Sends the Google ID token to the server together with the current accountAction, which
		// decides whether the server connects, restores or replaces the account; the reply goes to
		// signInCallback.
		ServerHelper.performAccountAction(this, accountAction, account.getIdToken(), signInCallback);
	}

	/**
	 * Logs the failed login. For CONNECT with ACCOUNT_ALREADY_EXISTS it asks whether to replace:
	 * yes sets REPLACE and signs in again, no signs out and returns to NONE. accountAction stays
	 * CONNECT while the dialog waits. Any other error signs out after CONNECT or REPLACE, shows
	 * the error dialog unless the user canceled, and resets to NONE.
	 */
	private synchronized void handleAccountError(ServerHelper.RequestErrorResult error)
	{
		PrireVoEvents.logLogin(this, new LoginEvent(accountAction, LoginProvider.GOOGLE, error));

		if (accountAction == AccountAction.CONNECT && error == ServerHelper.RequestErrorResult.ACCOUNT_ALREADY_EXISTS)
		{
			DialogQueue q = DialogQueue.getInstance();
			final DefaultOptionDialog d = DefaultOptionDialog.newInstanceWithOption(R.drawable.popupacount, getString(R.string.prirevo_account_already_exists_title), getString(R.string.prirevo_account_already_exists_body), getString(R.string.prirevo_account_already_exists_yes_button), getString(R.string.prirevo_account_already_exists_no_button));

			// Not cancelable, so the dialog can't be dismissed without pressing a button.
			d.setCancelable(false);

			d.setMainClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					synchronized (MainActivity.this)
					{
						accountAction = AccountAction.REPLACE;
						signIn();
					}
				}
			});

			d.setOption1ClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					synchronized (MainActivity.this)
					{
						signOut();
						accountAction = AccountAction.NONE;
					}
				}
			});

			q.enqueueFirst(d, this);
		}
		else
		{
			switch (accountAction)
			{
				case REPLACE:
				case CONNECT:
					signOut();
					break;
			}

			if (error != ServerHelper.RequestErrorResult.CANCELED)
				showErrorDialog();

			accountAction = AccountAction.NONE;
		}
	}

	/**
	 * Moves the server reply to the UI thread. A null result with no error reaches
	 * handleAccountError with null, which shows the error dialog because null is not CANCELED.
	 */
	private final ResultCallback<ExtraParams> signInCallback = new ResultCallback<ExtraParams>()
	{
		@Override
		public void onResult(final ExtraParams ep, final ServerHelper.RequestErrorResult error)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (error != null || ep == null)
						handleAccountError(error);
					else
						handleAccountResult(ep);
				}
			});
		}
	};

	/**
	 * REPLACE has no break, so it refreshes credits and the owned list and then also runs every
	 * CONNECT step. Those steps update the Google row, report any added credits with the new
	 * balance, and refresh the current fragment if it is a BaseFragment. RESTORE and NONE only log
	 * the login, and all cases end at NONE.
	 */
	private synchronized void handleAccountResult(ExtraParams ep)
	{
		PrireVoEvents.logLogin(this, new LoginEvent(accountAction, LoginProvider.GOOGLE, null));
		switch (accountAction)
		{
			case REPLACE:
				CreditsManager.getInstance().refresh();
				ServerHelper.fetchPrireVoList(this, this);
			case CONNECT:
				updateGoogleSyncItem();
				int credits = ep.getInt("addedCredits");
				if (credits > 0)
				{
					int balance = ep.getInt("currentBalance");
					CreditsManager.getInstance().onCreditsAdded(balance, credits);
				}
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof BaseFragment)
					((BaseFragment)fragment).onRefresh();
				break;
		}

		accountAction = AccountAction.NONE;
	}

	/**
	 * Maps the fragment ids used by the drawer and detail navigation to new instances. Any other
	 * id throws, including "mainFragment", which onCreate creates directly.
	 */
	private Fragment createFragment(String fragmentId)
	{
		switch (fragmentId)
		{
			case "creditsFragment":
				return new CreditsFragment();
			case "detailFragment":
				return new PrireVoDetailFragment();
			case "OwnedFragment":
				return new OwnedFragment();
			case "searchFragment":
				return new SearchFragment();
			case "settingsFragment":
				return new SettingsFragment();
			case "supportFragment":
				return new HelpFragment();
			default:
				throw new RuntimeException("fragment class with the tag " + fragmentId + " does not exist");
		}
	}
}
