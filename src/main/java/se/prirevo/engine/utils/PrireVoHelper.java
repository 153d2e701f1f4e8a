/*
 * Static helpers over shared preferences and system services for the wallpaper engine. They record
 * the chosen wallpaper and broadcast reload or setting-change intents locally, check a wallpaper's
 * manifest versions and unpacked files, store the temperature unit and the tap-to-launch flag, and
 * find the app a tap opens. Preferred clock and calendar apps are saved as Gson JSON of
 * ResolveInfo. resolveLaunchApp tries that saved choice first and otherwise scans launcher
 * activities by package name.
 */
package se.prirevo.engine.utils;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.File;

import se.prirevo.engine.Setting;
import se.prirevo.engine.PrireVoWallpaperService;
import se.prirevo.engine.gfx.geometry.LaunchIntentType;
import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.prirevo.LayoutTypeResolver;
import se.prirevo.engine.prirevo.PrireVoLoader;
import se.prirevo.engine.prirevo.cache.IntPair;
import se.prirevo.engine.prirevo.units.TemperatureUnit;

public class PrireVoHelper {
	/**
	 * Highest version this engine accepts; isCompatible compares a manifest's end version against
	 * it.
	 */
	public static int getMaxVersion() {
		return 32;
	}

	/** The app's version code, which the server's latest version is compared with. */
	public static int getVersionCode() {
		return 3043;
	}

	/**
	 * Stores the id under "selectedPreview", not "selectedPrireVo". Returns an intent for the
	 * system live-wallpaper picker preset to activeClass; the caller must start it.
	 */
	public static Intent createLiveWallpaperIntent(Context context, String selectedPrireVo, Class<?> activeClass) {
		PreferenceUtils.putString(context, "selectedPreview", selectedPrireVo);
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, activeClass));
		return intent;
	}

	public static boolean isSelectedPrireVo(Context context, String checkId) {
		String selectedFaceId = PreferenceUtils.getString(context, "selectedPrireVo", null);
		// False when nothing has been selected yet.
		return selectedFaceId != null && selectedFaceId.equals(checkId);
	}

	public static boolean isCompatible(Context context, String prireVoId) {
		// A null result means the manifest versions could not be read, and that counts as
		// incompatible.
		IntPair versions = PrireVoLoader.loadManifestVersion(context, prireVoId);
		if (versions == null) {
			PrireVoLog.error("Failed to read PrireVo versions for PrireVo " + prireVoId);
			return false;
		}
		// Both bounds must hold: the type id from LayoutTypeResolver must not exceed
		// versions.start, and versions.end must not exceed 32. For example, start 3 and end 20
		// pass for any type id up to 3.
		return LayoutTypeResolver.resolveTypeId(prireVoId) <= versions.start && getMaxVersion() >= versions.end;
	}

	public static TemperatureUnit getTemperatureUnit(Context context) {
		return TemperatureUnit.load(context);
	}

	public static File getSourceDir(Context context, String prireVoId) {
		return AssetUnpacker.getSourceDir(context, prireVoId);
	}

	/**
	 * Whether the wallpaper's files are on this device.
	 */
	public static boolean exists(Context context, String prireVoId) {
		return getSourceDir(context, prireVoId).exists();
	}

	public static ResolveInfo resolveLaunchApp(Context context, LaunchIntentType intentType) {
		if (context == null || intentType == null) {
			return null;
		}

		String key;
		// Only CLOCK and CALENDAR have a stored preference; any other type returns null without a
		// scan.
		switch(intentType) {
			case CLOCK:
				key = "preferredClockApp";
				break;
			case CALENDAR:
				key = "preferredCalendarApp";
				break;
			default:
				return null;
		}

		String json = PreferenceUtils.getString(context, key, null);
		// A stored choice wins only while its package is still installed; otherwise control falls
		// through to the scan.
		if (json != null) {
			ResolveInfo app = new Gson().fromJson(json, ResolveInfo.class);
			if (isPackageInstalled(context.getPackageManager(), app.activityInfo.packageName)) {
				return app;
			}
		}

		// The scan result is also checked with getPackageInfo before it is returned.
		ResolveInfo app = findLauncherApp(context, intentType);
		if (app == null || !isPackageInstalled(context.getPackageManager(), app.activityInfo.packageName)) {
			return null;
		}

		return app;
	}

	public static void selectPrireVo(Context context, String id, String name, boolean error) {
		PreferenceUtils.putString(context, "selectedPrireVo", id);
		PreferenceUtils.putString(context, "selectedPrireVoName", name);
		// The error flag is carried in the reload intent sent to the wallpaper service.
		LocalBroadcastManager.getInstance(context).sendBroadcast(PrireVoWallpaperService.forceReloadIntent(error));
	}

	public static void setTemperatureUnit(Context context, TemperatureUnit unit) {
		TemperatureUnit.save(context, unit);
		WeatherManager.resetWeather(context);
	}

	public static void setClickable(Context context, boolean clickable) {
		PreferenceUtils.putBoolean(context, "prireVoClickable", clickable);
		LocalBroadcastManager.getInstance(context).sendBroadcast(PrireVoWallpaperService.settingChangedIntent(Setting.LAUNCH_ON_CLICK));
	}

	public static boolean isClickable(Context context) {
		// Tap-to-launch stays on until it is set otherwise.
		return PreferenceUtils.getBoolean(context, "prireVoClickable", true);
	}

	public static void setPreferredApp(Context context, ResolveInfo app, LaunchIntentType launchIntentType) {
		String key;
		// These keys match the ones resolveLaunchApp reads; other intent types are ignored.
		switch(launchIntentType) {
			case CALENDAR:
				key = "preferredCalendarApp";
				break;
			case CLOCK:
				key = "preferredClockApp";
				break;
			default:
				return;
		}

		PreferenceUtils.putString(context, key, new Gson().toJson(app));
	}

	private static ResolveInfo findLauncherApp(Context context, LaunchIntentType intentType) {
		PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Returns the first launcher activity, in PackageManager order, whose lowercased package
		// name contains any alias of the type.
		for (ResolveInfo res : packageManager.queryIntentActivities(mainIntent, 0)) {
			for (String alias : intentType.aliases) {
				if (res.activityInfo.packageName.toLowerCase().contains(alias)) {
					return res;
				}
			}
		}
		return null;
	}

	private static boolean isPackageInstalled(PackageManager packageManager, String packagename) {
		// getPackageInfo throws NameNotFoundException for an absent package, and that exception is
		// the only "not installed" signal here.
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
