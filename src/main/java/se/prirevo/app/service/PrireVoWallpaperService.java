package se.prirevo.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.ListResponse;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.util.Logger;
import se.prirevo.engine.utils.PreferenceUtils;

public class PrireVoWallpaperService extends se.prirevo.engine.PrireVoWallpaperService {

	/**
	 * Compares only the day of the year, so a first screen-on exactly one year later, on the same
	 * day number, does not trigger a sync. The default of -1 makes the very first screen-on
	 * trigger one.
	 */
	private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			if (currentDay != PreferenceUtils.getInt(context, "lastDailyLogDay", -1)) {
				// The screen has been turned on and it's a different day than when we last made a daily update.
				syncDailyState(context, currentDay);
			}
		}
	};

	@Override
	public synchronized void onCreate() {
		super.onCreate();
		// ACTION_SCREEN_ON is only delivered to receivers registered at runtime. It is paired with
		// unregisterReceiver in onDestroy.
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	@Override
	public synchronized void onDestroy() {
		// Unregistered before super.onDestroy so the receiver cannot run against a destroyed
		// service.
		unregisterReceiver(screenOnReceiver);
		super.onDestroy();
	}

	/**
	 * Logs the currently applied PrireVo once per day and caches its name if it is missing.
	 *
	 * @param context    the context used to read and store preferences
	 * @param currentDay the day of the year when this method is called
	 */
	private void syncDailyState(Context context, int currentDay) {
		String prireVoName = PreferenceUtils.getString(context, "selectedPrireVoName", "");

		if (!TextUtils.isEmpty(prireVoName)) {
			PrireVoEvents.logAppliedPrireVo(context, prireVoName);
		} else {
			// No cached PrireVo name, try to resolve it from the id
			String prireVoId = PreferenceUtils.getString(context, "selectedPrireVo", "");
			if (TextUtils.isEmpty(prireVoId)) {
				return;
			}

			// "default" is resolved locally. Any other id needs a server lookup to find the name.
			if (!prireVoId.equals("default")) {
				// The prirevo does have a proper ID
				PrireVoDownloadTask task = new PrireVoDownloadTask(context, prireVoId);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Returns without writing lastDailyLogDay and without logging. Every screen-on
				// that day retries until the task caches a name, and the next screen-on then logs
				// it.
				return;
			}

			prireVoName = "default";
			PreferenceUtils.putString(context, "selectedPrireVoName", prireVoName);
			PrireVoEvents.logAppliedPrireVo(context, prireVoName);
		}
		PreferenceUtils.putInt(context, "lastDailyLogDay", currentDay);
	}

	/**
	 * Looks up the name of the selected PrireVo by its id, and stores it while that PrireVo is
	 * still the selected one.
	 */
	private static class PrireVoDownloadTask extends AsyncTask<Void, Void, ListResponse<PrireVoPromo>> {

		private final WeakReference<Context> contextRef;
		private String prireVoId;

		PrireVoDownloadTask(Context context, String prireVoId) {
			contextRef = new WeakReference<>(context);
			this.prireVoId = prireVoId;
		}

		@Override
		protected ListResponse<PrireVoPromo> doInBackground(Void... params) {
			Context context = contextRef.get();
			if (context == null)
				return null;

			return ServerHelper.fetchPromos(context, Collections.singletonList(prireVoId));
		}

		@Override
		protected void onPostExecute(ListResponse<PrireVoPromo> result) {
			super.onPostExecute(result);
			// Null means the context was collected before the request ran.
			if (result == null)
				return;

			String displayName;
			if (result.error != null) {
				Logger.error("Failed to download PrireVo promo: " + result.error);
				if (result.error == ServerHelper.RequestErrorResult.PRIREVO_REMOVED) {
					// The prirevo that was selected cannot be found...
					displayName = "Removed PrireVo";
				} else {
					return;
				}
			} else {
				List<PrireVoPromo> items = result.items;
				if (items != null && !items.isEmpty()) {
					displayName = result.items.get(0).getName();
				} else {
					return;
				}
			}

			Context context = contextRef.get();
			if (context == null) {
				return;
			}

			String selectedPrireVo = PreferenceUtils.getString(context, "selectedPrireVo", "");
			// Writes only if the selection has not changed since the task started, so a newer
			// selection's name is never overwritten.
			if (selectedPrireVo.equals(prireVoId)) {
				PreferenceUtils.putString(context, "selectedPrireVoName", displayName);
			}
		}
	}
}
